package cc.raltador.morsehub.viewer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;
import standin.AndroidKeyStoreStandIn;
import standin.RelayStandIn;

/**
 * The start command (README "Start"): the host's part only. Robolectric stands in for the phone:
 * it starts the stand-in relay and host phone on loopback, points the app's "relay" setting at it,
 * launches the app's launcher activity from the manifest under the app's own Application class,
 * keeps the main looper running in real time, and does what Android does around the app (starts
 * the activities and services the app starts, finishes the ones it finishes, hands back activity
 * results, shows permission requests and special-access screens, gives a shown SurfaceView its
 * surface). It takes user inputs from a file and after each step writes the screen as a PNG and
 * its visible texts. It is run only by the Maven profile "start".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    /** One activity the harness runs, with the one that started it for a result. */
    static final class Entry {
        final ActivityController<? extends Activity> c;
        final Entry caller;
        final int request;
        boolean resumed;
        boolean stopped;
        boolean destroyed;

        Entry(ActivityController<? extends Activity> c, Entry caller, int request) {
            this.c = c;
            this.caller = caller;
            this.request = request;
        }
    }

    final List<Entry> stack = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<Object, Boolean> answered = new IdentityHashMap<>();
    final List<String> events = new ArrayList<>();
    final Map<View, WindowManager.LayoutParams> windowParams = new IdentityHashMap<>();
    final OkHttpClient http = new OkHttpClient();
    Application app;
    RelayStandIn relay;
    File out;
    String code = "";
    int step;
    int startId;
    long lastTick;
    Toast lastToast;
    // The system screen last opened (a picker, a special-access screen ...), the activity that
    // opened it and its request code (-1: no result asked).
    Entry askedBy;
    int askedFor;
    Intent asked;
    // The shown SurfaceViews whose holders were told their surface exists.
    final Map<android.view.SurfaceView, Boolean> surfaces = new IdentityHashMap<>();

    @Test
    public void start() throws Exception {
        String inputs = System.getProperty("start.inputs", "");
        out = new File(System.getProperty("start.out", "target/start"));
        int port = Integer.parseInt(System.getProperty("start.port", "8790"));
        out.mkdirs();
        for (File f : out.listFiles()) {
            if (f.getName().endsWith(".png") || f.getName().endsWith(".txt")) f.delete();
        }
        AndroidKeyStoreStandIn.installIfMissing();
        // Robolectric's media player plays no sound: each source it is given runs for 4 s.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        // The app's alarms (reconnect, keepalive, heartbeat) go off when due, as Android's do.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        relay = new RelayStandIn();
        relay.start(port);
        try {
            app = RuntimeEnvironment.getApplication();
            // The relay setting points at this machine before the launcher activity starts.
            app.getSharedPreferences("viewer", Context.MODE_PRIVATE).edit().putString("relay", relay.url()).commit();
            log("relay stand-in at " + relay.url() + "; app " + app.getClass().getName());
            lastTick = System.nanoTime();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch(launch, null, -1);
            pump(500);
            record("step-" + String.format(Locale.ROOT, "%02d", step++), "launch");
            List<String> lines = inputs.isEmpty() ? new ArrayList<>() : Files.readAllLines(new File(inputs).toPath(), StandardCharsets.UTF_8);
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String result;
                try {
                    result = run(line);
                } catch (Exception e) {
                    result = "FAILED: " + e;
                }
                pump(300);
                record("step-" + String.format(Locale.ROOT, "%02d", step++), line + (result.isEmpty() ? "" : "  -> " + result));
            }
        } finally {
            relay.stop();
        }
    }

    /** Runs one input line; returns what it did, for the log. */
    String run(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String arg = p.length > 1 ? p[1].replace("$CODE", code) : "";
        switch (p[0]) {
            case "key":
                return key(KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
            case "back":
                return key(KeyEvent.KEYCODE_BACK);
            case "tap":
                return tap(arg);
            case "scroll":
                return scroll(arg);
            case "type":
                return type(arg);
            case "wait":
                pump(Long.parseLong(arg));
                return "";
            case "shot":
                record(arg, line);
                return "";
            case "host": {
                String[] h = arg.split("\\s+", 2);
                String answer = host(h[0], h.length > 1 ? h[1] : "{}");
                if (h[0].equals("code")) code = new JSONObject(answer).getString("code");
                return answer;
            }
            case "pick": {
                // The system screen asked for a result (a picture picker …) gives back that file.
                Entry e = askedBy;
                if (e == null || e.destroyed || askedFor < 0) return "no system screen asks for a result";
                askedBy = null;
                android.net.Uri uri = android.net.Uri.fromFile(new File(arg).getAbsoluteFile());
                // A ringtone picker gives its pick as an extra, other pickers as the data.
                Intent data = RingtoneManager.ACTION_RINGTONE_PICKER.equals(asked.getAction())
                        ? new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri) : new Intent().setData(uri);
                if (e.resumed) e.c.pause();
                ReflectionHelpers.callInstanceMethod(e.c.get(), "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, askedFor),
                        ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK), ReflectionHelpers.ClassParameter.from(Intent.class, data));
                if (e.resumed) e.c.resume().windowFocusChanged(true);
                return "picked " + uri;
            }
            case "notify":
                return notification(arg);
            case "call": {
                // This phone's own call state, as its telephony reports it to listeners.
                String[] c = arg.split("\\s+", 2);
                int state = c[0].equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
                        : c[0].equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
                shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, c.length > 1 ? c[1] : "");
                return "";
            }
            case "grant":
            case "deny":
                return permission(arg, p[0].equals("grant"));
            default:
                return "unknown input";
        }
    }

    // ---- time and what Android does around the app ----

    /** Runs the main looper for ms of real time, the clock following the wall clock. */
    void pump(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            long now = System.nanoTime();
            long d = (now - lastTick) / 1_000_000L;
            lastTick += d * 1_000_000L;
            ShadowLooper.idleMainLooper(d, java.util.concurrent.TimeUnit.MILLISECONDS);
            follow();
            surfaces();
            Thread.sleep(10);
        } while (System.nanoTime() < end);
    }

    /** Starts what the app started, finishes what it finished, runs what it asked of the system. */
    void follow() {
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                startService(started);
                changed = true;
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                stopService(stopped.getComponent() == null ? "" : stopped.getComponent().getClassName());
                changed = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    changed = true;
                }
            }
            for (ShadowActivity.IntentForResult next : startedActivities()) {
                launch(next.intent, front(), next.requestCode);
                changed = true;
            }
            Entry top = null;
            for (Entry e : stack) if (!e.destroyed) top = e;
            for (Entry e : new ArrayList<>(stack)) {
                if (!e.destroyed && e.c.get().isFinishing()) {
                    finish(e, e == top);
                    changed = true;
                }
            }
            if (!changed) return;
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A SurfaceView on screen gets its surface, as the system gives it one: its holder's callbacks
     * are told surfaceCreated and surfaceChanged; once it leaves the screen, surfaceDestroyed.
     */
    void surfaces() {
        List<android.view.SurfaceView> shown = new ArrayList<>();
        for (View root : roots()) surfaceViews(root, shown);
        for (android.view.SurfaceView v : shown) {
            if (surfaces.put(v, true) != null) continue;
            for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(v.getHolder());
                cb.surfaceChanged(v.getHolder(), android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        }
        for (android.view.SurfaceView v : new ArrayList<>(surfaces.keySet())) {
            if (shown.contains(v)) continue;
            surfaces.remove(v);
            for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) cb.surfaceDestroyed(v.getHolder());
        }
    }

    static void surfaceViews(View v, List<android.view.SurfaceView> out) {
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) return;
        if (v instanceof android.view.SurfaceView) out.add((android.view.SurfaceView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaceViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** The activities started since the last look, oldest first (Robolectric keeps them newest first). */
    List<ShadowActivity.IntentForResult> startedActivities() {
        Object shadow = Shadow.extract(instr());
        List<ShadowActivity.IntentForResult> all = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = ReflectionHelpers.callInstanceMethod(shadow, "getNextStartedActivityForResult")) != null) {
            all.add(0, r);
            shadowOf(app).getNextStartedActivity();
        }
        return all;
    }

    Entry front() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).destroyed && !stack.get(i).c.get().isFinishing()) return stack.get(i);
        }
        return null;
    }

    /** Starts an activity as Android would: the one in front pauses, the new one comes up, the old one stops. */
    @SuppressWarnings("unchecked")
    void launch(Intent intent, Entry caller, int request) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // shown as the permission dialog
        if (name == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            // A system screen (settings, battery exemption, a picker ...): noted, not shown; `pick`
            // answers one that was asked for a result, `grant`/`deny` a special-access one.
            events.add("system screen asked: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            if (caller != null) {
                askedBy = caller;
                askedFor = request;
                asked = intent;
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            events.add("no such activity: " + name);
            return;
        }
        int flags = intent.getFlags();
        for (Entry e : new ArrayList<>(stack)) {
            boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
            if (!e.destroyed && clearTask) e.c.get().finish();
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (!stack.get(i).destroyed && stack.get(i).c.get().getClass().getName().equals(name)) at = i;
            }
            for (int i = Math.max(at, 0); at >= 0 && i < stack.size(); i++) stack.get(i).c.get().finish();
        }
        for (Entry old : stack) {
            if (old.resumed) {
                old.c.pause();
                old.resumed = false;
            }
        }
        events.add("started " + cls.getSimpleName());
        Entry e = new Entry(Robolectric.buildActivity(cls, intent), caller, request);
        stack.add(e);
        e.c.create();
        if (e.c.get().isFinishing()) {
            // finish() in onCreate: Android goes straight to onDestroy.
            e.c.destroy();
            e.destroyed = true;
        } else {
            e.c.start().postCreate(null).resume().visible().windowFocusChanged(true);
            e.resumed = true;
        }
        for (Entry x : new ArrayList<>(stack)) {
            if (x != e && !x.destroyed && x.c.get().isFinishing()) finish(x, false);
            else if (x != e && !x.destroyed && !x.stopped && e.resumed) {
                x.c.stop();
                x.stopped = true;
            }
        }
    }

    /** A finished activity: its result goes back, the one below comes to the front, it is destroyed. */
    void finish(Entry e, boolean wasFront) {
        if (e.resumed) {
            e.c.pause();
            e.resumed = false;
        }
        if (e.caller != null && e.request >= 0 && !e.caller.destroyed) {
            ShadowActivity s = shadowOf(e.c.get());
            shadowOf(e.caller.c.get()).callOnActivityResult(e.request, s.getResultCode(), s.getResultIntent());
        }
        Entry below = wasFront ? front() : null;
        if (below != null && !below.resumed) {
            if (below.stopped) below.c.restart();
            below.c.resume().windowFocusChanged(true);
            below.stopped = false;
            below.resumed = true;
        }
        if (!e.stopped) e.c.stop();
        e.c.destroy();
        e.stopped = true;
        e.destroyed = true;
        events.add("finished " + e.c.get().getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return;
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        try {
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name, true, getClass().getClassLoader()), intent).create();
                services.put(name, sc);
                events.add("service started " + sc.get().getClass().getSimpleName());
            }
            sc.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            events.add("no such service: " + name);
        }
    }

    void stopService(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        if (sc != null) {
            sc.destroy();
            events.add("service stopped " + sc.get().getClass().getSimpleName());
        }
    }

    // ---- inputs ----

    String key(int code) throws InterruptedException {
        if (code == KeyEvent.KEYCODE_UNKNOWN) return "unknown key";
        // A key press leaves touch mode, as on a phone.
        instr().setInTouchMode(false);
        // The key goes to the top-most window that takes focus.
        View root = null;
        for (View v : roots()) {
            WindowManager.LayoutParams lp = windowParams.get(v);
            if (lp == null || (lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) root = v;
        }
        if (root == null) return "no window";
        touchMode(root, false);
        long t = SystemClock.uptimeMillis();
        // An arrow that no view takes moves the focus, as the system's view root does.
        if (!root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD))) moveFocus(root, code);
        pump(50);
        long u = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(t, u, KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        return "";
    }

    /** Enters or leaves touch mode in the window of that view, as its view root does on a touch or a key. */
    static void touchMode(View v, boolean on) {
        Object impl = ReflectionHelpers.callInstanceMethod(v, "getViewRootImpl");
        if (impl != null) ReflectionHelpers.callInstanceMethod(impl, "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, on));
    }

    void moveFocus(View root, int code) {
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_TAB ? View.FOCUS_FORWARD : 0;
        if (dir == 0 || !(root instanceof ViewGroup)) return;
        View next = android.view.FocusFinder.getInstance().findNextFocus((ViewGroup) root, root.findFocus(), dir);
        if (next != null) next.requestFocus(dir);
    }

    /** Touches the centre of the top-most visible view whose text or description matches. */
    String tap(String text) throws InterruptedException {
        View target = null;
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && target == null; i--) target = find(roots.get(i), text, true);
        for (int i = roots.size() - 1; i >= 0 && target == null; i--) target = find(roots.get(i), text, false);
        if (target == null) return "no visible view shows \"" + text + "\"";
        instr().setInTouchMode(true);
        touchMode(target, true);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(down);
        pump(60);
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        ShadowUiAutomation.injectInputEvent(up);
        return "touched " + target.getClass().getSimpleName() + " at " + (int) x + "," + (int) y;
    }

    /** Scrolls the top-most window that holds a view showing that text until the view is on screen. */
    String scroll(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text, false, false);
            if (v == null) continue;
            v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
            return "scrolled to " + v.getClass().getSimpleName();
        }
        return "no view shows \"" + text + "\"";
    }

    View find(View v, String text, boolean exact) {
        return find(v, text, exact, true);
    }

    View find(View v, String text, boolean exact, boolean onScreen) {
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = find(g.getChildAt(i), text, exact, onScreen);
                if (f != null) return f;
            }
        }
        String shown = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
        String desc = v.getContentDescription() == null ? null : v.getContentDescription().toString();
        String hint = v instanceof TextView && ((TextView) v).getHint() != null && ((TextView) v).getText().length() == 0
                ? ((TextView) v).getHint().toString() : null;
        for (String s : new String[] {shown, desc, hint}) {
            if (s != null && !s.isEmpty() && (exact ? s.trim().equals(text) : s.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))) return v;
        }
        return null;
    }

    /** Touches a notification's action with that title, else the notification whose title holds the text. */
    String notification(String text) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification x = n.getNotification();
            if (x.actions != null) for (Notification.Action a : x.actions) {
                if (text.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    return "sent " + a.title;
                }
            }
        }
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification x = n.getNotification();
            if (x.contentIntent == null || !String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)) continue;
            x.contentIntent.send();
            if ((x.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(n.getTag(), n.getId());
            return "opened";
        }
        return "no notification shows \"" + text + "\"";
    }

    /** Types into the focused field of the top-most window, as a keyboard commits text. */
    String type(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View f = roots.get(i).findFocus();
            if (f instanceof EditText) {
                Editable e = ((EditText) f).getText();
                int a = Math.max(0, Math.min(((EditText) f).getSelectionStart(), ((EditText) f).getSelectionEnd()));
                int b = Math.max(a, Math.max(((EditText) f).getSelectionStart(), ((EditText) f).getSelectionEnd()));
                e.replace(a, b, text);
                return "";
            }
            if (f != null) return "focus is on " + f.getClass().getSimpleName() + ", not a text field";
        }
        return "no focused text field";
    }

    /** The user answers the front activity's permission request. */
    String permission(String name, boolean grant) {
        Entry e = front();
        if (e == null) return "no activity";
        ShadowActivity.PermissionsRequest r = shadowOf(e.c.get()).getLastRequestedPermission();
        // Several names (space-separated) answer a request for several permissions at once.
        List<String> names = new ArrayList<>();
        for (String n : name.split("\\s+")) names.add(n.contains(".") ? n : "android.permission." + n);
        if (r == null || answered.containsKey(r)) return specialAccess(names.get(0), grant);
        answered.put(r, true);
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String full = r.requestedPermissions[i];
            if (names.contains(full)) {
                if (grant) shadowOf(app).grantPermissions(full);
                else shadowOf(app).denyPermissions(full);
                // Without this permission the system turns the app's notifications off.
                if (full.equals("android.permission.POST_NOTIFICATIONS")) shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
            }
            results[i] = app.checkSelfPermission(r.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
        }
        // The permission dialog covered the activity: it was paused, gets the answer, then resumes.
        if (e.resumed) e.c.pause();
        e.c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        if (e.resumed) e.c.resume().windowFocusChanged(true);
        return Arrays.toString(results);
    }

    /** The special-access screens of the system settings, by the permission each switch stands for. */
    static final Map<String, String> SPECIAL = Map.of(
            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "android.permission.REQUEST_INSTALL_PACKAGES",
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "android.permission.SYSTEM_ALERT_WINDOW",
            android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, "android.permission.USE_FULL_SCREEN_INTENT",
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");

    /** The user turns the switch of the special-access screen showing on or off, then goes back to the app. */
    String specialAccess(String name, boolean on) {
        Entry e = askedBy;
        if (e == null || e.destroyed || asked == null || !name.equals(SPECIAL.get(asked.getAction()))) return "no permission request or special-access screen showing";
        askedBy = null;
        asked = null;
        switch (name) {
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(on);
                break;
            case "android.permission.SYSTEM_ALERT_WINDOW":
                org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(on);
                break;
            case "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS":
                shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), on);
                break;
            default: {
                // Full-screen alerts are the notification service's to answer; Robolectric's says no.
                Object service = ReflectionHelpers.createDelegatingProxy(android.app.INotificationManager.class, new FullScreen(on));
                org.robolectric.shadows.ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE,
                        android.app.INotificationManager.class, (android.os.IInterface) service);
                ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
            }
        }
        // The settings screen covered the activity: it was paused, and resumes when the user comes back.
        if (e.resumed) {
            e.c.pause();
            e.c.resume().windowFocusChanged(true);
        }
        return (on ? "allowed " : "not allowed ") + name;
    }

    /** The notification service's answer on full-screen alerts; its other calls answer nothing. */
    public static final class FullScreen {
        final boolean on;

        FullScreen(boolean on) {
            this.on = on;
        }

        public boolean canUseFullScreenIntent(android.content.AttributionSource source) {
            return on;
        }
    }

    String host(String path, String json) throws IOException {
        Request req = new Request.Builder().url(relay.url() + "/host/" + path)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build();
        try (Response r = http.newCall(req).execute()) {
            return r.body().string();
        }
    }

    // ---- what the screen shows ----

    /** The windows on screen, bottom to top: the front activity, then its dialogs and popups. */
    List<View> roots() {
        List<View> found = new ArrayList<>();
        windowParams.clear();
        Entry e = front();
        if (e == null) return found;
        Activity top = e.c.get();
        found.add(top.getWindow().getDecorView());
        Object wmg = WindowManagerGlobal.getInstance();
        List<ViewRootImpl> impls = new ArrayList<>((List<ViewRootImpl>) ReflectionHelpers.getField(wmg, "mRoots"));
        List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) ReflectionHelpers.getField(wmg, "mParams"));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < impls.size(); i++) order.add(i);
        order.sort((a, b) -> params.get(a).type != params.get(b).type ? params.get(a).type - params.get(b).type : a - b);
        for (int i : order) {
            View v = impls.get(i).getView();
            if (v == null || params.get(i).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION || !v.isShown()) continue;
            Context c = v.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (c == top || !(c instanceof Activity)) {
                found.add(v);
                windowParams.put(v, params.get(i));
            }
        }
        return found;
    }

    void record(String name, String what) throws IOException {
        StringBuilder b = new StringBuilder("> " + what + "\n");
        for (String ev : events) b.append("[").append(ev).append("]\n");
        events.clear();
        Entry e = front();
        if (e != null) {
            ShadowActivity.PermissionsRequest r = shadowOf(e.c.get()).getLastRequestedPermission();
            if (r != null && !answered.containsKey(r)) b.append("[permission dialog: ").append(String.join(", ", r.requestedPermissions)).append("]\n");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            b.append("[toast: ").append(ShadowToast.getTextOfLatestToast()).append("]\n");
        }
        if (e == null) b.append("[no screen of the app in front]\n");
        List<View> roots = roots();
        for (View root : roots) {
            WindowManager.LayoutParams lp = windowParams.get(root);
            StringBuilder t = new StringBuilder();
            texts(root, t);
            if (t.length() == 0) continue;
            b.append("== ").append(lp == null ? e.c.get().getClass().getSimpleName()
                    : lp.type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog" : "popup").append(" ==\n").append(t);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) b.append("[notifications off]\n");
        else for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification x = n.getNotification();
            b.append("[notification ").append(x.getChannelId()).append(": ").append(x.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(x.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (x.actions != null) for (Notification.Action a : x.actions) b.append(" [").append(a.title).append("]");
            b.append("]\n");
        }
        Files.write(new File(out, name + ".txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print("---- " + name + "\n" + b);
        Bitmap shot = screen();
        {
            try (OutputStream o = new FileOutputStream(new File(out, name + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
    }

    /**
     * The screen: each window's decor view drawn into a bitmap at its place, bottom to top, with
     * the dim a dialog casts on what is under it.
     */
    Bitmap screen() {
        android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0xFF000000);
        for (View root : roots()) {
            WindowManager.LayoutParams lp = windowParams.get(root);
            if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Math.round(lp.dimAmount * 255) << 24);
            }
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            Bitmap w = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(w));
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.drawBitmap(w, at[0], at[1], null);
            w.recycle();
        }
        return shot;
    }

    /** Visible texts in tree order: labels, buttons, fields (contents and hint), described icons. */
    void texts(View v, StringBuilder b) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        String mark = (v.isFocused() ? "*" : "") + (v.isEnabled() ? "" : "(disabled)");
        if (v instanceof EditText) {
            EditText t = (EditText) v;
            b.append(mark).append("[field \"").append(t.getText()).append("\"")
                    .append(t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "").append("]\n");
        } else if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.length() > 0) b.append(mark).append(v instanceof Button ? "[" + s + "]" : s.toString()).append("\n");
            else if (((TextView) v).getHint() != null) b.append(mark).append("(hint) ").append(((TextView) v).getHint()).append("\n");
        } else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            b.append(mark).append("<").append(v.getContentDescription()).append(">\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
        }
    }

    static android.app.Instrumentation instr() {
        return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    void log(String s) {
        System.out.println("[start] " + s);
    }
}
