/*
 * Robolectric checks of pairing and the Home screen, run the way a phone runs them. StandInRule
 * supplies a relay and a host phone; host(call, body) drives the host phone, whose JSON answers
 * give out pairing codes and feed the account, contacts and texts. Each test walks from screen to
 * screen the way Android would: it takes the intent the previous screen started (popped with
 * next()) and launches it, and it finds views by their visible text or content description rather
 * than by id. Network results are awaited with waitFor on a condition, while posted main-thread
 * work is flushed with idleMainLooper after each click or key. The scan test draws a real ZXing QR
 * code into a camera preview frame.
 */
package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.core.RowHolder;
import app.core.SecureRecordStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import okhttp3.WebSocket;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import standin.RelayStandIn;

/**
 * Issue 10's jobs through the app as a phone runs it: the launcher starts MainActivity under the
 * app's own ViewerApp, against the stand-in relay and host phone that StandInRule sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingHomeTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    RelayStandIn relay;
    /**
     * The Robolectric application; its shadow records every activity and service start, and next()
     * takes those starts off in order.
     */
    Application app;

    @Before
    public void setUp() {
        relay = standIn.relay;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sends a call name and JSON body to the host phone through the rule and returns its JSON
     * reply; host("code","{}") answers with a "code" string.
     */
    JSONObject host(String call, String body) throws Exception {
        return standIn.host(call, body);
    }

    /** Starts an activity as Android does: a screen that finishes in onCreate is not resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> c, Intent intent) {
        // Only create runs first. If the activity has already finished in onCreate, the rest of
        // the lifecycle is skipped, and the final idle runs the main-thread work that creation
        // posted.
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).create();
        if (!ctl.get().isFinishing()) ctl.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return ctl;
    }

    Intent next() {
        // Robolectric removes each intent it returns, so repeated calls walk through the starts in
        // order and give null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    static String target(Intent i) {
        // The short class name takes the '.MainActivity' form for classes inside the app package;
        // a null intent or one with no component gives null.
        return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName();
    }

    static View byText(View v, String text) {
        // Hidden views and their whole subtrees are skipped. The search is depth-first and the
        // first match wins, either on the shown text or on the content description.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // String.valueOf turns a null description into the text 'null', which only matches a
        // search for that literal word.
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = byText(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static <T extends View> T first(View v, Class<T> c) {
        // Depth-first, the root itself included; unlike byText, it ignores visibility.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T hit = first(g.getChildAt(i), c);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static View shown(Activity a, String text) {
        return byText(a.getWindow().getDecorView(), text);
    }

    static void click(Activity a, String text) {
        // Fails when the text isn't shown or when performClick reports no click listener, then
        // flushes the main looper so the click's effects can be asserted.
        View v = shown(a, text);
        assertNotNull("no view \"" + text + "\"", v);
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    static void typeAndPair(PairActivity pair, String code) {
        // Takes the first EditText found, so the code field must come before any other editable
        // field on the pairing screen.
        EditText field = first(pair.getWindow().getDecorView(), EditText.class);
        field.setText(code);
        click(pair, "Pair");
    }

    /** The launcher's start: unpaired, Home hands over to the pairing screen. */
    PairActivity pairingScreen() {
        // The package manager's launch intent is the launcher path. An unpaired Home finishes in
        // onCreate, and the intent it starts goes to PairActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> home = launch(MainActivity.class, launcher);
        assertTrue("unpaired Home closes", home.get().isFinishing());
        Intent toPair = next();
        assertEquals(".PairActivity", target(toPair));
        return launch(PairActivity.class, toPair).get();
    }

    /** A good code typed on the pairing screen; returns the intent of the Home it opens. */
    Intent pair() throws Exception {
        PairActivity pair = pairingScreen();
        // A fresh code from the host is typed in and Pair pressed. Pairing finishes over the
        // network, so waitFor polls until PairActivity closes.
        typeAndPair(pair, host("code", "{}").getString("code"));
        waitFor("paired", pair::isFinishing);
        Intent home = next();
        assertEquals(".MainActivity", target(home));
        return home;
    }

    ActivityController<MainActivity> pairedHome() throws Exception {
        return launch(MainActivity.class, pair());
    }

    static ListView list(Activity a) {
        return first(a.getWindow().getDecorView(), ListView.class);
    }

    /** The thread rows the list shows (heads above them are left out). */
    static List<View> rows(MainActivity home) {
        // Only laid-out children whose tag is a RowHolder count as thread rows.
        ListView list = list(home);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof RowHolder) out.add(row);
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Collects the non-empty texts of visible TextViews, depth-first; a hidden subtree adds
        // nothing.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    // ---- tests ----

    @Test
    public void firstStartPairsAndHomeAsksOnce() throws Exception {
        PairActivity pair = pairingScreen();
        // A first start carries no 'why' extra, unlike the return after removal tested below,
        // which shows a reason.
        assertNull("a first start gives no reason", pair.getIntent().getStringExtra("why"));
        click(pair, "Pair");
        assertNotNull("empty code", shown(pair, "Not a pairing code · Check it and try again"));
        String good = host("code", "{}").getString("code");
        // One character of the secret mistyped: the relay cannot open the bind.
        String wrong = good.substring(0, 20) + (good.charAt(20) == '7' ? '8' : '7') + good.substring(21);
        typeAndPair(pair, wrong);
        waitFor("wrong code refused", () -> shown(pair, "Code didn't match · Get a new code on MorseHub phone") != null);
        assertFalse(pair.isFinishing());
        typeAndPair(pair, good);
        waitFor("paired", pair::isFinishing);
        // Only the good code created a device on the relay.
        assertEquals(1, relay.devices.size());
        Intent homeIntent = next();
        assertEquals(".MainActivity", target(homeIntent));
        // The Home opened right after pairing carries justPaired set to true.
        assertTrue(homeIntent.getBooleanExtra("justPaired", false));

        ActivityController<MainActivity> home = launch(MainActivity.class, homeIntent);
        ShadowActivity.PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
        // Home asks for the notification permission first. The battery-optimization screen is held
        // back until an answer comes, even when that answer is a denial.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertNull("the battery prompt waits for the answer", next());
        home.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent battery = next();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        // Back from the system screens: neither is asked again.
        home.pause().resume();
        ShadowLooper.idleMainLooper();
        // assertSame shows that resuming made no new permission request.
        assertSame(asked, shadowOf(home.get()).getLastRequestedPermission());
        assertNull(next());
        // Notifications allowed later, then Home recreated (an appearance change): no battery prompt again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // recreate rebuilds Home as an appearance change would; with notifications granted and the
        // battery screen already shown, nothing new is started.
        home.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(next());
    }

    @Test
    public void scannedQrFramePairs() throws Exception {
        // One back-facing camera is registered and the camera permission granted, so ScanActivity
        // can open the camera without a prompt.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PairActivity pair = pairingScreen();
        click(pair, "Scan Code");
        // Scan Code starts ScanActivity for a result, so its intent comes from the result starts,
        // not from next().
        Intent scanIntent = shadowOf(pair).getNextStartedActivityForResult().intent;
        assertEquals(".ScanActivity", target(scanIntent));
        ScanActivity scan = launch(ScanActivity.class, scanIntent).get();
        SurfaceView preview = first(scan.getWindow().getDecorView(), SurfaceView.class);
        // The system hands the preview's surface over.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder's callbacks are fired by hand, and cam is checked right after, so the
        // camera is open by the time the surface exists.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Camera cam = scan.cam;
        assertNotNull("camera open", cam);
        // Frames are built at the camera's own preview size, so the buffer length matches what the
        // preview callback delivers.
        Camera.Size size = cam.getParameters().getPreviewSize();

        // A QR code that is not a pairing code only changes the hint.
        shadowOf(cam).invokePreviewCallback(frame("https://example.com/", size.width, size.height));
        waitFor("not ours", () -> shown(scan, "Not a MorseHub code · Use Add Computer on MorseHub phone") != null);
        assertFalse(scan.isFinishing());
        String code = host("code", "{}").getString("code");
        shadowOf(cam).invokePreviewCallback(frame(code, size.width, size.height));
        waitFor("code read", scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        // The decoded text comes back unchanged under EXTRA_CODE with RESULT_OK.
        assertEquals(code, result.getStringExtra(ScanActivity.EXTRA_CODE));

        // The result is handed back to PairActivity as if ScanActivity had returned, and pairing
        // then goes on just as it does with a typed code.
        shadowOf(pair).receiveResult(scanIntent, Activity.RESULT_OK, result);
        waitFor("paired", pair::isFinishing);
        assertEquals(".MainActivity", target(next()));
        assertEquals(1, relay.devices.size());
    }

    @Test
    public void homeListsThreadsEmptyPausedAndBanner() throws Exception {
        // A code is issued first and the account is paused for the trial, so Home opens straight
        // into the paused overlay.
        host("code", "{}");
        host("account", "{\"paused\":\"trial\"}");
        Intent homeIntent = pair();
        ActivityController<MainActivity> ctl;
        // The stand-in answers nothing while its lock is held: Home as it is before the first load.
        synchronized (relay) {
            ctl = launch(MainActivity.class, homeIntent);
            assertNotNull("before the first load", shown(ctl.get(), "Getting Texts"));
        }
        MainActivity home = ctl.get();
        waitFor("paused overlay", () -> shown(home, "Free Trial Ended") != null);
        assertNotNull(shown(home, "Choose a plan in MorseHub on your phone"));
        // While the overlay shows, the thread list is gone.
        assertEquals(View.GONE, list(home).getVisibility());
        // "Retries every 10 minutes": the RECONNECT alarm is set for then.
        long retry = 0;
        // Looks through every scheduled alarm for the service's RECONNECT PendingIntent and keeps
        // its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ViewerService.ACTION_RECONNECT.equals(shadowOf(a.operation).getSavedIntent().getAction())) retry = a.triggerAtTime;
        }
        // 600000 ms is ten minutes from the current elapsed time, with one second of slack for the
        // time the test took.
        assertEquals(600000L, retry - SystemClock.elapsedRealtime(), 1000);
        // The plan is chosen on the phone; Try Again connects at once.
        long endsAt = System.currentTimeMillis() + 3 * 86400000L - 60000L;
        host("account", "{\"plan\":{\"kind\":\"trial\",\"endsAt\":" + endsAt + "}}");
        click(home, "Try Again");
        waitFor("synced, no texts", () -> shown(home, "No Texts Yet") != null);
        assertNull(shown(home, "Free Trial Ended"));
        assertNotNull(shown(home, "Free trial: 3 days left"));

        long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L;
        // One contact and three texts. Ann's number comes in +1 form, and the outgoing text to the
        // other number is dated three days back.
        host("contacts", "{\"items\":[{\"addr\":\"+1 555 867 5309\",\"name\":\"Ann Lee\"}]}");
        host("text", "{\"addr\":\"2125550100\",\"body\":\"see you\",\"dir\":\"out\",\"ts\":" + threeDaysAgo + "}");
        host("text", "{\"addr\":\"+1 555 867 5309\",\"body\":\"first\"}");
        host("text", "{\"addr\":\"+1 555 867 5309\",\"body\":\"are you  there?\"}");
        // Both threads show once the texts have reached Home through the relay.
        waitFor("two rows", () -> rows(home).size() == 2);
        assertNull(shown(home, "No Texts Yet"));
        List<String> ann = texts(rows(home).get(0));
        List<String> other = texts(rows(home).get(1));
        assertTrue(ann.contains("Ann Lee"));
        // '2' is the unread badge for the two incoming texts, and the body's double space is
        // collapsed in the preview.
        assertTrue(ann.contains("2"));
        assertTrue(ann.contains("are you there?"));
        // A text from today shows a clock time such as 3:07 PM, while the three-day-old one shows
        // its weekday.
        assertTrue("today's time", ann.stream().anyMatch(t -> t.matches("\\d{1,2}:\\d{2} [AP]M")));
        assertTrue(other.contains("You: see you"));
        assertTrue(other.contains(new SimpleDateFormat("EEE", Locale.US).format(new Date(threeDaysAgo))));
        // A thread with only an outgoing text has nothing unread, so it shows no '0' badge.
        assertFalse("no badge when read", other.contains("0"));

        // Alerts turned off in Android: a banner whose action opens the app's alert settings.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Pausing and resuming Home is what brings up the alerts banner after notifications were
        // turned off.
        ctl.pause().resume();
        waitFor("alerts banner", () -> shown(home, "Alerts Off") != null);
        ListView list = list(home);
        View banner = shown(home, "Alerts Off");
        while (banner.getParent() != list) banner = (View) banner.getParent();
        assertNotNull(byText(banner, "Turn On"));
        int at = list.getPositionForView(banner);
        list.performItemClick(banner, at, list.getItemIdAtPosition(at));
        Intent settings = next();
        // Turn On opens the app's notification settings, naming the package in the extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void menuKeysAndThreadTap() throws Exception {
        host("code", "{}");
        host("contacts", "{\"items\":[{\"addr\":\"5558675309\",\"name\":\"Ann\"}]}");
        host("text", "{\"addr\":\"5558675309\",\"body\":\"hello\"}");
        ActivityController<MainActivity> ctl = pairedHome();
        MainActivity home = ctl.get();
        // Discards the first activity start after pairing, so later next() calls see only the
        // starts this test triggers.
        next();
        // Waits for the one row with an unread badge of 1.
        waitFor("row", () -> rows(home).size() == 1 && texts(rows(home).get(0)).contains("1"));

        click(home, "More");
        // The More button opens a popup with these four items, in this order.
        assertEquals(Arrays.asList("New Text", "Mark All Read", "Calls", "Settings"), menu(home));
        clickMenu(home, "New Text");
        assertEquals(".ComposeActivity", target(next()));
        // Choosing an item closes the popup, so getMenuShown is null again.
        assertNull("the menu closes", home.getMenuShown());
        // The Menu key and the left soft key open the same popup.
        key(home, KeyEvent.KEYCODE_MENU);
        clickMenu(home, "Calls");
        assertEquals(".CallsActivity", target(next()));
        key(home, KeyEvent.KEYCODE_SOFT_LEFT);
        clickMenu(home, "Settings");
        assertEquals(".SettingsActivity", target(next()));
        key(home, KeyEvent.KEYCODE_MENU);
        clickMenu(home, "Mark All Read");
        // After Mark All Read, the row's '1' badge goes away.
        waitFor("read", () -> !texts(rows(home).get(0)).contains("1"));

        ListView list = list(home);
        list.requestFocus();
        // A digit key pressed while the list has focus opens a new text, with that digit already
        // in its first field.
        key(home, KeyEvent.KEYCODE_5);
        Intent compose = next();
        assertEquals(".ComposeActivity", target(compose));
        ComposeActivity newText = launch(ComposeActivity.class, compose).get();
        assertEquals("5", first(newText.getWindow().getDecorView(), EditText.class).getText().toString());
        View row = rows(home).get(0);
        int at = list.getPositionForView(row);
        // Tapping the row opens ThreadActivity under the normalized number 5558675309.
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        Intent thread = next();
        assertEquals(".ThreadActivity", target(thread));
        assertEquals("5558675309", thread.getStringExtra("key"));
        ThreadActivity opened = launch(ThreadActivity.class, thread).get();
        assertNotNull("the thread shows its text", shown(opened, "hello"));
    }

    static List<String> menu(MainActivity home) {
        // Reads the open popup's texts; fails when no menu is shown.
        assertNotNull("menu open", home.getMenuShown());
        return texts(home.getMenuShown().popupWindow.getContentView());
    }

    static void clickMenu(MainActivity home, String item) {
        assertNotNull("menu open", home.getMenuShown());
        View v = byText(home.getMenuShown().popupWindow.getContentView(), item);
        assertNotNull(item, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void key(Activity a, int code) {
        // A full press, down then up, goes through the activity's key dispatch before posted work
        // is flushed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hostRemovingThisPhoneReturnsToPairing() throws Exception {
        ActivityController<MainActivity> ctl = pairedHome();
        MainActivity home = ctl.get();
        next();
        // Home must be connected before the relay drops it.
        waitFor("connected", () -> shown(home, "Connected") != null);
        // The MorseHub phone removes this viewer: the relay drops its token and tells the open socket.
        synchronized (relay) {
            for (RelayStandIn.Device d : relay.devices.values()) {
                // Under the relay's lock, each device is marked revoked and each of its open
                // sockets gets a 'removed' error and then a close with code 4000. Looping over a
                // copy keeps the loop intact if closing removes a socket from the list.
                d.revoked = true;
                for (WebSocket s : new ArrayList<>(d.sockets)) {
                    s.send("{\"t\":\"err\",\"code\":\"removed\"}");
                    s.close(4000, "removed");
                }
            }
        }
        // Home finishes and sends the user to PairActivity with a reason for the removal.
        waitFor("back to pairing", home::isFinishing);
        Intent toPair = next();
        assertEquals(".PairActivity", target(toPair));
        PairActivity pair = launch(PairActivity.class, toPair).get();
        assertNotNull(shown(pair, "This phone was removed"));
        // The pairing is cleared from SecureRecordStore, while the relay address stays.
        assertFalse(SecureRecordStore.Companion.get(app).isPaired());
        assertEquals("the relay is kept for the next pairing", relay.url(), SecureRecordStore.Companion.get(app).getRelay());
    }

    @Test
    public void serviceStartsOncePairedAndShowsState() throws Exception {
        PairActivity pair = pairingScreen();
        // Before pairing, no service has been started.
        assertNull("no service before pairing", shadowOf(app).getNextStartedService());
        typeAndPair(pair, host("code", "{}").getString("code"));
        waitFor("paired", pair::isFinishing);
        launch(MainActivity.class, next());
        // Opening Home after pairing starts ViewerService; Robolectric only records the start, so
        // the test brings up the service itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(".ViewerService", target(start));
        // The system brings the service up.
        standIn.service = Robolectric.buildService(ViewerService.class, start).create();
        // Create alone already puts up the foreground notification, reading Connecting.
        assertEquals("Connecting", text(shadowOf(standIn.service.get()).getLastForegroundNotification()));
        // startCommand begins the connection, and notification 1 moves on to Connected.
        standIn.service.startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("connected", () -> "Connected".equals(text(shadowOf(nm).getNotification(1))));
        // When the host phone reports offline, that same notification changes.
        host("phone", "{\"online\":false}");
        waitFor("phone offline", () -> "MorseHub Phone Offline".equals(text(shadowOf(nm).getNotification(1))));
    }

    static String text(Notification n) {
        // Reads the notification's main text; a null notification gives null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** An NV21 preview frame of the given size showing a QR code of text. */
    static byte[] frame(String text, int w, int h) throws Exception {
        // The QR side is four fifths of the shorter edge and is centred in the frame.
        int side = Math.min(w, h) * 4 / 5;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane followed by a chroma plane half that size, so the
        // buffer is w*h*3/2 bytes, and only the first w*h bytes are drawn on.
        byte[] data = new byte[w * h * 3 / 2];
        // Filling every byte with 0xC8 gives a light luma background.
        java.util.Arrays.fill(data, (byte) 0xC8);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark modules are written as luma 0x10, at row y0+y and column x0+x of the luma
                // plane.
                if (m.get(x, y)) data[(y0 + y) * w + x0 + x] = 0x10;
            }
        }
        return data;
    }
}
