package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppState;
import app.core.CallNotifier;
import app.core.Conversation;
import app.core.SecureRecordStore;
import app.core.SyncSession;
import app.core.ViewerHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreStandIn;
import standin.RelayStandIn;

/**
 * One stand-in relay and host phone (stubs/standin) per test, and the app paired with it as a user
 * pairs: a code made on the phone, typed into PairActivity, then the service started as the system
 * starts it. Robolectric runs many tests in one class loader while the app keeps its session in
 * statics made once per process, so those are set back to a fresh process before each test.
 */
public final class StandInRule extends ExternalResource {
    public interface Cond {
        boolean ok() throws Exception;
    }

    public RelayStandIn relay;
    /** Every hello frame the viewer sent, in order (read from the relay's side of the socket). */
    public final List<JSONObject> hellos = new CopyOnWriteArrayList<>();
    public ServiceController<ViewerService> service;
    private final OkHttpClient http = new OkHttpClient();

    @Override
    protected void before() throws Throwable {
        AndroidKeyStoreStandIn.installIfMissing();
        freshProcess();
        CallNotifier.shownKeys.clear();
        relay = new RelayStandIn();
        relay.start(0);
        relay.server.setDispatcher(new HelloTap());
        Context app = RuntimeEnvironment.getApplication();
        ViewerHub.initialize(app);
        app.getSharedPreferences("viewer", 0).edit().putString("relay", relay.url()).commit();
    }

    @Override
    protected void after() {
        if (service != null) service.destroy();
        try {
            freshProcess();
            // The relay's ends of the sockets go too, or the server waits for them to close.
            dropSockets();
            relay.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the session and sets the process-wide state as a new process has it. */
    static void freshProcess() throws Exception {
        SyncSession old = ViewerHub.hub;
        ViewerHub.hub = null;
        if (old != null) onWorker(old::close);
        // A closed session's own timers (refresh, reconnect) would bring it back in the next test.
        ViewerHub.workerHandler.removeCallbacksAndMessages(null);
        ViewerHub.appContext = null;
        ViewerHub.store = new AppState();
        ViewerHub.listeners.clear();
        if (SecureRecordStore.instance != null) SecureRecordStore.instance.close();
        SecureRecordStore.instance = null;
    }

    /** The relay drops every viewer socket, as a relay restart does. */
    public void dropSockets() {
        synchronized (relay) {
            for (RelayStandIn.Device d : relay.devices.values()) for (WebSocket ws : d.sockets) ws.close(1001, "going away");
        }
    }

    /** Pairs through PairActivity with a new code, starts ViewerService and waits for the backlog. */
    public SyncSession pair() throws Exception {
        String code = host("code", "{}").getString("code");
        PairActivity a = Robolectric.buildActivity(PairActivity.class).setup().get();
        a.code.setText(code);
        click(a.getWindow().getDecorView(), "Pair");
        waitFor("paired", () -> ViewerHub.getHub() != null);
        service = Robolectric.buildService(ViewerService.class).create().startCommand(0, 1);
        waitFor("synced", () -> ViewerHub.getStore().live && "open".equals(ViewerHub.getStore().connection));
        return ViewerHub.getHub();
    }

    /** POSTs to the stand-in's admin API (/host/...). */
    public JSONObject host(String what, String json) throws Exception {
        Request r = new Request.Builder().url(relay.url() + "/host/" + what)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build();
        try (Response res = http.newCall(r).execute()) {
            return new JSONObject(res.body().string());
        }
    }

    /** The records the relay stored, opened by the phone, of one kind. */
    public List<JSONObject> records(String kind) throws Exception {
        JSONArray all = host("records", "{}").getJSONArray("items");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("k").equals(kind)) out.add(all.getJSONObject(i));
        return out;
    }

    /** Waits up to 15 s, running the main looper (and with it the clock the worker's delays use). */
    public static void waitFor(String what, Cond cond) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (cond.ok()) return;
            Thread.sleep(50);
        }
        fail("timeout: " + what);
    }

    /** Runs r on the session's thread and waits for it, as the screens' posted work runs. */
    public static void onWorker(Runnable r) throws Exception {
        fromWorker(() -> {
            r.run();
            return null;
        });
    }

    /**
     * Runs read on the session's thread, where session state is written, and returns its result;
     * a failure is thrown here, so the worker thread lives on for the next test.
     */
    public static <T> T fromWorker(Callable<T> read) throws Exception {
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        ViewerHub.workerHandler.post(() -> {
            try {
                out[0] = read.call();
            } catch (Throwable t) {
                out[1] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue("worker answered", done.await(10, TimeUnit.SECONDS));
        if (out[1] != null) throw new IllegalStateException((Throwable) out[1]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    public static Conversation thread(String key) {
        for (Conversation c : ViewerHub.getStore().threads) if (c.key.equals(key)) return c;
        return null;
    }

    /** Every text the views under root show, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Clicks the shown view whose text is text, or the row that holds it and takes the click. */
    public static void click(View root, String text) {
        View v = clickable(root, text);
        assertTrue(text + " is enabled", v.isEnabled());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View clickable(View root, String text) {
        View v = find(root, text);
        if (v == null) fail("no view shows \"" + text + "\" in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The stand-in's own dispatcher, with each socket's hello noted on the way in. */
    final class HelloTap extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest req) {
            MockResponse res = relay.dispatch(req);
            WebSocketListener inner = res.getWebSocketListener();
            if (inner == null) return res;
            return res.withWebSocketUpgrade(new Forward(inner) {
                @Override
                public void onMessage(WebSocket ws, String text) {
                    try {
                        JSONObject f = new JSONObject(text);
                        if ("hello".equals(f.optString("t"))) hellos.add(f);
                    } catch (Exception ignored) {
                        // The relay answers a bad frame itself.
                    }
                    inner.onMessage(ws, text);
                }
            });
        }
    }

    /** A socket listener that hands every callback on to the relay's own; a wrapper overrides what it watches. */
    static class Forward extends WebSocketListener {
        final WebSocketListener inner;

        Forward(WebSocketListener inner) {
            this.inner = inner;
        }

        @Override
        public void onOpen(WebSocket ws, Response r) {
            inner.onOpen(ws, r);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            inner.onMessage(ws, text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            inner.onMessage(ws, bytes);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            inner.onClosing(ws, code, reason);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            inner.onClosed(ws, code, reason);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response r) {
            inner.onFailure(ws, t, r);
        }
    }
}
