package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.click;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import app.core.DownloadError;
import app.core.Downloading;
import app.core.Failed;
import app.core.VoiceManager;

import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 15's jobs through the app as it is joined: Settings' Voice to Text rows against the stand-in
 * relay, and voice notes from the stand-in host turned into text by the worker through WhisperService
 * and the stand-in whisper library (stubs/whisper), or by the host phone. VoiceHost plays the
 * device's part (service binding, pipe, decoder, battery).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceHost.Pipes.class)
public class VoiceToTextTest {
    static final String ANN = "5558675309";

    @Rule
    public final StandInRule standIn = new StandInRule();
    Application app;
    ServiceController<WhisperService> whisper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VoiceHost.freshVoice();
    }

    @After
    public void tearDown() {
        if (whisper != null) whisper.destroy();
        VoiceHost.freshVoice();
    }

    static View row(Activity a, String tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    static void dialog(String button) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    static boolean shows(Activity a, String part) {
        for (String t : texts(a.getWindow().getDecorView())) if (t.contains(part)) return true;
        return false;
    }

    /** The text of the note (NoteBanner) the screen shows, or null. */
    static String note(Activity a) {
        View n = a.findViewById(android.R.id.content).findViewWithTag("note");
        return n == null ? null : String.valueOf(n.getContentDescription());
    }

    static JSONObject offer(long bytes) throws Exception {
        return new JSONObject().put("voiceModelUrl", "/api/voice/model").put("voiceModelBytes", bytes)
                .put("voiceModelSha256", "C77C5766F1CEF09B6B7D47F21B546CBDDD4157886B3B5D6D4F709E91E66C7C2B");
    }

    /** Taps the Voice to Text row, then Download; returns once the download has ended in a failure. */
    static Failed download(SettingsActivity s, List<Object> seen) throws Exception {
        seen.clear();
        row(s, "voice").performClick();
        dialog("Download");
        waitFor("download ended", () -> !seen.isEmpty() && seen.get(seen.size() - 1) instanceof Failed);
        return (Failed) seen.get(seen.size() - 1);
    }

    @Test
    public void settingsDownloadShowsProgressAndWhyItFailed() throws Exception {
        standIn.pair();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View voice = row(s, "voice");
        assertTrue(texts(voice).contains("Download"));
        assertTrue(texts(voice).contains("About 31 MB · Voice notes turn into text on this phone"));
        List<Object> seen = new CopyOnWriteArrayList<>();
        Function1<Object, Unit> record = st -> {
            seen.add(st);
            return Unit.INSTANCE;
        };
        VoiceManager.modelRef.listeners.add(record);

        // The relay offers no model.
        assertEquals(new Failed(DownloadError.NO_OFFER), download(s, seen));
        waitFor("why", () -> texts(voice).contains("Didn't download · Not offered by the relay"));
        assertTrue(texts(voice).contains("Retry"));
        // An offer whose size is not the model's.
        standIn.host("config", offer(1000).toString());
        assertEquals(new Failed(DownloadError.BAD_OFFER), download(s, seen));
        // The offer is right, the file the relay serves is not: a wrong size, then the right size
        // with the wrong bytes.
        standIn.host("config", offer(32166155L).toString());
        standIn.host("model", "{\"size\":1000}");
        assertEquals(new Failed(DownloadError.NETWORK), download(s, seen));
        waitFor("why", () -> texts(voice).contains("Didn't download · Check the connection"));
        standIn.host("model", "{\"size\":32166155}");
        seen.clear();
        synchronized (standIn.relay) {
            // The relay answers nothing yet: the row shows the download begun.
            row(s, "voice").performClick();
            dialog("Download");
            waitFor("progress", () -> texts(voice).contains("0%") && texts(voice).contains("Downloading"));
        }
        waitFor("download ended", () -> seen.get(seen.size() - 1) instanceof Failed);
        assertEquals(new Failed(DownloadError.HASH), seen.get(seen.size() - 1));
        boolean midway = false;
        for (Object st : seen) midway |= st instanceof Downloading && ((Downloading) st).done > 0 && ((Downloading) st).done < 32166155L;
        assertTrue("progress published on the way", midway);
        waitFor("why", () -> texts(voice).contains("Didn't download · The file was damaged"));
        assertFalse("nothing kept", VoiceManager.modelRef.modelFile().exists() || VoiceManager.modelRef.partFile().exists());
    }

    @Test
    public void settingsCellularRemoveAndTheHostsVote() throws Exception {
        File model = VoiceHost.placeModel(app);
        standIn.pair();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(texts(row(s, "voice")).contains("On"));

        // Robolectric's network is mobile, so metered: voice notes wait for the user's yes.
        Switch cell = SessionTest.first(row(s, "voiceCell"));
        assertFalse(cell.isChecked());
        assertTrue(VoiceManager.INSTANCE.downloadsBlocked());
        click(s.getWindow().getDecorView(), "Download on Mobile Data");
        assertTrue(cell.isChecked());
        assertFalse(VoiceManager.INSTANCE.downloadsBlocked());
        click(s.getWindow().getDecorView(), "Download on Mobile Data");
        assertFalse(cell.isChecked());
        assertTrue(VoiceManager.INSTANCE.downloadsBlocked());

        click(s.getWindow().getDecorView(), "Remove Voice to Text");
        dialog("Remove");
        assertFalse(model.exists());
        assertTrue(texts(row(s, "voice")).contains("Download"));
        assertFalse(row(s, "voiceDelete").isShown());

        // The phone votes to make the text itself: nothing to download here.
        standIn.host("vtx", "{\"tx\":\"host\"}");
        waitFor("host rows", () -> row(s, "voiceHost").isShown());
        assertTrue(texts(row(s, "voiceHost")).contains("On Phone"));
        assertFalse(row(s, "voice").isShown() || row(s, "voiceCell").isShown() || row(s, "voiceDelete").isShown());
        row(s, "voiceHost").performClick();
        assertEquals("Your MorseHub phone turns voice messages into text", note(s));
        standIn.host("vtx", "{\"tx\":\"none\"}");
        waitFor("local rows", () -> row(s, "voice").isShown() && !row(s, "voiceHost").isShown());
    }

    /** A voice note of a 440 Hz tone from Ann, with the phone's own transcript if text is given. */
    String voiceNote(String text) throws Exception {
        byte[] wav = VoiceHost.wav(VoiceHost.tone(8000, 440, 1000), 8000);
        VoiceHost.decoderReads(wav);
        JSONObject j = new JSONObject().put("addr", ANN).put("audio", Base64.getEncoder().encodeToString(wav)).put("mime", "audio/wav");
        if (text != null) j.put("text", text);
        return standIn.host("voice", j.toString()).getString("id");
    }

    ThreadActivity openThread() {
        Intent i = new Intent(app, ThreadActivity.class).putExtra("key", ANN).putExtra("addr", ANN);
        return Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
    }

    /** Taps the voice note, then action (the list shows only the actions the note has). */
    static List<String> tapNote(ThreadActivity a, String action) {
        int pos = -1;
        for (int i = 0; i < a.items.size(); i++) if (a.items.get(i).voiceId != null) pos = i;
        assertTrue("voice note listed", pos >= 0);
        a.list.performItemClick(null, pos, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        List<String> offered = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        if (action != null) dialog(action);
        return offered;
    }

    /** The model here, WhisperService bindable, paired, and voice notes allowed on mobile data (metered here). */
    void pairedWithLocalVoice(boolean whisperToo) throws Exception {
        VoiceHost.placeModel(app);
        if (whisperToo) whisper = VoiceHost.whisper(app);
        standIn.pair();
        app.getSharedPreferences("viewer", 0).edit().putBoolean("voice_cell", true).commit();
    }

    @Test
    public void voiceNoteTurnedIntoTextHereShownAndReported() throws Exception {
        pairedWithLocalVoice(true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String rec = voiceNote(null);
        // Home's render starts the sweep: fetch, decode, resample, WhisperService, the stand-in library.
        waitFor("home preview", () -> shows(home, "Audio: 1.4 s of audio at"));
        assertTrue(shows(home, "tone 440 Hz"));
        waitFor("reported", () -> standIn.records("tr").size() == 1);
        JSONObject tr = standIn.records("tr").get(0).getJSONObject("inner");
        assertEquals(rec, tr.getString("ref"));
        assertEquals("p1", tr.getString("pid"));
        assertEquals("ok", tr.getString("st"));
        assertEquals("whisper", tr.getString("eng"));
        assertFalse(tr.getBoolean("again"));
        String heard = tr.getString("text");
        assertTrue(heard, heard.contains("tone 440 Hz"));

        ThreadActivity t = openThread();
        assertTrue(shows(t, heard));
        assertTrue(tapNote(t, "Copy Transcript").contains("Voice to Text"));
        assertEquals(heard, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", note(t));
        // Voice to Text again: made here once more and reported as a redo.
        tapNote(t, "Voice to Text");
        waitFor("redo reported", () -> standIn.records("tr").size() == 2);
        JSONObject again = standIn.records("tr").get(1).getJSONObject("inner");
        assertTrue(again.getBoolean("again"));
        assertEquals(heard, again.getString("text"));
    }

    @Test
    public void voiceToTextAsksThePhoneOrSaysToTurnItOn() throws Exception {
        standIn.pair();
        String rec = voiceNote("See you at noon");
        waitFor("note", () -> StandInRule.thread(ANN) != null);
        ThreadActivity t = openThread();
        // Neither the phone nor this phone makes text.
        tapNote(t, "Voice to Text");
        assertEquals("Turn on Voice to Text in Settings first", note(t));
        assertTrue(standIn.records("trq").isEmpty());

        standIn.host("vtx", "{\"tx\":\"host\"}");
        waitFor("host mode", () -> "host".equals(VoiceManager.transcription.mode));
        tapNote(t, "Voice to Text");
        waitFor("asked", () -> standIn.records("trq").size() == 1);
        JSONObject trq = standIn.records("trq").get(0).getJSONObject("inner");
        assertEquals(rec, trq.getString("ref"));
        assertEquals("p1", trq.getString("pid"));
        waitFor("the phone's text in the thread", () -> shows(t, "See you at noon"));
        assertFalse(shows(t, "Asked the phone for text"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home preview", () -> shows(home, "Audio: See you at noon"));
        assertTrue("no text made here", standIn.records("tr").size() == 1);
    }

    @Test
    public void workerWaitsForTheBatteryAndItsWatchdogStopsAClip() throws Exception {
        VoiceHost.battery(app, 10, false);
        pairedWithLocalVoice(true);
        voiceNote(null);
        waitFor("note", () -> StandInRule.thread(ANN) != null);
        ThreadActivity t = openThread();
        // Fetched and queued, then held at 10% and not charging.
        waitFor("queued", () -> shows(t, "Turning into text…"));
        Thread.sleep(1000);
        assertNull(VoiceManager.workerRef.currentId);
        assertTrue(standIn.records("tr").isEmpty());
        // Power comes back and the clip starts; during it the battery falls again. The watchdog
        // (every 15 s) stops the clip, which waits again without counting as a failure.
        VoiceHost.holdTranscription = new CountDownLatch(1);
        VoiceHost.battery(app, 50, true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor("clip started", () -> VoiceManager.workerRef.currentId != null);
        VoiceHost.battery(app, 10, false);
        long end = System.currentTimeMillis() + 25000;
        while (VoiceManager.workerRef.currentId != null && System.currentTimeMillis() < end) waitFor("tick", () -> true);
        assertNull("stopped by the watchdog", VoiceManager.workerRef.currentId);
        assertTrue(VoiceManager.workerRef.batteryLow);
        VoiceHost.holdTranscription.countDown();
        VoiceHost.holdTranscription = null;
        assertTrue(shows(t, "Turning into text…"));
        assertTrue(VoiceManager.workerRef.retryCounts.isEmpty());
        VoiceHost.battery(app, 50, true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor("made after all", () -> standIn.records("tr").size() == 1);
        assertEquals("ok", standIn.records("tr").get(0).getJSONObject("inner").getString("st"));
        waitFor("shown", () -> shows(t, "tone 440 Hz"));
    }

    @Test
    public void aRedoIsTriedThreeTimesThenFails() throws Exception {
        // The engine can't be had: the system refuses to bind WhisperService.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WhisperService.class));
        pairedWithLocalVoice(false);
        voiceNote(null);
        waitFor("note", () -> StandInRule.thread(ANN) != null);
        ThreadActivity t = openThread();
        // The sweep's own try fails and waits to try again; it does not count toward giving up.
        waitFor("first open", () -> VoiceManager.workerRef.openFailures == 1);
        assertTrue(shows(t, "Turning into text…"));
        for (int i = 2; i <= 4; i++) {
            final int n = i;
            tapNote(t, "Voice to Text");
            waitFor("try " + (i - 1), () -> VoiceManager.workerRef.openFailures == n);
        }
        waitFor("failed", () -> shows(t, "Couldn't turn into text"));
        assertTrue(standIn.records("tr").isEmpty());
    }
}
