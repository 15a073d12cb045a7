package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Switch;

import app.core.Appearance;
import app.core.DialogAction;
import app.core.LicenseList;
import app.core.NoteBanner;
import app.core.SecureRecordStore;
import app.core.SyncSession;
import app.core.ThemeColors;
import app.core.ViewerHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.RelayStandIn;

/** Settings by use: its sections, appearance, privacy, the phone's settings, its rows, removal, licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Supplies the relay, host() to act as the phone, and pair() to get a live session.
     */
    @Rule
    public final StandInRule hub = new StandInRule();

    /**
     * Served as the release's viewerSha256 and expected back in the release details exactly as
     * given.
     */
    static final String SHA = "ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12";

    @Before
    public void fresh() {
        // notes is static and would otherwise carry over from earlier tests; the update check test
        // looks for "Checking" in it.
        NoteBanner.notes.clear();
        // Home asks for alerts first; the user allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // uiVersion is static too, so it is reset so appearance changes from other tests don't
        // leak in.
        Appearance.uiVersion = 0;
        // A keypad phone: focus shows where a section jump lands.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The looper is idled so work the screen posts, such as the jump to a section and its focus,
     * is done before the test asserts.
     */
    static SettingsActivity settings(Intent i) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The next activity started, passing over pairing's own start of Home. */
    static Intent next(Activity a) {
        // Recurses past every intent marked justPaired, so callers get the first real start, or
        // null once nothing is queued.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null && i.getBooleanExtra("justPaired", false) ? next(a) : i;
    }

    /** A user's tap on the shown text: the nearest clickable view, or the list row that holds it. */
    static void tap(View root, String text) {
        View v = StandInRule.find(root, text);
        // On failure the message lists every text shown, so a renamed label is easy to spot.
        if (v == null) fail("no view shows \"" + text + "\" in " + texts(root));
        // Walks up from the matching view. At each level the list-row check comes first: a view
        // whose parent is an AdapterView is clicked as that row at its position. Otherwise the
        // first clickable view is clicked. If neither is found, nothing is clicked.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                list.performItemClick(at, list.getPositionForView(at), 0);
                break;
            }
            if (at.isClickable()) {
                at.performClick();
                break;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog shows", d);
        assertTrue("the dialog shows", d.isShowing());
        // The cast throws if the latest dialog is not an AlertDialog, which fails the test as
        // well.
        return (AlertDialog) d;
    }

    /** Presses one of the shown dialog's buttons. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Switch toggle(Activity a, String tag) {
        ViewGroup row = decor(a).findViewWithTag(tag);
        // Only the tagged row's direct children are searched, so a Switch nested deeper is not
        // found.
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        throw new AssertionError("no switch in " + tag);
    }

    static boolean secure(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static int canvas(Activity a) {
        // Descends through the last child at each level until a view has a plain colour
        // background, and returns that colour as the screen's canvas.
        View v = a.findViewById(android.R.id.content);
        while (!(v.getBackground() instanceof ColorDrawable)) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void settingsOpensPlainlyAndAtTheSectionItIsSent() throws Exception {
        // The relay's config offers release 99.0 with a download path and checksum, and the banner
        // and rows below react to it.
        hub.host("config", new JSONObject().put("viewerVersion", "99.0").put("viewerSha256", SHA).put("viewerUrl", "/dl/viewer.apk").toString());
        hub.pair();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openMenu(main.getMenuAnchor());
        // Settings is reached through Home's popup menu, so it is found in the popup window's
        // content view.
        tap(main.getMenuShown().popupWindow.getContentView(), "Settings");
        Intent plain = next(main);
        assertEquals(SettingsActivity.class.getName(), plain.getComponent().getClassName());
        SettingsActivity a = settings(plain);
        // Opened with no section, the screen stays at the top.
        assertEquals(0, a.scroll.getScrollY());

        // The update banner's prompt opens the Updates part.
        waitFor("update banner", () -> StandInRule.find(decor(main), "Update Available") != null);
        tap(decor(main), "Update Available");
        // The banner's prompt, confirmed, starts settings with section "update", which focuses the
        // view tagged "check" and scrolls down to it.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent update = next(main);
        assertEquals("update", update.getStringExtra("section"));
        SettingsActivity u = settings(update);
        assertEquals("check", decor(u).findFocus().getTag());
        assertTrue("scrolled to Updates", u.scroll.getScrollY() > 0);

        // A health fix opens the MorseHub phone part; a message's fix the calls switch.
        new DialogAction(main, 0).onClick(null, 0);
        Intent phone = next(main);
        assertEquals("phone", phone.getStringExtra("section"));
        SettingsActivity p = settings(phone);
        waitFor("phone values", () -> toggle(p, "callsOn").isShown());
        assertEquals("callsOn", decor(p).findFocus().getTag());
        // The "calls-on" section lands focus on the same callsOn switch straight away.
        SettingsActivity c = settings(new Intent(main, SettingsActivity.class).putExtra("section", "calls-on"));
        assertEquals("callsOn", decor(c).findFocus().getTag());
    }

    @Test
    public void appearanceRecolorsEveryOpenScreen() throws Exception {
        hub.pair();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        int light = new ThemeColors(ctx, false).canvas;
        int dark = new ThemeColors(ctx, true).canvas;
        // The two canvases must differ, or the colour checks below could not tell light from dark.
        assertFalse(light == dark);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(light, canvas(home.get()));
        // Home is paused so it sits below settings when the appearance changes.
        home.pause();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(decor(sc.get()), "Appearance");
        assertTrue(texts(dialog().getWindow().getDecorView()).containsAll(List.of("Automatic", "Light", "Dark")));
        tap(dialog().getWindow().getDecorView(), "Dark");
        ShadowLooper.idleMainLooper();
        // The screen is read again from the controller after choosing Dark, and must now carry the
        // night mode and the dark canvas.
        SettingsActivity dk = sc.get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dk.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(dark, canvas(dk));
        assertTrue(texts(decor(dk)).contains("Dark"));

        // Home, below, takes the new colours when it comes back.
        home.resume();
        ShadowLooper.idleMainLooper();
        // Home only picks up the new colours when it resumes.
        assertEquals(dark, canvas(home.get()));

        // Automatic follows the system again (light here).
        home.pause();
        tap(decor(dk), "Appearance");
        tap(dialog().getWindow().getDecorView(), "Automatic");
        // Back on Automatic, the system is in light mode here, so both screens return to the light
        // canvas.
        assertEquals(light, canvas(sc.get()));
        home.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(light, canvas(home.get()));
    }

    /** The shown alerts, as "title/text". */
    static List<String> alerts() {
        // Builds each alert's title and text from its extras; a missing value shows up as "null".
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            out.add(n.getNotification().extras.getCharSequence("android.title") + "/" + n.getNotification().extras.getCharSequence("android.text"));
        }
        return out;
    }

    @Test
    public void privacyBlocksScreenshotsEverywhereAndHidesNames() throws Exception {
        hub.pair();
        hub.host("contacts", "{\"items\":[{\"addr\":\"5558675309\",\"name\":\"Ann\"}]}");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Privacy starts on, so Home's window blocks screenshots before any setting is touched.
        assertTrue("on until turned off", secure(home.get()));
        hub.host("text", "{\"addr\":\"5558675309\",\"body\":\"meet at 5\"}");
        // With privacy on, the alert hides both the contact's name and the body behind a generic
        // title and text.
        waitFor("hidden alert", () -> alerts().contains("MorseHub/New text"));

        home.pause();
        SettingsActivity a = settings(new Intent(home.get(), SettingsActivity.class));
        assertTrue(secure(a));
        assertTrue(toggle(a, "privacy").isChecked());
        tap(decor(a), "Privacy");
        // The tap turns privacy off on the open screen itself: its window loses FLAG_SECURE and
        // the switch clears.
        waitFor("privacy off", () -> !secure(a) && !toggle(a, "privacy").isChecked());
        assertFalse(SecureRecordStore.Companion.get(a).isPrivacyEnabled());
        tap(decor(a), "Remove This Phone");
        // A dialog opened afterwards isn't secure either; it is dismissed without removing
        // anything.
        assertFalse("dialogs follow it", secure(dialog()));
        dialog().dismiss();
        home.resume();
        // Home was paused while the change was made and drops the flag when it resumes.
        assertFalse("Home follows it when it comes back", secure(home.get()));

        // Names show now; a code still does not.
        hub.host("text", "{\"addr\":\"5558675309\",\"body\":\"meet at 6\"}");
        waitFor("named alert", () -> alerts().contains("Ann/meet at 6"));
        hub.host("text", "{\"addr\":\"5558675309\",\"body\":\"Your code is 482913\"}");
        // Even with privacy off, a text that looks like a code shows "Code received" in place of
        // its body.
        waitFor("code hidden", () -> alerts().contains("Ann/Code received"));

        tap(decor(a), "Privacy");
        waitFor("privacy on", () -> secure(a) && toggle(a, "privacy").isChecked());
    }

    static boolean secure(Dialog d) {
        return (d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Returns the first shown text containing "Nothing changed", or null; each refused or
     * timed-out change is read through it.
     */
    static String notice(Activity a) {
        for (String t : texts(decor(a))) if (t.contains("Nothing changed")) return t;
        return null;
    }

    @Test
    public void phoneSettingsGoToThePhoneAndComeBackOnRefusal() throws Exception {
        SyncSession s = hub.pair();
        SettingsActivity a = settings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Waits for the phone's values to arrive with callsOn on, so the first tap turns it off.
        waitFor("phone values", () -> toggle(a, "callsOn").isShown() && toggle(a, "callsOn").isChecked());

        // Shown at once, confirmed by the phone's reply and status.
        hub.host("phone", "{\"answers\":false}");
        tap(decor(a), "Calls on This Phone");
        waitFor("shown at once", () -> !toggle(a, "callsOn").isChecked());
        // The phone is set not to answer, so the relay's copy of callsOn stays on even though the
        // switch already shows the change.
        assertTrue(hub.relay.phoneSettings.getBoolean("callsOn"));
        // No answer: after 10 s it goes back with its message.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After 10 s with no answer the switch goes back and the notice says why.
        waitFor("timeout", () -> toggle(a, "callsOn").isChecked() && "MorseHub phone didn't answer · Nothing changed".equals(notice(a)));

        hub.host("phone", "{\"answers\":true}");
        tap(decor(a), "Calls on This Phone");
        // With the phone answering, the request clears and the relay stores the new value; the
        // phone's status follows.
        waitFor("confirmed", () -> s.activeRequest == null && !hub.relay.phoneSettings.getBoolean("callsOn"));
        waitFor("status", () -> !s.hostStatus.getJSONObject("set").getBoolean("callsOn"));
        assertFalse(toggle(a, "callsOn").isChecked());
        // A confirmed change leaves no notice behind.
        assertNull(notice(a));
        tap(decor(a), "MorseHub Direct (Beta)");
        // One change at a time: the next waits for the phone's status to show this one.
        waitFor("dirOn", () -> s.hostStatus.getJSONObject("set").getBoolean("dirOn") && toggle(a, "dirOn").isChecked());
        tap(decor(a), "Pictures");
        tap(dialog().getWindow().getDecorView(), "When Asked");
        // The "When Asked" choice reaches the phone's status as pm "demand" and is shown on the
        // row.
        waitFor("pm", () -> "demand".equals(s.hostStatus.getJSONObject("set").getString("pm")) && texts(decor(a)).contains("When Asked"));

        // The phone refuses while it is offline.
        hub.host("phone", "{\"online\":false}");
        tap(decor(a), "Read Receipts");
        // A phone that is offline refuses: the switch goes back and the relay keeps its old value.
        waitFor("refused", () -> !toggle(a, "dirRead").isChecked() && "MorseHub phone is offline · Nothing changed".equals(notice(a)));
        assertFalse(hub.relay.phoneSettings.getBoolean("dirRead"));

        // This phone offline: nothing is sent.
        hub.relay.server.shutdown();
        // With the relay shut down the connection leaves "open", so the next change is never sent.
        waitFor("offline", () -> !"open".equals(ViewerHub.getStore().connection));
        tap(decor(a), "Typing Indicator");
        waitFor("not live", () -> !toggle(a, "dirTyping").isChecked() && "This Client is offline · Nothing changed".equals(notice(a)));
    }

    @Test
    public void rowsOpenWhatTheyName() throws Exception {
        hub.host("config", new JSONObject().put("viewerVersion", "99.0").put("viewerSha256", SHA).put("viewerUrl", "/dl/viewer.apk").toString());
        hub.pair();
        SettingsActivity a = settings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Rows whose intent carries data must point at this package's "package:" URI; rows without
        // data must name the package in EXTRA_APP_PACKAGE.
        String pkg = "package:" + a.getPackageName();
        tap(decor(a), "Pick Up Calls");
        // Pick Up Calls and Licenses open screens of this app, not system settings.
        assertEquals(PickupActivity.class.getName(), next(a).getComponent().getClassName());
        tap(decor(a), "Licenses");
        assertEquals(LicensesActivity.class.getName(), next(a).getComponent().getClassName());
        // Each row's label and the system settings action it must start.
        String[][] rows = {
            {"Show Calls Over Other Apps", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"Alerts", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"Run in Background", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
            {"Full-Screen Calls", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"Install Updates", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES},
        };
        for (String[] r : rows) {
            tap(decor(a), r[0]);
            Intent i = next(a);
            assertNotNull(r[0], i);
            assertEquals(r[0], r[1], i.getAction());
            if (i.getData() != null) assertEquals(pkg, i.getData().toString());
            else assertEquals(a.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }

        // Check for Updates says so (UpdateTest follows the check to its result).
        tap(decor(a), "Check for Updates");
        // The tap shows a "Checking" note at once.
        assertTrue(NoteBanner.notes.contains("Checking"));

        // The release details: its address and checksum.
        waitFor("offer", () -> StandInRule.find(decor(a), "Update Available · 99.0") != null);
        tap(decor(a), "Update Available · 99.0");
        List<String> shown = texts(dialog().getWindow().getDecorView());
        // The details show the full download address, the relay's URL joined with the config's
        // path, and the checksum as served.
        assertTrue(shown.toString(), shown.contains(hub.relay.url() + "/dl/viewer.apk"));
        assertTrue(shown.toString(), shown.contains(SHA));
    }

    @Test
    public void removeThisPhoneTellsTheHostAndReturnsToPairing() throws Exception {
        SyncSession s = hub.pair();
        // The viewer's own bid, which the pickup setup names so the phone knows this phone picks
        // up.
        String bid = SecureRecordStore.Companion.get(RuntimeEnvironment.getApplication()).getBid();
        // This phone picks up calls, so the phone is told to forget it too.
        hub.host("pickup", new JSONObject().put("setup", new JSONObject().put("bid", bid).put("name", "Viewer").put("num", "2125550100")
                .put("orig", "none").put("carrier", new JSONObject().put("st", "supported"))).toString());
        waitFor("pickup setup", () -> s.pickupState != null && s.pickupState.setup != null);
        SettingsActivity a = settings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        // Offline (the relay answers nothing) it only says so.
        hub.relay.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                // Every request gets 503, so the viewer can't reconnect.
                return new MockResponse().setResponseCode(503);
            }
        });
        // Closes every device socket with code 1001 while holding the relay's lock, so the device
        // map isn't iterated while the relay changes it.
        synchronized (hub.relay) {
            for (RelayStandIn.Device d : hub.relay.devices.values()) for (WebSocket ws : d.sockets) ws.close(1001, "relay down");
        }
        waitFor("offline", () -> !"open".equals(ViewerHub.getStore().connection));
        tap(decor(a), "Remove This Phone");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("Connect First", () -> NoteBanner.notes.contains("Connect First"));
        // Offline removal only shows "Connect First": the phone stays paired and no screen is
        // started.
        assertTrue(SecureRecordStore.Companion.get(a).isPaired());
        assertNull(next(a));

        // Online: revoke and forget, then pairing with the reason.
        hub.relay.server.setDispatcher(hub.new HelloTap());
        // The rule's HelloTap dispatcher takes requests again, and the session reconnects on its
        // own.
        waitFor("back online", () -> "open".equals(ViewerHub.getStore().connection));
        tap(decor(a), "Remove This Phone");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Remove This Phone?"));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent[] pairing = new Intent[1];
        waitFor("pairing", () -> (pairing[0] = next(a)) != null);
        // The relay marks this device revoked and clears the pickup setup, since this phone was
        // the one set up to pick up calls.
        assertTrue(hub.relay.devices.get(bid).revoked);
        assertTrue(hub.relay.pickup.isNull("setup"));
        assertEquals(PairActivity.class.getName(), pairing[0].getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Settings finishes, pairing is forgotten locally, and the pairing screen it starts shows
        // the reason.
        assertFalse(SecureRecordStore.Companion.get(a).isPaired());
        PairActivity p = Robolectric.buildActivity(PairActivity.class, pairing[0]).setup().get();
        assertTrue(texts(decor(p)).toString(), texts(decor(p)).contains("This phone was removed"));
    }

    @Test
    public void licensesListEachEntryWithItsText() throws Exception {
        hub.pair();
        SettingsActivity a = settings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        tap(decor(a), "Licenses");
        LicensesActivity l = Robolectric.buildActivity(LicensesActivity.class, next(a)).setup().get();
        List<String> shown = texts(decor(l));
        // Entries are expected in enum order, each shown as its label, then its value, then its
        // notice blocks up to the next label; the last entry's blocks run to the end of the shown
        // texts.
        LicenseList[] all = LicenseList.values();
        for (int e = 0; e < all.length; e++) {
            int at = shown.indexOf(all[e].getLabel());
            assertTrue(all[e].getLabel(), at >= 0);
            assertEquals(all[e].getValue(), shown.get(at + 1));
            int end = e + 1 < all.length ? shown.indexOf(all[e + 1].getLabel()) : shown.size();
            // Its notice lines, in blocks of at most 150 characters.
            List<String> blocks = shown.subList(at + 2, end);
            for (String b : blocks) assertTrue(b, b.length() <= 150);
            // The blocks, joined with spaces, must equal the entry's items joined with runs of
            // spaces collapsed to one, so splitting into blocks adds or drops no words.
            assertEquals(String.join(" ", all[e].getItems()).replaceAll(" +", " "), String.join(" ", blocks));
        }
        ArrayList<View> back = new ArrayList<>();
        // Back is found by its content description rather than visible text, and pressing it
        // finishes the screen.
        decor(l).findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertTrue(l.isFinishing());
    }
}
