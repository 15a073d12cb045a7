package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.find;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import app.core.AppState;
import app.core.MessageItem;
import app.core.NoteBanner;
import app.core.PlaybackState;
import app.core.SyncRecord;
import app.core.SyncSession;
import app.core.ViewerHub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 11's thread jobs: ThreadActivity as Home, New Text or a notification open it, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreadActivityTest {
    /**
     * The thread's key and address in every test; with no contact name known, the header shows it
     * formatted as 555-867-5309.
     */
    static final String ANN = "5558675309";
    /**
     * Bytes sent as the voice attachment, later compared byte for byte with what Save writes.
     */
    static final String NOTE = "#!AMR\nvoice";

    /**
     * The rule gives each test a new relay and resets the app's static session, so one test's
     * pairing never leaks into the next.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Notes and the player are static and outlive a test; without this, a contains check could
     * match a note from an earlier test, or a player could still be playing.
     */
    @Before
    public void clearNotes() {
        NoteBanner.notes.clear();
        PlaybackState.stopPlayback();
    }

    /** The thread as Home's row opens it (extras key and addr). */
    static ThreadActivity open(String key) {
        // Both extras carry the same value here, as ANN serves as both the thread key and its
        // address.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("key", key).putExtra("addr", key);
        ThreadActivity a = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
        // setup() has run create through resume; idling runs the work those steps posted, so the
        // list and header are filled before anything reads them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** waitFor, with the notes the screen showed in the failure. */
    static void until(String what, StandInRule.Cond cond) throws Exception {
        // Wraps waitFor so that a timeout also reports the banner notes, which often say why a
        // send or action failed.
        try {
            waitFor(what, cond);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; notes " + NoteBanner.notes);
        }
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static List<String> shown(ThreadActivity a) {
        // Idles first so that adapter updates still queued on the main looper are drawn before the
        // texts are read.
        ShadowLooper.idleMainLooper();
        return texts(root(a));
    }

    static MessageItem item(ThreadActivity a, String body) {
        // Returns the first item with this body, or null; status() then also gives null.
        for (MessageItem m : a.items) if (m.body.equals(body)) return m;
        return null;
    }

    /** Taps an item (its actions list opens) and picks the action shown as label. */
    static void act(ThreadActivity a, MessageItem m, String label) {
        // Uses the item's index in a.items as the list position, so the adapter must show items in
        // that order; the view argument is not needed to fire the click.
        a.list.performItemClick(null, a.items.indexOf(m), 0);
        ShadowLooper.idleMainLooper();
        choose(label);
    }

    static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Picks a dialog's list item or button by its text (a list item is a row around the text). */
    static void choose(String label) {
        // The actions list and confirmations are dialogs, so the newest one is the one just
        // opened.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull("no \"" + label + "\" in " + dialogTexts(), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(ThreadActivity a, String text) {
        // Idling lets the field's text watchers run, so the Send button's enabled state follows
        // the text.
        a.input.setText(text);
        ShadowLooper.idleMainLooper();
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static byte[] png() {
        // Builds a real 40 by 30 bitmap, so the attach path can decode the picked file; the sent
        // part is later checked to be image/jpeg.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    String status(ThreadActivity a, String body) {
        MessageItem m = item(a, body);
        return m == null ? null : m.status;
    }

    @Test
    public void threadShowsItsTextsInOrderAndSends() throws Exception {
        standIn.host("code", "{}");
        standIn.host("text", "{\"addr\":\"" + ANN + "\",\"body\":\"first\",\"ts\":1000}");
        standIn.host("text", "{\"addr\":\"" + ANN + "\",\"body\":\"second\",\"dir\":\"out\",\"ts\":2000}");
        SyncSession s = standIn.pair();
        ThreadActivity a = open(ANN);
        List<String> t = shown(a);
        // Both texts are shown, and the one with ts 1000 comes before the one with ts 2000,
        // although the second is outgoing.
        assertTrue(t.toString(), t.indexOf("first") >= 0 && t.indexOf("first") < t.indexOf("second"));
        // The first shown text is the header: the formatted number, since no contact name was
        // given.
        assertEquals("555-867-5309", t.get(0));

        // An empty field cannot send, by button or OK.
        View send = find(root(a), "Send");
        // With the field empty, Send is disabled and OK is not consumed by the field
        // (dispatchKeyEvent returns false).
        assertFalse(send.isEnabled());
        assertFalse(a.input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        type(a, "hello back");
        assertTrue(send.isEnabled());
        StandInRule.click(root(a), "Send");
        waitFor("sent", () -> a.input.getText().length() == 0 && "Delivered".equals(status(a, "hello back")));
        // A delivered item's meta line ends with the status after a middle dot.
        assertTrue(shown(a).stream().anyMatch(x -> x.endsWith(" · Delivered")));
        // OK in the field and the keyboard's Send action send too.
        type(a, "by ok");
        // The field needs focus for the activity to route the centre key to it; both down and up
        // are sent, as a real key press gives.
        a.input.requestFocus();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        waitFor("ok sends", () -> item(a, "by ok") != null && a.input.getText().length() == 0);
        type(a, "by ime");
        a.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("ime sends", () -> item(a, "by ime") != null);
        List<String> bodies = new ArrayList<>();
        for (JSONObject r : standIn.records("send")) bodies.add(r.getJSONObject("inner").getString("body"));
        // The relay got exactly three sends, one per path (button, OK, IME action), in the order
        // they were made.
        assertEquals(List.of("hello back", "by ok", "by ime"), bodies);

        // Text left unsent is the thread's draft: Home shows it, the thread opens with it, sending clears it.
        org.robolectric.android.controller.ActivityController<ThreadActivity> left =
                Robolectric.buildActivity(ThreadActivity.class, a.getIntent()).setup();
        // A second ThreadActivity on the same intent; typing and then destroying it without
        // sending leaves the text as the thread's draft.
        type(left.get(), "call you later");
        left.pause().stop().destroy();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home shows the draft as "Draft: " followed by the text.
        waitFor("Home shows the draft", () -> texts(root(home)).contains("Draft: call you later"));
        ThreadActivity back = open(ANN);
        assertEquals("call you later", back.input.getText().toString());
        StandInRule.click(root(back), "Send");
        // Home, still alive, drops its draft line once the draft is sent.
        waitFor("sent, no draft", () -> item(back, "call you later") != null && !texts(root(home)).toString().contains("Draft:"));

        // The phone offline: the text waits and says so.
        standIn.host("phone", "{\"online\":false}");
        // The session learns of the phone's presence from the relay, so the test waits for that
        // before sending.
        waitFor("phone offline", () -> !s.phoneOnline);
        type(a, "while away");
        StandInRule.click(root(a), "Send");
        // Sent while the phone is offline, the item stays queued with this status, and the relay
        // delivers it once the phone is back.
        waitFor("waiting", () -> "Waiting for the phone".equals(status(a, "while away")));
        standIn.host("phone", "{\"online\":true}");
        waitFor("taken when back", () -> "Delivered".equals(status(a, "while away")));
        // Paused: the thread closes, so Home's paused notice says why (PairingHomeTest covers it).
        standIn.host("account", "{\"paused\":\"trial_over\"}");
        // A paused account makes the session paused, and the open thread then finishes by itself.
        waitFor("paused", () -> s.paused);
        waitFor("the thread closes", a::isFinishing);
    }

    @Test
    public void pictureIsAttachedRemovedAndSent() throws Exception {
        standIn.host("code", "{}");
        standIn.host("text", "{\"addr\":\"" + ANN + "\",\"body\":\"hi\"}");
        standIn.pair();
        ThreadActivity a = open(ANN);
        // Remove exists only while a picture is attached.
        assertNull("nothing attached yet", find(root(a), "Remove"));
        ArrayList<View> hits = new ArrayList<>();
        // The attach button is found by content description, as it shows no text.
        root(a).findViewsWithText(hits, "Attach Picture", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View plus = hits.get(0);
        plus.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", pick.getType());

        File f = new File(a.getCacheDir(), "picked.png");
        Files.write(f.toPath(), png());
        Intent picked = new Intent().setData(Uri.fromFile(f));
        // The pick result is given to the chooser intent that was started, so the activity's
        // result handler reads the file's URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        waitFor("attached", () -> find(root(a), "Remove") != null);
        // A picture alone is enough to send, with no text.
        assertTrue("send is on with only a picture", find(root(a), "Send").isEnabled());
        StandInRule.click(root(a), "Remove");
        assertNull(find(root(a), "Remove"));
        // The attachment waiting for this thread sits in ViewerHub.pending under its address;
        // Remove clears it.
        assertNull(ViewerHub.pending.get(ANN));
        assertFalse(find(root(a), "Send").isEnabled());

        // Attached again and sent with a caption: an msend with the picture, shown as its item's part.
        plus.performClick();
        // Each tap starts a new chooser, so the result must answer the newly started intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        waitFor("attached again", () -> find(root(a), "Remove") != null);
        type(a, "look");
        StandInRule.click(root(a), "Send");
        waitFor("picture sent", () -> item(a, "look") != null && "Delivered".equals(status(a, "look")) && find(root(a), "Remove") == null);
        MessageItem m = item(a, "look");
        assertEquals(1, m.parts.size());
        // The PNG was attached but goes out as image/jpeg.
        assertEquals("image/jpeg", m.parts.get(0).ref.mime);
        // Only "hi" and "look" are listed: the phone's own copy of the sent picture is merged into
        // the sent item.
        assertEquals("the phone's copy is not shown twice", 2, a.items.size());
        JSONObject rec = standIn.records("msend").get(0).getJSONObject("inner");
        // The msend record names its picture by id, and that id is among the relay's stored blobs.
        assertTrue(standIn.relay.blobs.containsKey(rec.getJSONArray("pics").getJSONObject(0).getString("id")));
    }

    static View described(View root, String desc) {
        ArrayList<View> hits = new ArrayList<>();
        // Finds views by content description, for icon buttons that show no text.
        root.findViewsWithText(hits, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no view described \"" + desc + "\"", hits.isEmpty());
        return hits.get(0);
    }

    static Intent next() {
        // Takes and removes the next started activity recorded on the application, so each call
        // returns a different intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    MessageItem firstWith(ThreadActivity a, String what) {
        for (MessageItem m : a.items) {
            // "call" matches by direction; any other value is a mime prefix of the first part,
            // e.g. "audio" matches audio/amr.
            if (what.equals("call") ? m.dir.equals("call") : !m.parts.isEmpty() && m.parts.get(0).ref.mime.startsWith(what)) return m;
        }
        return null;
    }

    @Test
    public void itemActionsCallBackCopyCancelRetryAndDelete() throws Exception {
        standIn.host("code", "{}");
        standIn.host("text", "{\"addr\":\"" + ANN + "\",\"body\":\"keep me\",\"ts\":1000}");
        // A call that rang out unanswered is a call item of the thread.
        standIn.host("call", "{\"addr\":\"" + ANN + "\",\"state\":\"ringing\"}");
        standIn.host("call", "{\"addr\":\"" + ANN + "\",\"state\":\"idle\"}");
        SyncSession s = standIn.pair();
        // Two items: the seeded text and the call.
        waitFor("call item", () -> StandInRule.thread(ANN) != null && StandInRule.thread(ANN).items.size() == 2);
        ThreadActivity a = open(ANN);
        MessageItem call = firstWith(a, "call");
        assertTrue(shown(a).contains("Incoming Call"));

        act(a, call, "Call Back");
        until("dial through the phone", () -> standIn.records("dial").size() == 1);
        // Call Back goes to the relay as a dial record carrying the thread's address.
        assertEquals(ANN, standIn.records("dial").get(0).getJSONObject("inner").getString("addr"));
        act(a, call, "Call from This Phone");
        Intent dial = next();
        // Calling from this phone opens the dialer with ACTION_DIAL rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + ANN, dial.getDataString());

        act(a, item(a, "keep me"), "Copy");
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        assertEquals("keep me", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(NoteBanner.notes.contains("Copied"));

        // A text the phone has not taken can be cancelled.
        standIn.host("phone", "{\"online\":false}");
        waitFor("phone offline", () -> !s.phoneOnline);
        type(a, "never mind");
        StandInRule.click(root(a), "Send");
        // Only a text the phone has not yet taken offers Cancel Send.
        waitFor("waiting", () -> "Waiting for the phone".equals(status(a, "never mind")));
        act(a, item(a, "never mind"), "Cancel Send");
        waitFor("cancelled", () -> "Cancelled".equals(status(a, "never mind")));

        // The phone shows online but has not taken a text for 30 s: Retry sends it again as a new text.
        // (The stand-in phone takes a text at once when online, so its presence and the clock are set here.)
        type(a, "retry me");
        StandInRule.click(root(a), "Send");
        waitFor("waiting", () -> "Waiting for the phone".equals(status(a, "retry me")));
        String oldId = item(a, "retry me").itemId;
        // Runs on the worker, where session state is written. Moving sentAt back 31 s puts the
        // text past the 30 s limit, the phone is marked online, and a refresh re-checks the
        // status.
        StandInRule.onWorker(() -> {
            SyncRecord r = (SyncRecord) s.records.get(oldId);
            r.sentAt = r.sentAt - 31000L;
            s.phoneOnline = true;
            s.scheduleRefresh();
        });
        waitFor("unreachable", () -> "Phone unreachable".equals(status(a, "retry me")));
        act(a, item(a, "retry me"), "Retry");
        // Retry sends a new text, so the item gets a new id.
        waitFor("sent again", () -> item(a, "retry me") != null && !item(a, "retry me").itemId.equals(oldId));
        // The old item is replaced rather than kept next to the new one.
        assertEquals(1, a.items.stream().filter(m -> m.body.equals("retry me")).count());
        // The relay holds two send records with this body: the first attempt and the retry.
        assertEquals(2, standIn.records("send").stream().filter(r -> r.optJSONObject("inner").optString("body").equals("retry me")).count());

        // Delete leaves this phone and goes to the host as a "del".
        String keepId = item(a, "keep me").itemId;
        // Delete asks for confirmation in a second dialog.
        act(a, item(a, "keep me"), "Delete");
        choose("Delete This Text");
        waitFor("deleted here", () -> item(a, "keep me") == null);
        // The deleted item's id reaches the relay inside a del record's ids array.
        waitFor("del at the relay", () -> standIn.records("del").stream()
                .anyMatch(r -> r.optJSONObject("inner").optJSONArray("ids").toString().contains(keepId)));
        // A delivered text goes with the phone's own copy of it (ref = the send's id).
        standIn.host("phone", "{\"online\":true}");
        type(a, "On my way");
        StandInRule.click(root(a), "Send");
        // Delivered: the phone's copy came before the receipt.
        waitFor("delivered", () -> "Delivered".equals(status(a, "On my way")));
        act(a, item(a, "On my way"), "Delete");
        choose("Delete This Text");
        waitFor("deleted with its copy", () -> item(a, "On my way") == null);
    }

    @Test
    public void attachmentsPlayOpenSaveAndShowCards() throws Exception {
        // Every data source reports a 4000 ms length, so the shadow player can prepare and play
        // the note.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        standIn.host("code", "{}");
        standIn.host("voice", "{\"addr\":\"" + ANN + "\",\"mime\":\"audio/amr\",\"audio\":\"" + b64(NOTE.getBytes()) + "\"}");
        String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Lee\r\nTEL;TYPE=cell:+1 212 555 0100\r\nEMAIL:bob@example.com\r\nEND:VCARD\r\n";
        standIn.host("voice", "{\"addr\":\"" + ANN + "\",\"mime\":\"text/vcard\",\"audio\":\"" + b64(card.getBytes()) + "\"}");
        standIn.host("voice", "{\"addr\":\"" + ANN + "\",\"mime\":\"image/png\",\"audio\":\"" + b64(png()) + "\"}");
        standIn.pair();
        waitFor("three items", () -> StandInRule.thread(ANN) != null && StandInRule.thread(ANN).items.size() == 3);
        ThreadActivity a = open(ANN);
        MessageItem voice = firstWith(a, "audio");
        MessageItem contact = firstWith(a, "text/vcard");
        MessageItem pic = firstWith(a, "image");
        // Audio and the contact card show labels in the list, not their contents.
        assertTrue(shown(a).containsAll(List.of("Audio", "Contact Card")));

        // A voice note plays here, its place shown under it, and pauses.
        act(a, voice, "Play");
        until("playing", () -> PlaybackState.player != null && PlaybackState.player.isPlaying());
        // Moving the clock 1600 ms puts playback at 1.6 s, which shows as 0:01 because the time is
        // shown in whole seconds.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // "Audio · 0:01", wrapped at its dot where the bubble is narrow.
        assertTrue(shown(a).toString(), shown(a).stream().anyMatch(x -> x.matches("Audio( · |\\n)0:01")));
        act(a, voice, "Pause");
        assertFalse(PlaybackState.player.isPlaying());
        act(a, voice, "Open With");
        waitFor("opened with", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open With starts a chooser around ACTION_VIEW on a content URI under the app's open/
        // path.
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://morsehub.viewer.files.example/open/"));
        // Save puts it in the public Downloads through MediaStore: Robolectric's media provider
        // takes the row (the first, 1) and this stream its bytes, as its own files need JDK opens.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first Downloads row in the shadow media provider gets id 1; registering its stream
        // captures what Save writes.
        Uri row = Uri.parse(android.provider.MediaStore.Downloads.getContentUri("external_primary") + "/1");
        shadowOf(a.getContentResolver()).registerOutputStream(row, saved);
        act(a, voice, "Save");
        until("saved", () -> NoteBanner.notes.contains("Saved to Download/MorseHub"));
        // The saved bytes equal the bytes the host sent.
        assertEquals(NOTE, saved.toString());

        // A contact card shows as a card with Save and Open With.
        act(a, contact, "Contact Card");
        waitFor("card", () -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("Bob Lee"));
        List<String> c = dialogTexts();
        // The card dialog lists phone and email on separate lines, followed by its two actions.
        assertTrue(c.toString(), c.containsAll(List.of("Phone: +1 212 555 0100\nEmail: bob@example.com", "Save Contact Card", "Open With")));
        choose("Open With");
        waitFor("card opened with", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The card is opened as text/vcard.
        assertEquals("text/vcard", ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A picture opens full screen.
        act(a, pic, "Open Picture");
        Intent media = next();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        // MediaActivity gets the item id and the index of the part to show (0, the only part).
        assertEquals(pic.itemId, media.getStringExtra("rec"));
        assertEquals(0, media.getIntExtra("part", -1));
    }

    @Test
    public void headerCallsThroughTheRouteAndShowsPeople() throws Exception {
        standIn.host("code", "{}");
        // Gives the thread's address a contact name, which then replaces the number in the header.
        standIn.host("contacts", "{\"items\":[{\"addr\":\"" + ANN + "\",\"name\":\"Ann\"}]}");
        standIn.host("text", "{\"addr\":\"" + ANN + "\",\"body\":\"hi\"}");
        standIn.pair();
        waitFor("named", () -> StandInRule.thread(ANN) != null && "Ann".equals(StandInRule.thread(ANN).name));
        ThreadActivity a = open(ANN);
        android.telephony.TelephonyManager tm = a.getSystemService(android.telephony.TelephonyManager.class);
        // This device cannot call: the MorseHub phone places the call, and says so the first time.
        shadowOf(tm).setVoiceCapable(false);
        described(root(a), "Call").performClick();
        until("dial through the phone", () -> standIn.records("dial").size() == 1);
        waitFor("told", () -> NoteBanner.notes.contains("MorseHub phone makes this call\nTalk on that phone"));
        // A device that can call places it here (the dialer, without the call permission).
        shadowOf(tm).setVoiceCapable(true);
        // Voice capability, a ready SIM and the telephony feature together let this device call,
        // so Call opens the dialer.
        shadowOf(tm).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        described(root(a), "Call").performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + ANN, dial.getDataString());

        // Tapping the header's name opens a dialog listing the thread's people as name · formatted
        // number.
        StandInRule.click(root(a), "Ann");
        List<String> people = dialogTexts();
        assertTrue(people.toString(), people.contains("Ann · 555-867-5309"));
    }
}
