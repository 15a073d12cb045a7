/*
 * Unit checks of the rules in Model, all called through its single INSTANCE with no Android setup.
 * They cover address normalizing and formatting, security-code detection and notification text,
 * picking contacts from generation-numbered parts, building threads with read marks and echo
 * dropping, send-status precedence, and banner and phone-version notices. Records are built by rec
 * from literal JSON, so each case gives Model only the fields it reads. The output of readMarks is
 * passed on to buildThreads, and pickContacts is called a second time after a record is appended
 * to the same list.
 */
package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.Conversation;
import app.core.DecRecord;
import app.core.MessageItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/** The pure rules of Model that the threads, contacts, send status and notices rest on. */
public class ModelTest {
    /**
     * Every test goes through this one shared INSTANCE rather than building its own Model.
     */
    private static final Model M = Model.INSTANCE;

    /**
     * Builds a DecRecord whose second-to-last fixed values (1 and "p") never change; only id,
     * kind, seq, time, state and JSON body vary between cases. The lenient org.json parser accepts
     * the unquoted keys and single-quoted strings used below.
     */
    private static DecRecord rec(String id, String kind, Long seq, Long at, int state, String json) throws Exception {
        return new DecRecord(id, kind, 1, seq, "p", at, state, new JSONObject(json));
    }

    @Test
    public void addressesNormalizeFormatAndClassify() {
        // Every spelling of one number meets under its last 10 digits; short codes and names stay whole.
        assertEquals("5558675309", M.normAddr("+1 (555) 867-5309"));
        assertEquals("5558675309", M.normAddr("5558675309"));
        // A four-digit short code keeps all its digits, and a name with letters passes through
        // unchanged.
        assertEquals("1311", M.normAddr("1311"));
        assertEquals("Alice", M.normAddr("Alice"));

        // Only a number that reduces to ten digits gets the 3-3-4 dashes; an eleven-digit string
        // starting with 2, a short code and a number followed by a word all come back as given.
        assertEquals("555-867-5309", M.formatAddr("+1 (555) 867-5309"));
        assertEquals("555-867-5309", M.formatAddr("5558675309"));
        assertEquals("1311", M.formatAddr("1311"));
        assertEquals("25558675309", M.formatAddr("25558675309"));
        assertEquals("5558675309 Ann", M.formatAddr("5558675309 Ann"));

        // Surrounding spaces and phone punctuation are allowed; three and ten digits pass, two and
        // sixteen fail, and any letter or @ rules a string out.
        assertTrue(M.looksLikeNumber(" (555) 867-5309 "));
        assertTrue(M.looksLikeNumber("911"));
        assertFalse(M.looksLikeNumber("12"));
        assertFalse(M.looksLikeNumber("1234567890123456"));
        assertFalse(M.looksLikeNumber("ann@example.com"));
        assertFalse(M.looksLikeNumber("Alice 555"));

        // Null gives the plain app label; otherwise the name is trimmed, the angle brackets are
        // dropped and 'Viewer on ' is put in front.
        assertEquals("MorseHub Viewer", M.deviceLabel(null));
        assertEquals("Viewer on Pixel 8a (Pro)", M.deviceLabel(" Pixel <8a> (Pro)\n"));
        // A 60-character name is cut to 40 characters after the prefix.
        assertEquals(40, M.deviceLabel("x".repeat(60)).length() - "Viewer on ".length());
    }

    @Test
    public void securityCodesAreDetectedAndHiddenInNotifications() {
        // A bare six-digit string counts as a code, as do eight digits after code words and four
        // digits after PIN.
        assertTrue(M.looksLikeCode("482913"));
        assertTrue(M.looksLikeCode("Your verification code is 12345678"));
        assertTrue(M.looksLikeCode("PIN 4821 for sign-in"));
        // Rejected here: four digits with no code word, nine digits, a ten-digit phone number and
        // three digits, even when the word code is present.
        assertFalse(M.looksLikeCode("Meet at 1230 by the gate"));
        assertFalse(M.looksLikeCode("Your code: 123456789"));
        assertFalse(M.looksLikeCode("Call me on 5558675309 about the code"));
        assertFalse(M.looksLikeCode("code 123"));

        // noteText returns (title, body); a known name becomes the title, and a body that looks
        // like a code is replaced by 'Code received' so the digits never reach the notification.
        assertEquals(new kotlin.Pair<>("Ann", "Code received"), M.noteText("sms", "5558675309", "Your\nlogin code\n 482913", "Ann", false));
        // With no name the address is formatted; newlines and runs of blanks collapse to single
        // spaces and the ends are trimmed.
        assertEquals(new kotlin.Pair<>("555-867-5309", "Hello there"), M.noteText("sms", "+15558675309", " Hello\n\nthere ", null, false));
        // A blank body falls back to 'New text', and a 300-character body is cut to 200.
        assertEquals(new kotlin.Pair<>("555-867-5309", "New text"), M.noteText("sms", "5558675309", "  ", null, false));
        assertEquals(200, M.noteText("sms", "5558675309", "a".repeat(300), null, false).getSecond().length());
        // For a call the body is ignored and the text reads 'Incoming call'.
        assertEquals(new kotlin.Pair<>("Ann", "Incoming call"), M.noteText("call", "5558675309", null, "Ann", false));
        // With the last flag set, both sender and body are hidden, leaving the app's own title and
        // a generic 'New text'.
        assertEquals(new kotlin.Pair<>("MorseHub", "New text"), M.noteText("sms", "5558675309", "Hi", "Ann", true));
        // A call with no address and no name also falls back to the app's title.
        assertEquals(new kotlin.Pair<>("MorseHub", "Incoming call"), M.noteText("call", null, null, null, false));
    }

    @Test
    public void contactsComeFromTheNewestCompleteGeneration() throws Exception {
        List<DecRecord> cts = new ArrayList<>(Arrays.asList(
                rec("c1", "cts", 1L, 1L, 0, "{gen:1,part:1,parts:1,items:[{addr:'+1 555 867 5309',name:' Ann '},"
                        + "{addr:'5558675309',name:'Second Ann'},{addr:'',name:'No number'},{addr:'1311',name:' '}]}"),
                // A newer generation that has not fully landed leaves the older list in place.
                rec("c2", "cts", 2L, 2L, 0, "{gen:2,part:1,parts:2,items:[{addr:'5558675309',name:'Ann B'}]}"),
                // A part that disagrees with its generation's part count never completes that generation.
                rec("c3", "cts", 3L, 3L, 0, "{gen:3,part:1,parts:2,items:[{addr:'999',name:'Gen 3'}]}"),
                rec("c4", "cts", 4L, 4L, 0, "{gen:3,part:2,parts:3,items:[]}"),
                // A generation that claims no parts is not an empty complete list.
                rec("c5", "cts", 5L, 5L, 0, "{gen:9,part:1,parts:0}"),
                rec("c6", "cts", 6L, 6L, 0, "{gen:10,part:1}")));
        // Only gen 1 is complete: gen 2 has one of its two parts, gen 3's parts disagree (2
        // against 3), gen 9 claims 0 parts and gen 10 has no count. Within gen 1, both spellings
        // of Ann's number meet under one key and the first name wins, trimmed to 'Ann'. The empty
        // address is skipped, and 1311 is left out because its name is blank.
        assertEquals(Collections.singletonMap("5558675309", "Ann"), M.pickContacts(cts));

        // c7 supplies gen 2's second part, so gen 2 is now the newest complete generation. Its two
        // parts merge and gen 1 is no longer used, which is why 1311 now appears, named Carrier.
        cts.add(rec("c7", "cts", 7L, 7L, 0, "{gen:2,part:2,parts:2,items:[{addr:'1311',name:'Carrier'}]}"));
        Map<String, String> m = M.pickContacts(cts);
        assertEquals(2, m.size());
        assertEquals("Ann B", m.get("5558675309"));
        assertEquals("Carrier", m.get("1311"));
        // No records give an empty map rather than null.
        assertTrue(M.pickContacts(Collections.emptyList()).isEmpty());
    }

    @Test
    public void threadsGroupByNumberDropEchoesAndCountUnread() throws Exception {
        // The list is out of seq and time order, so the order asserted below comes from
        // buildThreads itself.
        List<DecRecord> recs = Arrays.asList(
                // The phone's mirror of a viewer send comes before the send itself and is still dropped.
                rec("e1", "sms", 4L, 2001L, 0, "{addr:'5558675309',dir:'out',body:'Hello back',ts:2001,ref:'s1'}"),
                rec("r1", "sms", 1L, 1000L, 0, "{addr:'+1 (555) 867-5309',dir:'in',body:'Hi',ts:1000}"),
                rec("s1", "send", 3L, 2000L, 1, "{addr:'5558675309',body:'Hello back',ts:2000}"),
                rec("t1", "st", 6L, 2100L, 0, "{ref:'s1',state:'sent'}"),
                rec("t2", "st", 7L, 2200L, 0, "{ref:'s1',state:'delivered'}"),
                rec("o1", "sms", 8L, 2500L, 0, "{addr:'15558675309',dir:'out',body:'From the phone',ts:2500}"),
                rec("t3", "st", 9L, 2600L, 0, "{ref:'o1',state:'failed'}"),
                rec("r2", "sms", 11L, 3000L, 0, "{addr:'5558675309',dir:'in',body:'Your code is 482913',ts:3000}"),
                rec("r3", "sms", 10L, 3000L, 0, "{addr:'5558675309',dir:'in',body:'Same ms, earlier seq',ts:3000}"),
                rec("c1", "call", 12L, 3500L, 0, "{addr:'5558675309',ts:3500}"),
                rec("i1", "sms", 13L, 4000L, 0, "{addr:'5558675309',dir:'in',body:'Imported',ts:4000,src:'import'}"),
                // Dropped: a placeholder, a zero time, an unknown direction, no address.
                rec("p1", "sms", 14L, 5000L, 0, "{addr:'5558675309',dir:'in',body:' __THREAD_PLACEHOLDER__ ',ts:5000}"),
                rec("z1", "sms", 15L, null, 0, "{addr:'5558675309',dir:'in',body:'No time'}"),
                rec("d1", "sms", 16L, 6000L, 0, "{addr:'5558675309',dir:'draft',body:'Draft',ts:6000}"),
                rec("n1", "sms", 17L, 6000L, 0, "{dir:'in',body:'Nobody',ts:6000}"),
                rec("b1", "sms", 2L, 1500L, 0, "{addr:'1311',dir:'in',body:'Short code',ts:1500}"));
        // Read marks only rise, whatever order the receipts come in.
        Map<String, Long> read = M.readMarks(Arrays.asList(
                rec("rd1", "rd", 20L, 1L, 0, "{addr:'+15558675309',upTo:1000}"),
                rec("rd2", "rd", 21L, 2L, 0, "{addr:'5558675309',upTo:500}"),
                rec("rd3", "rd", 22L, 3L, 0, "{upTo:9000}")), Collections.emptyMap());
        // rd1's +15558675309 normalizes to 5558675309 at 1000. rd2's lower 500 leaves that value
        // in place, and rd3 has no address, so it adds nothing.
        assertEquals(Collections.singletonMap("5558675309", 1000L), read);

        List<Conversation> threads = M.buildThreads(recs, Collections.singletonMap("5558675309", "Ann"), read,
                Collections.emptyMap(), 10_000L);
        // Two threads come out: Ann's number and the 1311 short code. The placeholder, no-time,
        // draft and addressless records add no item.
        assertEquals(2, threads.size());
        Conversation ann = threads.get(0);
        assertEquals("5558675309", ann.key);
        assertEquals("Ann", ann.getDisplayName());
        List<String> ids = new ArrayList<>();
        for (MessageItem it : ann.items) ids.add(it.itemId);
        // o1's 15558675309 joins Ann's thread. e1 is gone because its ref names the viewer send
        // s1, which stays as its own item at 2000. r3 and r2 share ts 3000 and are ordered by seq,
        // 10 before 11.
        assertEquals(Arrays.asList("r1", "s1", "o1", "r3", "r2", "c1", "i1"), ids);
        // Receipts t1 and t2 attach to s1 through ref, and delivered outranks sent.
        assertEquals("Delivered", ann.items.get(1).status);
        // o1 was sent from the phone, and its failed receipt t3 turns it into 'Not sent'.
        assertEquals("Not sent", ann.items.get(2).status);
        // r2 carries six digits after 'code is', so it is marked as a code; r3 has no digits.
        assertTrue(ann.items.get(4).isCode);
        assertFalse(ann.items.get(3).isCode);
        // r3, r2 and the call are newer than the mark; the imported text is not counted.
        assertEquals(3, ann.unread);
        // newestIn takes the imported text's 4000, even though that text is not counted as unread.
        assertEquals(4000L, ann.newestIn);

        Conversation shortCode = threads.get(1);
        assertEquals("1311", shortCode.key);
        assertEquals("1311", shortCode.getDisplayName());
        // 1311 has no read mark, so its one incoming text counts.
        assertEquals(1, shortCode.unread);
    }

    @Test
    public void sendStatusFollowsItsPrecedenceAndResumeReplaysPendingSends() {
        List<String> none = Collections.emptyList();
        // A 'cap' reason on state 2 overrides even a delivered receipt; without a reason, state 2
        // reads Cancelled.
        assertEquals("Not sent. Send limit reached for now", M.sendStatus(2, "cap", Arrays.asList("delivered"), 0, 0).getLabel());
        assertEquals("Cancelled", M.sendStatus(2, null, Arrays.asList("delivered"), 0, 0).getLabel());
        // Among receipts, delivered outranks failed and sent, and failed outranks sent, whatever
        // order the list is in.
        assertEquals("Delivered", M.sendStatus(1, null, Arrays.asList("failed", "delivered", "sent"), 0, 0).getLabel());
        assertEquals("Not sent. The phone could not send it", M.sendStatus(1, null, Arrays.asList("sent", "failed"), 0, 0).getLabel());
        // Any receipt outranks the unreachable phase; with no receipts, state 1 reads 'Sent to
        // phone'.
        assertEquals("Sent", M.sendStatus(0, "unreachable", Arrays.asList("sent"), 0, 0).getLabel());
        assertEquals("Sent to phone", M.sendStatus(1, "unreachable", none, 0, 0).getLabel());
        // State 0 with no receipts in the unreachable phase is the one case here that offers retry
        // and cancel.
        Model.Status unreachable = M.sendStatus(0, "unreachable", none, 1000, 1000);
        assertEquals("Phone unreachable", unreachable.getLabel());
        assertEquals(Arrays.asList("retry", "cancel"), unreachable.getActions());
        // With no phase, a gap of 2999 between the last two numbers still reads Sending and a gap
        // of 3000 reads 'Waiting for the phone'; the sending phase keeps Sending even at a gap of
        // 59000.
        assertEquals("Sending", M.sendStatus(0, null, none, 1000, 3999).getLabel());
        assertEquals("Waiting for the phone", M.sendStatus(0, null, none, 1000, 4000).getLabel());
        assertEquals("Sending", M.sendStatus(0, "sending", none, 1000, 60_000).getLabel());

        assertEquals("waiting", M.sendPhase(true, false, true));
        assertEquals("unreachable", M.sendPhase(false, false, true));
        assertEquals("sending", M.sendPhase(true, true, false));
        // No receipts give an empty status string.
        assertEquals("", M.smsStatus(none));

        // The cases fit this rule: values at or below zero are ignored, the smallest remaining
        // value minus one is taken, capped at the first argument and floored at 0. So 42 gives 41,
        // 50 gives 49 capped to 10, 1 gives 0, and a negative first argument gives 0.
        assertEquals(41L, M.helloSince(100, Arrays.asList(0L, 57L, 42L)));
        assertEquals(100L, M.helloSince(100, Arrays.asList(0L, -3L)));
        assertEquals(10L, M.helloSince(10, Arrays.asList(50L)));
        assertEquals(0L, M.helloSince(5, Arrays.asList(1L)));
        assertEquals(0L, M.helloSince(-5, Arrays.asList(3L)));
    }

    @Test
    public void bannersShowForTheirAppAndVersionAndPhoneUpdatesAreNoticed() throws Exception {
        // Null, blank text or a missing id give no banner at all.
        assertNull(M.parseBanner(null));
        assertNull(M.parseBanner(new JSONObject("{id:'b1',text:'  '}")));
        assertNull(M.parseBanner(new JSONObject("{text:'Hello'}")));
        // The text is trimmed, an unknown level falls back to info, and a plain http link is
        // dropped.
        Model.Banner b = M.parseBanner(new JSONObject("{id:'b1',text:' New release ',level:'loud',url:'http://example.com/x'}"));
        assertEquals("New release", b.getText());
        assertEquals("info", b.getLevel());
        assertNull(b.getUrl());
        // An https link to an .apk is dropped too, even with a query string, while a link to an
        // ordinary https page is kept.
        assertNull(M.parseBanner(new JSONObject("{id:'b',text:'t',url:'https://example.com/download/morsehub.apk?v=2'}")).getUrl());
        assertEquals("https://example.com/news", M.parseBanner(new JSONObject("{id:'b',text:'t',url:'https://example.com/news'}")).getUrl());

        // apps limits the banner to the viewer, and below hides it from 1.10 up. 1.9.5 counts as
        // below 1.10, so versions are compared part by part as numbers, not as text.
        Model.Banner old = M.parseBanner(new JSONObject("{id:'b2',text:'Update',apps:['viewer'],below:'1.10'}"));
        assertTrue(M.showBanner(old, "viewer", "1.9.5", Collections.emptySet()));
        assertFalse(M.showBanner(old, "viewer", "1.10.0", Collections.emptySet()));
        assertFalse(M.showBanner(old, "host", "1.0", Collections.emptySet()));
        // A dismissed id hides an info banner, but a warn banner shows even when dismissed.
        assertFalse(M.showBanner(old, "viewer", "1.0", Collections.singleton("b2")));
        Model.Banner warn = M.parseBanner(new JSONObject("{id:'b3',text:'Outage',level:'warn'}"));
        assertTrue(M.showBanner(warn, "viewer", "1.0", Collections.singleton("b3")));

        // No phone object gives null, and so do '2.0' and '2.0.0', so trailing zero parts do not
        // make a version newer.
        assertNull(M.phoneOutdated(new JSONObject("{}")));
        assertNull(M.phoneOutdated(new JSONObject("{phone:{have:'2.0',latest:'2.0.0'}}")));
        assertEquals("The MorseHub app on your phone is out of date (1.9, newest is 1.10). Update it on the phone.",
                M.phoneOutdated(new JSONObject("{phone:{have:'1.9',latest:'1.10'}}")));
        // Without a have value, the message leaves out the version pair.
        assertEquals("The MorseHub app on your phone is out of date. Update it on the phone.",
                M.phoneOutdated(new JSONObject("{phone:{latest:'1.10'}}")));
    }
}
