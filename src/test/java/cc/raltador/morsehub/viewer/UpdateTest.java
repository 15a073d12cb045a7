/*
 * Tests the viewer's self-update in Robolectric, with StandInRule serving relay config and apk
 * offers, pairing, and keeping the records the phone receives. The offer starts as a banner on
 * Home whose dialog opens Settings at Updates. There a check downloads the file and refuses it for
 * lack of install permission, a hash mismatch, a wrong signer, or because another check is
 * running. ApkUpdater's install session is then answered through its PendingIntent, the restarted
 * process reports itself installed, and downloadApk is tested on its own against MockWebServer.
 * Results reach the phone as "upd" records, which lastStatus reads back, and reach the user
 * through statusText and the Settings row read by checkRow.
 */
package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.click;
import static cc.raltador.morsehub.viewer.StandInRule.onWorker;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.AdapterView;

import app.core.ApkUpdater;
import app.core.SecureRecordStore;
import app.core.SyncSession;
import app.core.ViewerHub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Self-update: the offer on Home, the check and download, the installer's answers, the report to the phone. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Supplies the relay, the pairing and the service for every test; its host calls set what the
     * relay serves.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Context app = RuntimeEnvironment.getApplication();

    /** The last update status the phone got: {ref, state, ts, err?}. */
    private JSONObject lastStatus() throws Exception {
        // Gives the inner object of the newest "upd" record, or null before any exists. Later
        // waits call optString on it directly because an earlier wait has already seen a record.
        List<JSONObject> upd = standIn.records("upd");
        return upd.isEmpty() ? null : upd.get(upd.size() - 1).getJSONObject("inner");
    }

    private static String checkRow(SettingsActivity s) {
        // The Updates row joins the running version, the result and the reason with newlines. Null
        // means the row is not shown.
        for (String t : texts(s.getWindow().getDecorView())) if (t.startsWith("This phone: ")) return t;
        return null;
    }

    /** Taps the head of Home's list that shows text; the list takes the click. */
    private static void tapHead(View root, String text) {
        View v = StandInRule.find(root, text);
        assertNotNull("no head shows " + text + " in " + texts(root), v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        // Goes through the list's item-click handling as a tap does, rather than clicking the text
        // view.
        list.performItemClick(v, at, list.getItemIdAtPosition(at));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void offeredUpdateIsDownloadedAndRefusedByThePin() throws Exception {
        // The relay offers 9.9, which differs from the installed 1.0 that checkRow shows.
        standIn.host("apk", "{\"version\":\"9.9\"}");
        standIn.pair();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        // Robolectric's screen is a small one: the banner is one line, its title and button.
        waitFor("banner", () -> texts(root).contains("Update Available"));
        tapHead(root, "Update");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update to 9.9?", shadowOf(d).getTitle().toString());
        assertEquals("Not Now", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Update: the check runs and Settings opens at Updates. Installs from here are not yet allowed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null && !SettingsActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) next = shadowOf(home).getNextStartedActivity();
        assertEquals("update", next.getStringExtra("section"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Installs are not yet allowed, so the check stops with the permission reason and reports
        // err "permission".
        waitFor("permission refusal", () -> ("This phone: 1.0\nNot updated\nAllow updates first (Settings, Allow Updates)").equals(checkRow(settings)));
        waitFor("reported", () -> lastStatus() != null && "permission".equals(lastStatus().optString("err")));
        // The user allows installs on Android's screen, then checks again. A download whose hash
        // is not the offered one is refused.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A copy of the relay's config, so the exact offer can be served again after the hash is
        // altered.
        JSONObject offer = new JSONObject(standIn.relay.config.toString());
        String sha = offer.getString("viewerSha256");
        // Replaces the first two hex digits of viewerSha256 with "00", so the downloaded file no
        // longer matches the offer.
        standIn.host("config", new JSONObject(offer.toString()).put("viewerSha256", "00" + sha.substring(2)).toString());
        click(settings.getWindow().getDecorView(), "Check for Updates");
        waitFor("hash refusal", () -> checkRow(settings).endsWith("Not updated\nDownload didn't check out \u00b7 Nothing was installed"));
        waitFor("hash reported", () -> "hash".equals(lastStatus().optString("err")));
        // The right hash, but not signed by Keyline: nothing is installed and the phone is told why.
        standIn.host("config", offer.toString());
        // While it runs (the relay holds its answer), a second check ends "busy".
        synchronized (standIn.relay) {
            click(settings.getWindow().getDecorView(), "Check for Updates");
            onWorker(() -> { });
            click(settings.getWindow().getDecorView(), "Check for Updates");
            waitFor("busy", () -> checkRow(settings).endsWith("Not updated\nAn update is already running"));
        }
        // Once the lock is released, the first check completes and fails on the signer.
        waitFor("pin refusal", () -> checkRow(settings).endsWith("Not updated\nDownload wasn't signed by Keyline \u00b7 Nothing was installed"));
        waitFor("signer reported", () -> "signer".equals(lastStatus().optString("err")));
        JSONObject st = lastStatus();
        assertEquals("self", st.getString("ref"));
        assertEquals("failed", st.getString("state"));
        // The refused file is deleted and upd_to is never set, so nothing is left marked as
        // pending.
        assertFalse("the refused download is deleted", ApkUpdater.getApkFile(app).exists());
        assertNull(SecureRecordStore.Companion.get(app).prefs.getString("upd_to", null));
    }

    @Test
    public void notNowHidesTheOfferUntilTheNextVersion() throws Exception {
        standIn.host("apk", "{\"version\":\"9.9\"}");
        standIn.pair();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        waitFor("banner", () -> texts(root).contains("Update Available"));
        tapHead(root, "Update");
        // The negative button, Cancel, leaves the offer on the banner; the neutral one, Not Now,
        // hides it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("Cancel keeps the offer", texts(root).contains("Update Available"));
        tapHead(root, "Update");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("hidden", () -> !texts(root).contains("Update Available"));
        // A new Home activity also hides the banner, so Not Now is kept beyond the activity it was
        // chosen in.
        View again = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        assertFalse("hidden on the next launch too", texts(again).contains("Update Available"));
        // A newer release: the relay's config is read again on the next connection.
        standIn.host("apk", "{\"version\":\"9.10\"}");
        SyncSession s = ViewerHub.getHub();
        // The hub's socket is cancelled on the worker, which makes the viewer reconnect and read
        // the config with 9.10.
        onWorker(() -> s.socket.cancel());
        waitFor("next version offered", () -> texts(again).contains("Update Available"));
        tapHead(again, "Update");
        assertEquals("Update to 9.10?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void installSessionAndTheInstallersAnswers() throws Exception {
        standIn.pair();
        File apk = ApkUpdater.getApkFile(app);
        // Three bytes are enough here, since the session is only opened and its answers are sent
        // by the test.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        SharedPreferences prefs = SecureRecordStore.Companion.get(app).prefs;
        // upd_ref and upd_to mark the update as pending; "r1" is the ref that the installer's
        // answers carry back.
        prefs.edit().putString("upd_ref", "r1").putString("upd_to", "9.9").commit();
        ApkUpdater.installApk(app, apk, "r1");
        PackageInstaller.SessionInfo info = app.getPackageManager().getPackageInstaller().getMySessions().get(0);
        assertEquals(app.getPackageName(), info.getAppPackageName());
        // The installer answers through the session's PendingIntent, which carries the ref.
        PendingIntent pi = PendingIntent.getBroadcast(app, 9, new Intent(app, UpdateReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertEquals("r1", shadowOf(pi).getSavedIntent().getStringExtra("ref"));
        ShadowLooper.idleMainLooper();
        // Android asks the user: its screen is opened and also offered as a notification.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION, with the confirmation intent as EXTRA_INTENT, is how the
        // installer asks for the user's consent.
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The prompt is also posted as notification 8 on the "texts" channel.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
        assertEquals("texts", n.getChannelId());
        assertEquals("Update Ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Install on Android's screen to finish", ApkUpdater.statusText);
        waitFor("waiting reported", () -> lastStatus() != null && "waiting".equals(lastStatus().getString("state")) && "r1".equals(lastStatus().getString("ref")));
        // Refused: nothing pending stays, and the code is named.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        prefs.edit().putString("upd_ref", "r1").putString("upd_to", "9.9").commit();
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        ShadowLooper.idleMainLooper();
        // STATUS_FAILURE_ABORTED is 3 in PackageInstaller, which gives "(3)" in the text and err
        // "install3".
        assertEquals("Not updated\nAndroid didn't install it (3) \u00b7 Nothing changed", ApkUpdater.statusText);
        assertFalse(prefs.contains("upd_to"));
        assertFalse(apk.exists());
        waitFor("failure reported", () -> "install3".equals(lastStatus().optString("err")));
        // Installed.
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        ShadowLooper.idleMainLooper();
        assertEquals("Updated", ApkUpdater.statusText);
        waitFor("installed reported", () -> "installed".equals(lastStatus().getString("state")));
    }

    @Test
    public void theNewVersionReportsItselfInstalledAtStart() throws Exception {
        standIn.pair();
        Files.write(ApkUpdater.getApkFile(app).toPath(), new byte[]{1});
        // upd_to matches the running version 1.0, so the start-up check finds the update done.
        SecureRecordStore.Companion.get(app).prefs.edit().putString("upd_ref", "r7").putString("upd_to", "1.0").commit();
        // The update replaced the process: a new one starts with the stored pairing.
        standIn.service.destroy();
        StandInRule.freshProcess();
        // initialize clears the cached apk and upd_to before the service exists; the report with
        // ref r7 goes out once the new service connects.
        ViewerHub.initialize(app);
        assertFalse("the cached apk is gone", ApkUpdater.getApkFile(app).exists());
        assertFalse(SecureRecordStore.Companion.get(app).prefs.contains("upd_to"));
        standIn.service = Robolectric.buildService(ViewerService.class).create().startCommand(0, 1);
        waitFor("installed reported", () -> lastStatus() != null && "installed".equals(lastStatus().getString("state")));
        assertEquals("r7", lastStatus().getString("ref"));
        // Only once: a later start finds nothing pending.
        ViewerHub.appContext = null;
        ViewerHub.initialize(app);
        ShadowLooper.idleMainLooper();
        assertEquals(1, standIn.records("upd").size());
    }

    @Test
    public void downloadIsSizeLimitedAndHashChecked() throws Exception {
        MockWebServer web = new MockWebServer();
        web.start();
        File dest = ApkUpdater.getApkFile(app);
        try {
            // Declared too big: nothing is read.
            web.enqueue(new MockResponse().setBody("x").setHeader("Content-Length", 61L * 1024 * 1024));
            assertNull(ApkUpdater.downloadApk(ApkUpdater.instance, web.url("/a.apk").toString(), dest));
            // Size not declared: the stream is cut past 60 MB.
            Buffer big = new Buffer().write(new byte[61 * 1024 * 1024]);
            web.enqueue(new MockResponse().setChunkedBody(big, 1 << 20));
            assertNull(ApkUpdater.downloadApk(ApkUpdater.instance, web.url("/b.apk").toString(), dest));
            // A whole download gives its SHA-256 (lower-case hex), which the offer's hash must match.
            web.enqueue(new MockResponse().setBody("abc"));
            String got = ApkUpdater.downloadApk(ApkUpdater.instance, web.url("/c.apk").toString(), dest);
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", got);
        } finally {
            web.shutdown();
        }
    }
}
