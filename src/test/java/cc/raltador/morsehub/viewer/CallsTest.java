package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.click;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import app.core.CallLauncher;
import app.core.CallNotifier;
import app.core.NoteBanner;
import app.core.PhoneCallUtil;
import app.core.RingtonePlayer;
import app.core.SecureRecordStore;
import app.core.StateTask;
import app.core.ViewerHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

/** The calls of issue 13, done as a user does them against the stand-in host (calls.md §1). */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    @Rule
    public final StandInRule host = new StandInRule();

    static final String ANN = "5558675309";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The posted notification on channel, or null. */
    static Notification note(String channel) {
        for (android.service.notification.StatusBarNotification n : app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getNotification().getChannelId().equals(channel)) return n.getNotification();
        }
        return null;
    }

    static List<String> actions(Notification n) {
        List<String> out = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    /** The activities the app started since the last look, oldest first. */
    static List<Intent> started() {
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) out.add(0, i);
        return out;
    }

    static void key(android.app.Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /** The call actions the host phone got, in order. */
    List<String> acts() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject r : host.records("act")) out.add(r.getJSONObject("inner").getString("act"));
        return out;
    }

    /** The call screens a wait saw start. */
    List<Intent> s0;

    /** Taps (or keys) an action while the MorseHub phone is away, so it shows as pending; then the phone takes it. */
    void pending(Runnable act, View root, String busyLabel) throws Exception {
        host.host("phone", "{\"online\":false}");
        waitFor("phone away", () -> !ViewerHub.getStore().phoneOnline);
        act.run();
        waitFor(busyLabel, () -> texts(root).contains(busyLabel));
        host.host("phone", "{\"online\":true}");
    }

    static List<Intent> callScreens(List<Intent> started) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : started) if (CallActivity.class.getName().equals(i.getComponent().getClassName())) out.add(i);
        return out;
    }

    /** The app's statics live as long as the test JVM; each test starts as a fresh process would. */
    @Before
    public void freshProcess() {
        CallLauncher.resetCallState();
        CallLauncher.screenVisible = false;
        CallNotifier.activeCall = null;
        CallNotifier.activeCallKey = null;
        PhoneCallUtil.stateListener = null;
        PhoneCallUtil.callState = null;
        new StateTask(7).run();
        NoteBanner.notes.clear();
        AnsweringTelecom.answered = 0;
    }

    /** The system's TelecomManager, noting the ringing call it is asked to answer (Robolectric's does nothing). */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        static int answered;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            answered++;
        }
    }

    /** J1 J6 J7 J8 J9 J10 J4: a call on the MorseHub phone rings here, and is sent to voicemail from the call screen. */
    @Test
    public void mirroredCallRingsAndGoesToVoicemail() throws Exception {
        host.pair();
        started();
        host.host("call", "{\"addr\":\"" + ANN + "\",\"name\":\"Ann\",\"state\":\"ringing\"}");
        waitFor("ring notification", () -> note("ring") != null && !(s0 = callScreens(started())).isEmpty());
        Notification n = note("ring");
        assertEquals("Incoming Call · MorseHub", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Voicemail"), actions(n));
        assertNotNull(n.fullScreenIntent);
        assertEquals(45000, n.getTimeoutAfter());
        assertTrue("rings until handled", (n.flags & Notification.FLAG_INSISTENT) != 0);
        // The call screen opened at once.
        Intent call = s0.get(0);
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, call).setup();
        View root = c.get().getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Incoming Call", "Ann", "Answer on MorseHub phone", "Voicemail")));
        // Volume down silences the ring: the notification goes to the quiet channel, the screen is not reopened.
        key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor("silenced", () -> note("ring_quiet") != null);
        assertEquals(ANN, CallLauncher.dismissedKey);
        pending(() -> click(root, "Voicemail"), root, "Sending to Voicemail");
        waitFor("screen closes", () -> c.get().isFinishing());
        waitFor("missed notification", () -> note("missed") != null);
        Notification m = note("missed");
        Intent open = shadowOf(m.contentIntent).getSavedIntent();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANN, open.getStringExtra("key"));
        JSONObject act = host.records("act").get(0).getJSONObject("inner");
        assertEquals("decline", act.getString("act"));
    }

    /** J6 J9 J10 J12: the call screen comes back for 45 s; Call and End keys on another screen; Back; Hang Up. */
    @Test
    public void callKeysEverywhereBackAndHangUp() throws Exception {
        host.pair();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        started();
        host.host("call", "{\"addr\":\"" + ANN + "\",\"name\":\"Ann\",\"state\":\"ringing\"}");
        waitFor("screen opens", () -> !callScreens(started()).isEmpty());
        // Not shown yet (the system kept it back): opened again each second, for 45 s only.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(callScreens(started()).size() >= 2);
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        started();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("no more after 45 s", callScreens(started()).isEmpty());
        // On the main screen: the Call key cannot answer a MorseHub call, the End key sends it to voicemail.
        key(main, KeyEvent.KEYCODE_CALL);
        assertTrue(NoteBanner.notes.contains("Answer on MorseHub phone"));
        key(main, KeyEvent.KEYCODE_ENDCALL);
        waitFor("missed", () -> note("missed") != null);
        assertEquals(List.of("decline"), acts());

        host.host("call", "{\"addr\":\"2125550100\",\"name\":\"Bob\",\"state\":\"ringing\"}");
        waitFor("ringing", () -> note("ring") != null && !(s0 = callScreens(started())).isEmpty());
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, s0.get(0)).setup();
        key(c.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        started();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue("Back keeps it closed", callScreens(started()).isEmpty());
        // The user opens it from the notification; Bob is answered on the MorseHub phone.
        Intent tap = shadowOf(note("ring").contentIntent).getSavedIntent();
        ActivityController<CallActivity> c2 = Robolectric.buildActivity(CallActivity.class, tap).setup();
        View root = c2.get().getWindow().getDecorView();
        host.host("call", "{\"state\":\"active\"}");
        waitFor("on call", () -> texts(root).containsAll(List.of("On Call", "Bob", "Hang Up")));
        // Answered on the MorseHub phone: it rings here no longer.
        waitFor("ring ends", () -> note("ring") == null && note("ring_quiet") == null);
        pending(() -> key(c2.get(), KeyEvent.KEYCODE_ENDCALL), root, "Hanging Up");
        waitFor("screen closes", () -> c2.get().isFinishing());
        assertEquals(List.of("decline", "end"), acts());
        // Opened late, with the call already over: it waits 8 s for one, then goes.
        CallActivity late = Robolectric.buildActivity(CallActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(late.isFinishing());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(late.isFinishing());
    }

    /**
     * J2 J7 J8 J9 J11 J18 J20: a personal call rings here with the app's tone; phone access is
     * granted from the call screen, Answer moves the call, and the Call key answers it when it rings.
     */
    @Test
    @Config(shadows = AnsweringTelecom.class)
    public void personalCallIsAnsweredHere() throws Exception {
        host.pair();
        String bid = SecureRecordStore.Companion.get(app()).getBid();
        host.host("pickup", "{\"setup\":{\"bid\":\"" + bid + "\",\"name\":\"Test\",\"num\":\"2125551234\",\"orig\":\"none\","
                + "\"carrier\":{\"st\":\"supported\",\"id\":\"standin\",\"name\":\"Stand-in Carrier\"}}}");
        waitFor("set up here", () -> "phone".equals(ViewerHub.getStore().fixNeeded));
        started();
        host.host("call", "{\"addr\":\"" + ANN + "\",\"name\":\"Ann\",\"state\":\"ringing\",\"pk\":{\"case\":\"ring\","
                + "\"title\":\"Ann\",\"line\":\"Calling your phone\",\"answer\":true,\"voicemail\":true,\"ring\":true,\"full\":true,\"name\":\"Ann\"}}");
        waitFor("personal notification", () -> note("personal") != null);
        assertEquals(List.of("Answer", "Voicemail"), actions(note("personal")));
        assertNotNull(note("personal").fullScreenIntent);
        Vibrator vib = app().getSystemService(Vibrator.class);
        waitFor("rings", () -> RingtonePlayer.playing && shadowOf(vib).isVibrating() && !(s0 = callScreens(started())).isEmpty());
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, s0.get(0)).setup();
        View root = c.get().getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Personal Call", "Ann", "Calling your phone", "Answer", "Voicemail", "Allow Phone Access")));
        // The fix button asks for the phone permissions; once granted, this phone's calls are followed.
        click(root, "Allow Phone Access");
        c.pause();
        Intent perms = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PickupSetupActivity.class.getName(), perms.getComponent().getClassName());
        PickupSetupActivity setup = Robolectric.buildActivity(PickupSetupActivity.class, perms).setup().get();
        String[] asked = shadowOf(setup).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        setup.onRequestPermissionsResult(7, asked, new int[asked.length]);
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        assertNotNull("the phone's call state is followed", PhoneCallUtil.stateListener);
        // Back on the call screen the banner tells what is in the way now: battery saver, which Fix opens.
        shadowOf(app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        c.resume();
        waitFor("battery banner", () -> texts(root).contains("Battery Saver On"));
        assertFalse(texts(root).contains("Allow Phone Access"));
        click(root, "Battery Saver On");
        assertEquals(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        // The tone stops after 45 s.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        assertFalse(RingtonePlayer.playing);
        assertFalse(shadowOf(vib).isVibrating());
        pending(() -> click(root, "Answer"), root, "Moving the call to this phone");
        waitFor("moved", () -> !"ringing".equals(ViewerHub.getStore().call == null ? null : ViewerHub.getStore().call.state));
        ShadowLooper.idleMainLooper();
        assertTrue(texts(root).containsAll(List.of("Personal Call", "Moving the call to this phone")));
        assertEquals(List.of("pickup"), acts());
        assertFalse(texts(root).contains("Answer"));
        // The carrier rings this phone: the Call key answers it, and the screen goes.
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ANN);
        assertEquals("ringing", PhoneCallUtil.callState);
        // While it rings here, past the watch's 30 s too, the screen stays for the Call key.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        StandInRule.onWorker(() -> { });
        ShadowLooper.idleMainLooper();
        assertTrue(!c.get().isFinishing() && texts(root).contains("Moving the call to this phone"));
        key(c.get(), KeyEvent.KEYCODE_CALL);
        assertEquals(1, AnsweringTelecom.answered);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, ANN);
        waitFor("screen closes", () -> c.get().isFinishing());
        assertFalse(NoteBanner.notes.toString(), NoteBanner.notes.toString().contains("didn't reach"));
    }

    /** ActionReceiver: Answer from the notification (the call never reaches this phone), Mark Read, Voicemail. */
    @Test
    public void notificationActions() throws Exception {
        host.pair();
        host.host("call", "{\"addr\":\"" + ANN + "\",\"state\":\"ringing\",\"pk\":{\"case\":\"ring\",\"title\":\"Ann\","
                + "\"answer\":true,\"voicemail\":true,\"ring\":true,\"full\":false,\"name\":\"Ann\"}}");
        waitFor("personal notification", () -> note("personal_quiet") != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue("not full screen: no screen", callScreens(started()).isEmpty());
        // The user opens the call screen from the notification, then answers from the notification.
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class,
                shadowOf(note("personal_quiet").contentIntent).getSavedIntent()).setup();
        View root = c.get().getWindow().getDecorView();
        note("personal_quiet").actions[0].actionIntent.send();
        waitFor("picked up", () -> acts().equals(List.of("pickup")));
        ShadowLooper.idleMainLooper();
        assertFalse("the ring stops", RingtonePlayer.playing);
        waitFor("moving", () -> texts(root).contains("Moving the call to this phone"));
        // It never rings here: the screen goes and the user is told.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitFor("screen closes", () -> c.get().isFinishing());
        c.pause();
        waitFor("warned", () -> "Call didn't reach this phone · Caller may be in voicemail".equals(ShadowToast.getTextOfLatestToast()));

        host.host("text", "{\"addr\":\"2125550100\",\"body\":\"hi\"}");
        waitFor("text notification", () -> note("texts") != null);
        assertEquals(List.of("Mark Read"), actions(note("texts")));
        note("texts").actions[0].actionIntent.send();
        waitFor("read", () -> StandInRule.thread("2125550100") != null && StandInRule.thread("2125550100").unread == 0);

        host.host("call", "{\"addr\":\"2125550100\",\"state\":\"ringing\"}");
        waitFor("ring", () -> note("ring") != null);
        note("ring").actions[0].actionIntent.send();
        waitFor("declined", () -> acts().equals(List.of("pickup", "decline")));
        waitFor("missed", () -> note("missed") != null);
    }

    /** Opens the menu of the call log row whose title is title, as a tap on it does, and picks item. */
    static void rowMenu(CallsActivity a, String title, String item) {
        android.widget.ListView list = a.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (texts(v).contains(title)) {
                list.performItemClick(v, list.getFirstVisiblePosition() + i, 0);
                ShadowLooper.idleMainLooper();
                if (item != null) click(a.getMenuShown().popupWindow.getContentView(), item);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + texts(list));
    }

    /** J14 J15 J16 J17: the call log, grouped, and Call Back through the MorseHub phone with its tip once. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void callLogAndCallBackThroughHost() throws Exception {
        host.pair();
        ActivityController<CallsActivity> c = Robolectric.buildActivity(CallsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Calls", "MorseHub phone calls", "No calls yet", "Calls on the MorseHub phone show here")));
        long now = System.currentTimeMillis();
        host.host("contacts", "{\"items\":[{\"addr\":\"" + ANN + "\",\"name\":\"Ann\"}]}");
        host.host("calllog", "{\"id\":\"c1\",\"type\":\"incoming\",\"addr\":\"" + ANN + "\",\"dur\":125,\"ts\":" + (now - 4000000) + "}");
        host.host("calllog", "{\"id\":\"c2\",\"type\":\"missed\",\"addr\":\"" + ANN + "\",\"ts\":" + (now - 3000000) + "}");
        host.host("calllog", "{\"id\":\"c3\",\"type\":\"missed\",\"addr\":\"" + ANN + "\",\"ts\":" + (now - 2000000) + "}");
        host.host("calllog", "{\"id\":\"c4\",\"type\":\"outgoing\",\"addr\":\"2125550100\",\"dur\":45,\"ts\":" + (now - 1000000) + "}");
        host.host("calllog", "{\"id\":\"c5\",\"type\":\"incoming\",\"addr\":null,\"ts\":" + now + "}");
        waitFor("rows", () -> c.get().rows.size() == 4);
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(c.get().list);
        assertFalse(shown.contains("No calls yet"));
        // Newest first; title then what the call was; the two missed calls in a row make one row.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i + 1 < shown.size(); i++) lines.add(shown.get(i) + " / " + shown.get(i + 1));
        int a = lines.indexOf("No Caller ID / Incoming"), b = lines.indexOf("212-555-0100 / Outgoing, 45 sec"),
                m = lines.indexOf("Ann / Missed (2)"), d = lines.indexOf("Ann / Incoming, 2 min");
        assertTrue(lines.toString(), a >= 0 && a < b && b < m && m < d);
        // No number: nothing to call back or open.
        rowMenu(c.get(), "No Caller ID", null);
        assertNull("no menu", c.get().getMenuShown());
        // This device places no calls: Call Back goes through the MorseHub phone, with the tip the first time only.
        rowMenu(c.get(), "212-555-0100", "Call Back");
        waitFor("dialled", () -> host.records("dial").size() == 1);
        assertEquals("2125550100", host.records("dial").get(0).getJSONObject("inner").getString("addr"));
        String tip = "Open the MorseHub phone app to place the call (allow this device when asked)";
        waitFor("tip", () -> NoteBanner.notes.contains(tip));
        waitFor("the host's call in the log", () -> c.get().rows.size() == 5);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        rowMenu(c.get(), "Ann", "Call Back");
        waitFor("dialled again", () -> host.records("dial").size() == 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, java.util.Collections.frequency(NoteBanner.notes, tip));
        rowMenu(c.get(), "Ann", "Open Conversation");
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANN, open.getStringExtra("key"));
    }

    /** J15 J16: a phone line here: emergency numbers go to the dialer, the call permission is asked once, Call from MorseHub Phone. */
    @Test
    public void callBackHere() throws Exception {
        host.pair();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        host.host("calllog", "{\"id\":\"c1\",\"type\":\"outgoing\",\"addr\":\"911\",\"dur\":60}");
        host.host("calllog", "{\"id\":\"c2\",\"type\":\"incoming\",\"addr\":\"" + ANN + "\",\"name\":\"Ann\",\"dur\":60}");
        waitFor("log", () -> ViewerHub.getStore().callLog.size() == 2);
        ActivityController<CallsActivity> c = Robolectric.buildActivity(CallsActivity.class).setup();
        CallsActivity a = c.get();
        ShadowLooper.idleMainLooper();
        rowMenu(a, "911", "Call Back");
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getData().toString());
        // The first time, the app asks; Allow asks the system, and a refusal dials instead.
        rowMenu(a, "Ann", "Call Back");
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        click(ask.getWindow().getDecorView(), "Allow");
        assertEquals(List.of("android.permission.CALL_PHONE"), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        a.onRequestPermissionsResult(31, new String[]{"android.permission.CALL_PHONE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        rowMenu(a, "Ann", "Call Back");
        assertTrue("asked once", ShadowDialog.getLatestDialog() == ask && !ask.isShowing());
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions("android.permission.CALL_PHONE");
        rowMenu(a, "Ann", "Call Back");
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ANN, call.getData().toString());
        rowMenu(a, "Ann", "Call from MorseHub Phone");
        waitFor("dialled by the host", () -> host.records("dial").size() == 1);
        assertEquals(ANN, host.records("dial").get(0).getJSONObject("inner").getString("addr"));
    }
}
