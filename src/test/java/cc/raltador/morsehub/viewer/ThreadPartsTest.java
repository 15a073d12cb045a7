package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.core.Conversation;
import app.core.DecRecord;
import app.core.MessageItem;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The rule the thread's attachments rest on: Model.buildThreads makes items of mms, msend and pic records. */
public class ThreadPartsTest {
    static DecRecord rec(String id, String kind, String by, String json) throws Exception {
        return new DecRecord(id, kind, 1, null, by, 5000L, 0, new JSONObject(json));
    }

    static final String AUDIO = "{\"pid\":\"p1\",\"id\":\"x-aaaaaaaaaaaaaaaaaaaaaa\",\"key\":\"k\",\"iv\":\"i\",\"mime\":\"audio/amr\"}";

    @Test
    public void picturesVoiceNotesAndCardsBecomeParts() throws Exception {
        List<DecRecord> recs = Arrays.asList(
                // An incoming mms: a picture not yet uploaded (no id), then a voice note.
                rec("m1", "mms", "p", "{\"addr\":\"5558675309\",\"dir\":\"in\",\"body\":\"\",\"ts\":1000,\"pics\":["
                        + "{\"pid\":\"p0\",\"mime\":\"image/jpeg\"}," + AUDIO + ",{\"pid\":\"p9\"}]}"),
                // The phone's later upload of p0 takes its place; a pic for an unknown part is added.
                rec("u1", "pic", "p", "{\"ref\":\"m1\",\"pic\":{\"pid\":\"p0\",\"id\":\"x-bbbbbbbbbbbbbbbbbbbbbb\",\"mime\":\"image/jpeg\"}}"),
                rec("u2", "pic", "p", "{\"ref\":\"m1\",\"pic\":{\"pid\":\"p5\",\"id\":\"x-cccccccccccccccccccccc\",\"mime\":\"text/vcard\"}}"),
                // A picture sent from this viewer, and the phone's copy of it (dropped).
                rec("s1", "msend", "b1", "{\"addr\":\"5558675309\",\"body\":\"look\",\"ts\":2000,\"pics\":[{\"pid\":\"p1\",\"id\":\"x-dddddddddddddddddddddd\",\"mime\":\"video/mp4\"}]}"),
                rec("e1", "mms", "p", "{\"addr\":\"5558675309\",\"dir\":\"out\",\"body\":\"look\",\"ts\":2100,\"ref\":\"s1\",\"pics\":[]}"),
                // A card alone, and a plain text that has no parts.
                rec("m2", "mms", "p", "{\"addr\":\"5558675309\",\"dir\":\"in\",\"body\":\"\",\"ts\":3000,\"pics\":[{\"pid\":\"p1\",\"mime\":\"text/x-vcard\"}]}"),
                rec("t1", "sms", "p", "{\"addr\":\"5558675309\",\"dir\":\"in\",\"body\":\"hi\",\"ts\":4000}"));
        List<Conversation> threads = Model.INSTANCE.buildThreads(recs, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(), 6000L);
        assertEquals(1, threads.size());
        List<MessageItem> items = threads.get(0).items;
        assertEquals(4, items.size());

        MessageItem in = items.get(0);
        assertEquals("m1", in.itemId);
        assertEquals(3, in.parts.size());
        assertEquals("x-bbbbbbbbbbbbbbbbbbbbbb", in.parts.get(0).ref.id);
        assertEquals("p1", in.parts.get(1).ref.parentId);
        assertEquals("text/vcard", in.parts.get(2).ref.mime);
        for (int i = 0; i < 3; i++) assertEquals(i, in.parts.get(i).index);
        assertEquals("Picture", in.label);
        // The voice note is what Voice to Text works on, keyed as the host's transcripts are.
        assertEquals("x-aaaaaaaaaaaaaaaaaaaaaa", in.voiceId);
        assertEquals("m1|p1", in.voiceKey);

        MessageItem sent = items.get(1);
        assertEquals("s1", sent.itemId);
        assertEquals("send", sent.dir);
        assertEquals("Video", sent.label);
        assertEquals("video/mp4", sent.parts.get(0).ref.mime);
        assertNull(sent.voiceId);

        assertEquals("Contact Card", items.get(2).label);
        assertEquals(0, items.get(3).parts.size());
        assertNull(items.get(3).label);
    }
}
