/*
 * Pins MessageFormatter's pure rules by calling them directly with literal JSON and strings, with
 * no shared state between the three tests. They cover which host records map to a conversation
 * key, how attachment bodies parse and are labelled, how an image size is scaled down, and whether
 * a call or text is refused or must go through the host. Each assertion traces one input through
 * one static method and checks the exact result or message.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kotlin.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules MessageFormatter applies to host records and to what may be called or texted. */
public class MessageFormatterTest {

    @Test
    public void recordsFindTheirThreadByNormalizedNumber() throws Exception {
        // Punctuation and the leading +1 are stripped, leaving the ten digits; a numeric addr
        // (next line) gives the same key as a string.
        assertEquals("5558675309", MessageFormatter.threadId("sms", new JSONObject("{addr:'+1 (555) 867-5309'}")));
        assertEquals("5558675309", MessageFormatter.threadId("msend", new JSONObject("{addr:5558675309}")));
        assertEquals("1311", MessageFormatter.threadId("call", new JSONObject("{addr:'1311'}")));
        // Record kind "st" gets no thread even with a valid number, and a null, empty or absent
        // addr also gives null.
        assertNull(MessageFormatter.threadId("st", new JSONObject("{addr:'5558675309'}")));
        assertNull(MessageFormatter.threadId("sms", new JSONObject("{addr:null}")));
        assertNull(MessageFormatter.threadId("sms", new JSONObject("{addr:''}")));
        assertNull(MessageFormatter.threadId("mms", new JSONObject("{}")));
    }

    @Test
    public void attachmentsParseFromHostBodiesAndAreLabelledByType() throws Exception {
        // The size arrives as a string and is read as a long; the missing h stays null instead of
        // becoming 0.
        AttachmentRef pic = MessageFormatter.parseAttachment(new JSONObject(
                "{pid:'p1',id:'x-AAAAAAAAAAAAAAAAAAAAAA',key:'k',iv:'i',mime:'image/jpeg',size:'2048',w:640,name:'a.jpg'}"));
        assertEquals("p1", pic.parentId);
        assertEquals("k", pic.key);
        assertEquals(2048L, pic.size);
        assertEquals(Integer.valueOf(640), pic.width);
        assertNull(pic.height);
        assertTrue(pic.isReady());
        assertEquals("Picture", MessageFormatter.attachmentLabel(pic));
        // Not uploaded yet: no blob id, key or iv.
        AttachmentRef pending = MessageFormatter.parseAttachment(new JSONObject("{pid:'p2',mime:'video/mp4',size:'big'}"));
        assertFalse(pending.isReady());
        // An unparseable size such as 'big' falls back to 0, not an exception.
        assertEquals(0L, pending.size);
        assertEquals("Video", MessageFormatter.attachmentLabel(pending));
        assertEquals("Audio", MessageFormatter.attachmentLabel(MessageFormatter.parseAttachment(new JSONObject("{mime:'audio/amr'}"))));
        // A vCard has no media kind (next line), yet its label still falls back to Picture.
        assertEquals("Picture", MessageFormatter.attachmentLabel(MessageFormatter.parseAttachment(new JSONObject("{mime:'text/x-vcard'}"))));
        assertNull(MessageFormatter.mediaKind("text/x-vcard"));

        // Without a mime type there is no attachment, whatever else is set.
        assertNull(MessageFormatter.parseAttachment(new JSONObject("{pid:'p3',size:10}")));
        assertNull(MessageFormatter.parseAttachment(new JSONObject("{mime:null}")));
        // Of the four entries, the mime-less object and the bare number 7 are dropped, leaving 2.
        assertEquals(2, MessageFormatter.parseAttachments(new JSONArray("[{mime:'image/png'},{pid:'nomime'},7,{mime:'audio/ogg'}]")).size());
        assertTrue(MessageFormatter.parseAttachments(null).isEmpty());

        // The longer side is capped at the limit and the other scaled in proportion: 4000x3000 at
        // 1000 gives 1000x750.
        assertEquals(new Pair<>(1000, 750), MessageFormatter.fitSize(4000, 3000, 1000));
        assertEquals(new Pair<>(750, 1000), MessageFormatter.fitSize(3000, 4000, 1000));
        assertEquals(new Pair<>(800, 600), MessageFormatter.fitSize(800, 600, 1000));
        // 2 * 100 / 5000 is 0.04, yet the short side is kept at 1 pixel; a 0x0 size stays 0x0.
        assertEquals(new Pair<>(100, 1), MessageFormatter.fitSize(5000, 2, 100));
        assertEquals(new Pair<>(0, 0), MessageFormatter.fitSize(0, 0, 100));
    }

    @Test
    public void callsAndTextsAreRefusedForEmergencyNumbersAndWhileOffline() {
        // A non-number first argument, or a false second flag, means no check applies and null is
        // returned.
        assertNull(MessageFormatter.checkCall("Alice", true, true, true));
        assertNull(MessageFormatter.checkCall(null, true, true, true));
        assertNull(MessageFormatter.checkCall("5558675309", false, true, true));
        // An emergency number is refused first, whatever the connection.
        CallCheck sos = MessageFormatter.checkCall("9-1-1", true, false, false);
        assertTrue(sos.blocked);
        assertEquals("Not called · Call emergency numbers from a phone", sos.message);
        // With both last flags false the device itself is offline; with only the third false the
        // host phone is.
        assertEquals("Offline · Not called · It reconnects by itself", MessageFormatter.checkCall("5558675309", true, false, false).message);
        assertEquals("MorseHub phone is offline · Not called", MessageFormatter.checkCall("5558675309", true, false, true).message);
        CallCheck ok = MessageFormatter.checkCall("+1 555 867 5309", true, true, true);
        assertFalse(ok.blocked);
        assertNull(ok.message);
        assertFalse(ok.needsHost);
        // A seven-digit number is placed directly, but the four-digit 1311 (next line) is flagged
        // needsHost.
        assertFalse(MessageFormatter.checkCall("555-1234", true, true, true).needsHost);
        // A short code only reaches its carrier from the host's own line.
        assertTrue(MessageFormatter.checkCall("1311", true, true, true).needsHost);

        // Punctuation is dropped before the match, and the match is exact, so 9110 is not an
        // emergency number.
        assertEquals("911", MessageFormatter.emergencyNumberOf("(911)"));
        assertEquals("112", MessageFormatter.emergencyNumberOf("112"));
        assertNull(MessageFormatter.emergencyNumberOf("9110"));
        assertNull(MessageFormatter.emergencyNumberOf(null));
        assertEquals("Can't text emergency numbers · Call instead", MessageFormatter.textBlockReason("999"));
        assertNull(MessageFormatter.textBlockReason("5558675309"));
    }
}
