package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.fromWorker;
import static cc.raltador.morsehub.viewer.StandInRule.onWorker;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.view.View;
import android.widget.AdapterView;

import app.core.CallNotifier;
import app.core.NetworkWatcher;
import app.core.SecureRecordStore;
import app.core.SyncRecord;
import app.core.SyncSession;
import app.core.ViewFactory;
import app.core.ViewerHub;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The service that keeps the session, its notifications and alarms, the network watcher and the socket watchdog. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /** Pings the viewer sent; while silent is set the network loses everything the viewer sends. */
    private final AtomicInteger pings = new AtomicInteger();
    private final AtomicInteger lost = new AtomicInteger();
    private volatile boolean silent;

    private String connText() {
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The intent of the session's alarm for action, as AlarmManager will deliver it, or null. */
    private Intent alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && shadowOf(a.operation).isForegroundService()) return i;
        }
        return null;
    }

    /** The alarm goes off: Android starts the service with its intent. */
    private void deliver(Intent alarm) throws Exception {
        standIn.service.withIntent(alarm).startCommand(0, 3);
        onWorker(() -> { });
    }

    @Test
    public void connectionNotificationChannelsAndForeground() throws Exception {
        standIn.pair();
        Notification fg = shadowOf(standIn.service.get()).getLastForegroundNotification();
        assertEquals("conn", fg.getChannelId());
        assertEquals("MorseHub Client", fg.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue("ongoing", (fg.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(fg.contentIntent).getSavedIntent().getComponent().getClassName());
        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : nm.getNotificationChannels()) channels.add(c.getId());
        for (String id : new String[]{"texts", "calls", "ring", "missed", "conn", "personal", "personal_quiet", "ring_quiet"}) assertTrue(id, channels.contains(id));
        // The app counts its screens in front (the pairing screen of this test is still resumed).
        ViewerApp vApp = (ViewerApp) app;
        int resumed = vApp.resumed;
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ViewerApp.inForeground);
        assertEquals(resumed + 1, vApp.resumed);
        home.pause();
        assertEquals(resumed, vApp.resumed);
    }

    @Test
    public void newTextAlertOpensItsThread() throws Exception {
        standIn.pair();
        standIn.host("contacts", "{\"items\":[{\"addr\":\"5558675309\",\"name\":\"Ann\"}]}");
        standIn.host("text", "{\"addr\":\"5558675309\",\"body\":\"hi there\"}");
        waitFor("alert", () -> shadowOf(nm).getNotification(CallNotifier.notificationId("5558675309")) != null);
        Notification n = shadowOf(nm).getNotification(CallNotifier.notificationId("5558675309"));
        // A tap opens the thread, from the key alone.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("5558675309", open.getStringExtra("key"));
        ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, open).setup().get();
        waitFor("thread shown", () -> texts(t.getWindow().getDecorView()).contains("hi there"));
    }

    @Test
    public void sessionAlarmsComeBackAsServiceActions() throws Exception {
        standIn.relay.server.setDispatcher(new Tap(standIn.relay.server.getDispatcher()));
        standIn.pair();
        SyncSession s = ViewerHub.getHub();
        // KEEPALIVE: a ping the relay answers.
        Intent keep = alarm(ViewerService.ACTION_KEEPALIVE);
        assertNotNull(keep);
        deliver(keep);
        waitFor("ping answered", () -> pings.get() == 1 && s.keepaliveDeadline == 0L);
        // PKBEAT: armed (with a first ping) once Pick Up Calls is set up and checked here, then
        // each beat pings.
        onWorker(() -> SyncSession.sendCommand(s, "setup", obj("name", "Test", "num", "2125551234"), false));
        waitFor("checking", () -> s.pickupState != null && s.pickupState.verify != null && !s.changing);
        // The phone's check call rang here.
        onWorker(() -> SyncSession.sendCommand(s, "seen", obj("tok", s.pickupState.verify.token), false));
        waitFor("set up", () -> s.pickupState.setup != null && s.pickupState.verify == null);
        waitFor("beat armed", () -> alarm(ViewerService.ACTION_PKBEAT) != null && pings.get() == 2);
        deliver(alarm(ViewerService.ACTION_PKBEAT));
        waitFor("beat", () -> pings.get() == 3);
        // RECONNECT: the relay dropped the socket; the alarm brings it back at once.
        int hellos = standIn.hellos.size();
        standIn.dropSockets();
        waitFor("retry armed", () -> alarm(ViewerService.ACTION_RECONNECT) != null && s.socket == null);
        deliver(alarm(ViewerService.ACTION_RECONNECT));
        assertNotNull("reconnecting", s.socket);
        waitFor("open again", () -> standIn.hellos.size() > hellos && "open".equals(ViewerHub.getStore().connection));
    }

    @Test
    public void silentNetworkIsLearnedAndTheDeadSocketDropped() throws Exception {
        standIn.relay.server.setDispatcher(new Tap(standIn.relay.server.getDispatcher()));
        // On battery: what a keepalive costs is learned only then.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        standIn.pair();
        SyncSession s = ViewerHub.getHub();
        String net = ViewFactory.getNetworkType();
        SecureRecordStore st = SecureRecordStore.Companion.get(app);
        assertEquals(240000L, s.getKeepAliveInterval());
        // Once live with the config, the viewer reports its version, and the phone's late ack of it
        // would answer the ping below: the network goes silent only after the phone took it.
        waitFor("version report taken", () -> fromWorker(() -> {
            if (!s.live || s.testCallUrl == null) return false;
            for (Object r : s.records.values()) if (((SyncRecord) r).key.equals("vr") && ((SyncRecord) r).state == 0) return false;
            return true;
        }));
        // The network drops what the viewer sends: the keepalive ping goes unanswered for 15 s, so
        // 4 min is too long here; 4 min / 1.5 is kept, and the socket is replaced.
        silent = true;
        deliver(alarm(ViewerService.ACTION_KEEPALIVE));
        WebSocket first = s.socket;
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        waitFor("learned", () -> st.getLong("ka_" + net, 0L) == 160000L);
        assertEquals(240000L, st.getLong("ceil_" + net, 0L));
        assertEquals(160000L, s.getKeepAliveInterval());
        waitFor("new socket's hello lost", () -> s.socket != null && s.socket != first && lost.get() == 2);
        // Its hello was lost too, and the relay never answers: after 20 s the watchdog drops it, and
        // with a screen in front the next try starts at once.
        WebSocket second = s.socket;
        silent = false;
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        waitFor("dropped and open again", () -> s.socket != second && "open".equals(ViewerHub.getStore().connection));
    }

    @Test
    public void networkLossReturnAndChange() throws Exception {
        standIn.pair();
        NetworkWatcher w = null;
        for (ConnectivityManager.NetworkCallback cb : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            if (cb instanceof NetworkWatcher && ((NetworkWatcher) cb).kind == 0) w = (NetworkWatcher) cb;
        }
        assertNotNull("the session watches the default network", w);
        Network a = ShadowNetwork.newInstance(101);
        w.onAvailable(a);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("connected", () -> "Connected".equals(connText()) && "open".equals(ViewerHub.getStore().connection));
        w.onLost(a);
        waitFor("no network", () -> "No Network".equals(connText()));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        w.onCapabilitiesChanged(a, validated);
        waitFor("back", () -> "Connected".equals(connText()));
        // Connected but not validated for 5 s counts as lost.
        w.onCapabilitiesChanged(a, ShadowNetworkCapabilities.newInstance());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor("unvalidated", () -> "No Network".equals(connText()));
        w.onCapabilitiesChanged(a, validated);
        waitFor("validated", () -> "Connected".equals(connText()));
        // Another network (Wi-Fi after mobile data): the socket is made again on it.
        int hellos = standIn.hellos.size();
        w.onAvailable(ShadowNetwork.newInstance(102));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor("new socket", () -> standIn.hellos.size() == hellos + 1 && "open".equals(ViewerHub.getStore().connection));
    }

    @Test
    public void removingThisPhoneStopsTheService() throws Exception {
        standIn.pair();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StandInRule.click(settings.getWindow().getDecorView(), "Remove This Phone");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent[] stopped = new Intent[1];
        waitFor("service stopped", () -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
        assertEquals(ViewerService.class.getName(), stopped[0].getComponent().getClassName());
        assertNull(alarm(ViewerService.ACTION_KEEPALIVE));
        // A late start (a sticky restart) finds no pairing and stops at once.
        standIn.service.withIntent(null).startCommand(0, 9);
        assertTrue(shadowOf(standIn.service.get()).isStoppedBySelf());
    }

    static JSONObject obj(String... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The relay's dispatcher with the network between: counts pings, and loses frames while silent. */
    final class Tap extends Dispatcher {
        final Dispatcher inner;

        Tap(Dispatcher inner) {
            this.inner = inner;
        }

        @Override
        public MockResponse dispatch(RecordedRequest req) throws InterruptedException {
            MockResponse res = inner.dispatch(req);
            WebSocketListener in = res.getWebSocketListener();
            if (in == null) return res;
            return res.withWebSocketUpgrade(new StandInRule.Forward(in) {
                @Override
                public void onMessage(WebSocket ws, String text) {
                    if (text.contains("\"t\":\"ping\"")) pings.incrementAndGet();
                    if (silent) lost.incrementAndGet();
                    else in.onMessage(ws, text);
                }
            });
        }
    }
}
