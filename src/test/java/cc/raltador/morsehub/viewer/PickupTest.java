package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import app.core.NoteBanner;
import app.core.PhoneCallUtil;
import app.core.RingtonePlayer;
import app.core.SecureRecordStore;
import app.core.ViewerHub;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Pick Up Calls, its setup and its schedule (issue 14, pickup.md §1), done as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class PickupTest {
    @Rule
    public final StandInRule host = new StandInRule();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String bid() {
        return SecureRecordStore.Companion.get(app()).getBid();
    }

    /** A setup on the MorseHub phone that names this viewer (or another bid) as the phone that picks up. */
    JSONObject setUpOn(String bid, String carrier) throws Exception {
        return host.host("pickup", "{\"setup\":{\"bid\":\"" + bid + "\",\"name\":\"Kitchen\",\"num\":\"2125550100\",\"orig\":\"none\","
                + "\"carrier\":{\"st\":\"" + carrier + "\",\"id\":\"c\",\"name\":\"Acme\"}}}");
    }

    /** The activity the last one asked for, started as the system would start it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static void tap(Activity a, String text) {
        StandInRule.click(a.getWindow().getDecorView(), text);
    }

    static List<String> shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String lastNote() {
        return NoteBanner.notes.isEmpty() ? null : (String) NoteBanner.notes.get(NoteBanner.notes.size() - 1);
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog not showing", d.isShowing());
        return d;
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The switch of the row titled title. */
    static Switch toggle(Activity a, String title) {
        Switch[] out = new Switch[1];
        walk(a.getWindow().getDecorView(), v -> {
            if (out[0] == null && v instanceof Switch && v.getParent() instanceof android.view.ViewGroup
                    && StandInRule.find((View) v.getParent(), title) != null) out[0] = (Switch) v;
        });
        assertNotNull("no switch in " + title, out[0]);
        return out[0];
    }

    static void walk(View v, java.util.function.Consumer<View> f) {
        f.accept(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), f);
        }
    }

    /** Pick Up Calls screen: reached from Settings, set up by the phone, switched by hand and by schedule, renamed, removed. */
    @Test
    public void pickUpCallsScreen() throws Exception {
        host.pair();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "Pick Up Calls");
        PickupActivity pa = next(settings, PickupActivity.class);
        // Not set up: only the Set Up button, which opens the setup screen.
        assertTrue(shown(pa).toString(), shown(pa).contains("Set Up"));
        assertFalse(shown(pa).contains("Remove"));
        tap(pa, "Set Up");
        next(pa, PickupSetupActivity.class).finish();

        setUpOn(bid(), "supported");
        waitFor("set up", () -> shown(pa).contains("Remove"));
        List<String> t = shown(pa);
        // The set-up section, line by line: the switches, the phone access fix (no permission yet),
        // the ringtone and name, where calls go, Set Up again, Remove and the help.
        String tone = RingtonePlayer.ringtoneName(pa);
        assertEquals(List.of("Pick Up Calls", "Pick Up Calls", "Off", "", "Schedule", "Turns on and off by itself", "", "Edit Schedule", "\u203A",
                "Allow Phone Access", "Pick Up Calls needs it", "Allow", "\u203A", "Ringtone", tone, "\u203A", "Name", "Kitchen", "\u203A",
                "Calls go to Kitchen (ending 0100)", "Set Up", "Remove",
                "Answer on this phone moves the call there\nVoicemail lets it ring out\nDeclining on your personal phone sends it to this phone\nNo answer goes to this phone's voicemail"), t);

        // The Pick Up Calls switch asks the phone ("hand"), which turns it on.
        tap(pa, "Off");
        waitFor("on by hand", () -> toggle(pa, "Pick Up Calls").isChecked());
        assertEquals("hand", host.relay.pickup.getString("by"));
        assertTrue(shown(pa).contains("On"));
        assertTrue(shown(pa).contains("Changed on MorseHub phone"));
        // The Schedule switch ("sched_on").
        tap(pa, "Schedule");
        waitFor("schedule on", () -> toggle(pa, "Schedule").isChecked());
        assertTrue(host.relay.pickup.getJSONObject("sched").getBoolean("on"));
        assertTrue(shown(pa).toString(), shown(pa).contains("On by schedule"));

        tap(pa, "Edit Schedule");
        next(pa, ScheduleActivity.class).finish();
        // The phone access fix opens the setup screen in its permissions-only mode.
        tap(pa, "Allow Phone Access");
        Intent perms = shadowOf(pa).getNextStartedActivity();
        assertEquals(PickupSetupActivity.class.getName(), perms.getComponent().getClassName());
        assertTrue(perms.getBooleanExtra("perms", false));

        // Ringtone: the system picker, and the pick is kept and shown.
        tap(pa, "Ringtone");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(pa).getNextStartedActivityForResult();
        assertEquals("android.intent.action.RINGTONE_PICKER", pick.intent.getAction());
        android.net.Uri uri = android.net.Uri.parse("content://media/internal/audio/media/7");
        shadowOf(pa).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("android.intent.extra.ringtone.PICKED_URI", uri));
        assertEquals(uri, RingtonePlayer.ringtoneUri(pa));
        t = shown(pa);
        assertEquals(RingtonePlayer.ringtoneName(pa), t.get(t.indexOf("Ringtone") + 1));

        // Rename: a dialog with the name, Save sends it ("rename").
        tap(pa, "Name");
        AlertDialog d = dialog();
        android.widget.EditText field = (android.widget.EditText) StandInRule.find(d.getWindow().getDecorView(), "Kitchen");
        field.setText("Hall");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("renamed", () -> shown(pa).contains("Calls go to Hall (ending 0100)"));
        // Set Up again keeps this phone's name.
        tap(pa, "Set Up");
        PickupSetupActivity again = next(pa, PickupSetupActivity.class);
        assertTrue(shown(again).contains("Hall"));
        again.finish();

        // Remove asks first, then the phone forgets the setup ("forget") and the screen is back to Set Up.
        tap(pa, "Remove");
        d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Stop picking up calls on this phone?\nVoicemail goes back to how it was"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("removed", () -> !shown(pa).contains("Remove"));
        assertTrue(host.relay.pickup.isNull("setup"));
        assertTrue(shown(pa).contains("Set Up"));
    }

    static final String[] PHONE = {"android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG", "android.permission.ANSWER_PHONE_CALLS"};

    /** This phone's own call state, as the carrier sets it when a call rings here. */
    static void callState(int state) {
        shadowOf(app().getSystemService(android.telephony.TelephonyManager.class)).setCallState(state, "2125550100");
    }

    static String checkToken() throws Exception {
        return StandInRule.fromWorker(() -> {
            app.core.Snapshot s = ViewerHub.getHub().pickupState;
            return s == null || s.verify == null ? null : s.verify.token;
        });
    }

    /**
     * Set Up: number from the SIM, a bad number, permissions asked first, then "setup", the phone's
     * check call ringing here ("seen"): one that ran out, Get New Code, one in time.
     */
    @Test
    public void setUp() throws Exception {
        host.pair();
        PhoneCallUtil.stateListener = null;
        shadowOf(app()).grantPermissions("android.permission.READ_PHONE_NUMBERS");
        shadowOf(app().getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("+1 (212) 555-0100");
        PickupActivity pa = Robolectric.buildActivity(PickupActivity.class).setup().get();
        tap(pa, "Set Up");
        PickupSetupActivity ps = next(pa, PickupSetupActivity.class);
        List<String> t = shown(ps);
        assertEquals(t.toString(), "MorseHub phone will call this phone to check the number\nDon't answer it", t.get(1));
        // Prefilled: this phone's number in ten digits, the name from the model.
        assertTrue(t.toString(), t.containsAll(List.of("This Phone's Number", "2125550100", "Name", android.os.Build.MODEL, "Check This Number")));
        // The Call key does nothing here.
        assertTrue(ps.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_CALL)));

        android.widget.EditText number = (android.widget.EditText) StandInRule.find(ps.getWindow().getDecorView(), "2125550100");
        number.setText("911");
        tap(ps, "Check This Number");
        assertTrue(shown(ps).contains("Use a 10-digit US or Canada number, not this phone's"));
        assertEquals(null, shadowOf(ps).getLastRequestedPermission());

        number.setText("(646) 555-0199");
        android.widget.EditText name = (android.widget.EditText) StandInRule.find(ps.getWindow().getDecorView(), android.os.Build.MODEL);
        name.setText("Desk Phone");
        tap(ps, "Check This Number");
        // Permissions first: refused, the screen says what to allow and sends nothing.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(ps).getLastRequestedPermission();
        assertEquals(List.of(PHONE), List.of(ask.requestedPermissions));
        ps.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {-1, -1, -1});
        assertTrue(shown(ps).contains(PickupSetupActivity.PERMS));
        assertEquals(null, host.relay.pickup);
        // Granted: the setup goes to the phone, which takes this phone's number and name.
        shadowOf(app()).grantPermissions(PHONE);
        tap(ps, "Check This Number");
        waitFor("set up", () -> shown(ps).contains("Changed on MorseHub phone"));
        JSONObject setup = host.relay.pickup.getJSONObject("setup");
        assertEquals("6465550199", setup.getString("num"));
        assertEquals("Desk Phone", setup.getString("name"));
        assertEquals(bid(), setup.getString("bid"));
        // The phone calls this number to check it; this check runs out before the call rings here.
        waitFor("checking", () -> checkToken() != null);
        String tok = checkToken();
        host.host("pickup", "{\"verify\":" + host.relay.pickup.getJSONObject("verify").put("until", 1L) + "}");
        callState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        waitFor("ran out", () -> shown(ps).contains("Get New Code"));
        assertTrue(shown(ps).contains("That check ran out \u00b7 Start it again"));
        callState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        // Get New Code: a new check of the same number, whose call rings in time.
        tap(ps, "Get New Code");
        // It rings after the phone's answer: a ring while the request is on its way is not reported.
        waitFor("new check", () -> checkToken() != null && !checkToken().equals(tok) && !ViewerHub.getStore().pickup.changing);
        callState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        waitFor("verified", () -> !host.relay.pickup.has("verify") && checkToken() == null);
        callState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        waitFor("shown", () -> !shown(ps).contains("Get New Code") && shown(ps).contains("Changed on MorseHub phone"));
        assertEquals("6465550199", host.relay.pickup.getJSONObject("setup").getString("num"));
        ps.finish();
        waitFor("set-up screen", () -> shown(pa).contains("Calls go to Desk Phone (ending 0199)"));
        // Now set up with all permissions, the phone access row is gone.
        assertFalse(shown(pa).contains("Allow Phone Access"));
    }

    /**
     * The forward notice: the schedule turns calls to this phone on, the screen and one "pkfwd"
     * notification say so; OK drops both; Cancel (the notification's, then the screen's) turns Pick Up Calls off.
     */
    @Test
    public void forwardNotice() throws Exception {
        host.pair();
        setUpOn(bid(), "supported");
        PickupActivity pa = Robolectric.buildActivity(PickupActivity.class).setup().get();
        waitFor("set up", () -> shown(pa).contains("Remove"));
        String notice = "Pick Up Calls turned on by the schedule \u00b7 Personal calls ring here";
        assertFalse(shown(pa).contains(notice));
        android.app.NotificationManager nm = app().getSystemService(android.app.NotificationManager.class);
        host.host("pickup", "{\"sched\":" + host.relay.pickup.getJSONObject("sched").put("on", true) + ",\"fwd\":\"on\",\"by\":\"sched\",\"want\":true}");
        waitFor("notice", () -> shown(pa).contains(notice));
        android.app.Notification n = shadowOf(nm).getNotification(app.core.CallNotifier.notificationId("pkfwd"));
        assertEquals(notice, n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // OK: the notice goes, Pick Up Calls stays on; a later revision of the same state says nothing again.
        tap(pa, "OK");
        waitFor("dropped", () -> !shown(pa).contains(notice));
        assertEquals(null, shadowOf(nm).getNotification(app.core.CallNotifier.notificationId("pkfwd")));
        long rev = host.host("pickup", "{}").getLong("rev");
        waitFor("next revision", () -> StandInRule.fromWorker(() -> ViewerHub.getHub().pickupState.rev) == rev);
        ShadowLooper.idleMainLooper();
        assertFalse(shown(pa).contains(notice));
        assertTrue(host.relay.pickup.getBoolean("want"));
        // Cancel on the notification: Pick Up Calls off by hand, and the notification goes.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        waitFor("off", () -> "off".equals(host.relay.pickup.getString("fwd")) && !toggle(pa, "Pick Up Calls").isChecked());
        assertEquals(null, shadowOf(nm).getNotification(app.core.CallNotifier.notificationId("pkfwd")));
        // Turned on by the schedule again: the notice again; the screen's Cancel turns it off.
        host.host("pickup", "{\"fwd\":\"on\",\"by\":\"sched\",\"want\":true}");
        waitFor("notice again", () -> shown(pa).contains(notice));
        tap(pa, "Cancel");
        waitFor("off again", () -> "hand".equals(host.relay.pickup.getString("by")) && !shown(pa).contains(notice));
        assertEquals(null, shadowOf(nm).getNotification(app.core.CallNotifier.notificationId("pkfwd")));
        assertFalse(host.relay.pickup.getBoolean("want"));
    }

    static void keys(Activity a, int... codes) {
        for (int c : codes) {
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, c));
            a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, c));
        }
        ShadowLooper.idleMainLooper();
    }

    static View tagged(Activity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view tagged " + tag, v);
        return v;
    }

    /** Edit Schedule: a day's plan, a new plan with two times by keypad and picker, the rules, Save with base. */
    @Test
    public void editSchedule() throws Exception {
        host.pair();
        setUpOn(bid(), "supported");
        PickupActivity pa = Robolectric.buildActivity(PickupActivity.class).setup().get();
        waitFor("set up", () -> shown(pa).contains("Edit Schedule"));
        tap(pa, "Edit Schedule");
        ScheduleActivity sa = next(pa, ScheduleActivity.class);
        List<String> t = shown(sa);
        assertEquals(t.toString(), List.of("Edit Schedule", "Days", "Monday", "Weekdays", "\u203A", "Tuesday", "Weekdays", "\u203A",
                "Wednesday", "Weekdays", "\u203A", "Thursday", "Weekdays", "\u203A", "Friday", "Weekdays", "\u203A",
                "Saturday", "Off All Day", "\u203A", "Sunday", "Off All Day", "\u203A", "Schedules", "Weekdays", "8:00 AM to 5:00 PM", "\u203A",
                "New Schedule", "Save", "Cancel"), t.subList(t.indexOf("Edit Schedule"), t.size()));

        // A new plan: it must have a name, its times are typed on the keypad or picked.
        tap(sa, "New Schedule");
        assertTrue(shown(sa).containsAll(List.of("New Schedule", "Name", "Start", "9:00 AM", "End", "5:00 PM", "Up to 4 times a day", "Add Time")));
        tap(sa, "Save");
        assertTrue(shown(sa).contains("Name this schedule"));
        ((android.widget.EditText) tagged(sa, "name")).setText("Weekdays ");
        tap(sa, "Save");
        assertTrue(shown(sa).contains("Another schedule has this name"));
        ((android.widget.EditText) tagged(sa, "name")).setText("Evenings");
        // Keypad: 6 then 30 on the start field, with the afternoon kept by the star key: 6:30 PM.
        tagged(sa, "from0").requestFocus();
        keys(sa, android.view.KeyEvent.KEYCODE_6, android.view.KeyEvent.KEYCODE_3, android.view.KeyEvent.KEYCODE_0, android.view.KeyEvent.KEYCODE_STAR);
        tagged(sa, "to0").requestFocus();
        assertEquals("6:30 PM", ((android.widget.TextView) tagged(sa, "from0")).getText().toString());
        tap(sa, "Save");
        assertTrue(shown(sa).contains("End must be after start"));
        // The end by the picker: 9:00 PM.
        tagged(sa, "to0").performClick();
        AlertDialog d = dialog();
        View root = d.getWindow().getDecorView();
        for (int i = 0; i < 4; i++) clickDesc(root, "Hour Up");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9:00 PM", ((android.widget.TextView) tagged(sa, "to0")).getText().toString());
        // A second time that overlaps the first, then removed again.
        tap(sa, "Add Time");
        assertTrue(shown(sa).contains("Remove Time"));
        tagged(sa, "from1").requestFocus();
        keys(sa, android.view.KeyEvent.KEYCODE_2, android.view.KeyEvent.KEYCODE_0, android.view.KeyEvent.KEYCODE_0, android.view.KeyEvent.KEYCODE_0);
        tap(sa, "Save");
        assertTrue(shown(sa).contains("Times overlap"));
        clickAll(sa, "Remove Time", 1);
        assertFalse(shown(sa).contains("Remove Time"));
        // Back to the days; Saturday gets the new plan.
        sa.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(sa).toString(), shown(sa).containsAll(List.of("Evenings", "6:30 PM to 9:00 PM")));
        tap(sa, "Saturday");
        d = dialog();
        assertEquals(List.of("Weekdays", "Evenings", "Off All Day"), texts(d.getWindow().getDecorView()).subList(1, 4));
        d.getWindow().getDecorView().findViewWithTag("choice1").performClick();
        ShadowLooper.idleMainLooper();
        t = shown(sa);
        assertEquals("Evenings", t.get(t.indexOf("Saturday") + 1));

        // Leaving with changes asks first.
        sa.onBackPressed();
        ShadowLooper.idleMainLooper();
        d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Discard Changes?"));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sa.isFinishing());

        // Save: the phone gets the plans and days with the revision they were edited from, and the screen closes when it confirms.
        long rev = host.relay.pickup.getLong("rev");
        tap(sa, "Save");
        waitFor("saved", sa::isFinishing);
        JSONObject sched = host.relay.pickup.getJSONObject("sched");
        assertEquals(rev + 1, host.relay.pickup.getLong("rev"));
        assertEquals("Evenings", sched.getJSONArray("plans").getJSONObject(1).getString("name"));
        assertEquals("[[1110,1260]]", sched.getJSONArray("plans").getJSONObject(1).getJSONArray("win").toString());
        assertEquals("b", sched.getJSONArray("days").getString(5));

        // Saved again, the phone not answering: the last answer is not taken for this one; the screen waits, then says so and stays.
        host.host("phone", "{\"answers\":false}");
        tap(pa, "Edit Schedule");
        ScheduleActivity again = next(pa, ScheduleActivity.class);
        tap(again, "Save");
        waitFor("no answer", () -> shown(again).contains("MorseHub phone didn't answer \u00b7 Nothing changed"));
        assertFalse(again.isFinishing());
    }

    static void clickDesc(View root, String desc) {
        View[] out = new View[1];
        walk(root, v -> {
            if (out[0] == null && desc.contentEquals(String.valueOf(v.getContentDescription()))) out[0] = v;
        });
        assertNotNull("nothing described " + desc, out[0]);
        out[0].performClick();
    }

    /** Taps the n-th (from 0) shown view with text. */
    static void clickAll(Activity a, String text, int n) {
        java.util.ArrayList<View> all = new java.util.ArrayList<>();
        walk(a.getWindow().getDecorView(), v -> {
            if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().toString().equals(text)) all.add(v);
        });
        all.get(n).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Try It (Beta): asked only for an untested carrier, confirmed first; the relay's test line, then this phone ringing, or not. */
    @Test
    public void tryItBeta() throws Exception {
        host.pair();
        PhoneCallUtil.stateListener = null;
        setUpOn(bid(), "beta");
        PickupActivity pa = Robolectric.buildActivity(PickupActivity.class).setup().get();
        waitFor("set up", () -> shown(pa).contains("Try It (Beta)"));
        assertTrue(shown(pa).contains("Acme not tested yet"));
        // Untested carrier: switching on is refused with the reason, nothing is asked of the phone.
        tap(pa, "Acme not tested yet");
        assertEquals("Try It (Beta) first in MorseHub Client on Kitchen", lastNote());
        assertFalse(host.relay.pickup.getBoolean("want"));
        // The phone access fix: permissions-only setup, which closes once they are granted.
        tap(pa, "Allow Phone Access");
        PickupSetupActivity perms = next(pa, PickupSetupActivity.class);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(perms).getLastRequestedPermission();
        assertEquals(List.of(PHONE), List.of(ask.requestedPermissions));
        shadowOf(app()).grantPermissions(PHONE);
        perms.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0, 0, 0});
        assertTrue(perms.isFinishing());
        ShadowLooper.idleMainLooper();

        // The relay's test line takes the phone's ticket and calls; no ring comes here in a minute:
        // the phone is told, and the carrier failed.
        tap(pa, "Try It (Beta)");
        AlertDialog d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("A MorseHub test line calls your personal phone\nIt turns the call away and rings here\nDon't answer it"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("watching", () -> StandInRule.fromWorker(() -> ViewerHub.getHub().testCall != null && "watch".equals(ViewerHub.getHub().testCall.state)));
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        waitFor("failed", () -> shown(pa).contains("Didn't work with Acme \u00b7 Voicemail is back as it was") && !ViewerHub.getStore().pickup.changing);
        assertEquals("beta_failed", host.relay.pickup.getJSONObject("setup").getJSONObject("carrier").getString("st"));

        // Again: the call turned away by the personal phone rings here, and the carrier is tested.
        tap(pa, "Try It (Beta)");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("watching", () -> StandInRule.fromWorker(() -> ViewerHub.getHub().testCall != null && "watch".equals(ViewerHub.getHub().testCall.state)));
        callState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        waitFor("tested", () -> "beta_ok".equals(host.relay.pickup.getJSONObject("setup").getJSONObject("carrier").getString("st")));
        waitFor("shown", () -> shown(pa).contains("Off") && !shown(pa).contains("Didn't work with Acme \u00b7 Voicemail is back as it was"));
        callState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        waitFor("idle", () -> "idle".equals(PhoneCallUtil.callState));
    }

    /** The switches while a change is on its way, unanswered, and with the phone offline; another phone's setup. */
    @Test
    public void switchesWaitAndLock() throws Exception {
        host.pair();
        setUpOn("OTHERPHONE123", "supported");
        PickupActivity pa = Robolectric.buildActivity(PickupActivity.class).setup().get();
        waitFor("set up", () -> shown(pa).contains("Remove"));
        // Another phone picks up: no Name row, and the texts name it.
        assertFalse(shown(pa).contains("Name"));
        assertTrue(shown(pa).contains("Calls go to Kitchen (ending 0100)"));
        assertTrue(shown(pa).contains("Remove"));

        // The phone does not answer: the change shows as running, a second tap is refused, then it times out.
        host.host("phone", "{\"answers\":false}");
        tap(pa, "Off");
        waitFor("changing", () -> shown(pa).contains("Changing on MorseHub phone"));
        assertFalse(toggle(pa, "Pick Up Calls").isEnabled());
        tap(pa, "Schedule");
        assertEquals("Changing on MorseHub phone", lastNote());
        waitFor("timed out", () -> shown(pa).contains("MorseHub phone didn't answer \u00b7 Nothing changed"));
        assertFalse(toggle(pa, "Pick Up Calls").isChecked());

        // The phone offline: the switches are locked and say why.
        host.host("phone", "{\"online\":false,\"answers\":true}");
        waitFor("offline", () -> shown(pa).contains("MorseHub phone is offline \u00b7 Changes wait until it reconnects"));
        assertFalse(toggle(pa, "Schedule").isEnabled());
        tap(pa, "Edit Schedule");
        assertEquals("MorseHub phone is offline \u00b7 Changes wait until it reconnects", lastNote());
        Intent i = shadowOf(pa).getNextStartedActivity();
        assertTrue(i == null || !i.getComponent().getClassName().equals(ScheduleActivity.class.getName()));
    }
}
