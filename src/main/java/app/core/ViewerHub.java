package app.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Process-wide state: the current AppState, the sync session (when paired) and the two handlers.
 * Session state is plain maps, so every piece of session work is posted to workerHandler (one
 * thread); callbacks that touch views go to mainHandler.
 */
public final class ViewerHub {
    public static final ViewerHub instance = new ViewerHub();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler workerHandler;
    // Screens register here on resume; StateTask(4), posted by the session after each publish,
    // runs them.
    public static final CopyOnWriteArrayList<Function0> listeners = new CopyOnWriteArrayList<>();
    // The picture attached per thread key, until it is sent or removed (main thread only).
    public static final Map<String, PreparedImage> pending = new HashMap<>();
    public static volatile Context appContext;
    // The default network last reported to NetworkWatcher(0).
    public static volatile Network network;
    public static volatile SyncSession hub;
    // Replaced as a whole by the session's publish step, never changed in place.
    public static volatile AppState store = new AppState();

    static {
        HandlerThread worker = new HandlerThread("mh-sync");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    private ViewerHub() {
    }

    /**
     * Safe to call from every screen and the service: the first call keeps the application
     * context and registers the network watcher, and the session is made once the store is paired
     * (so a call after pairing starts it).
     */
    public static synchronized void initialize(Context ctx) {
        if (appContext == null) {
            appContext = ctx.getApplicationContext();
            ApkUpdater.finishInstall(appContext);
            try {
                ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
                if (cm != null) cm.registerDefaultNetworkCallback(new NetworkWatcher(0));
            } catch (Exception e) {
                // Without the callback the session still reconnects on its own timers.
                ErrorLogger.INSTANCE.log("network watch", e);
            }
        }
        SecureRecordStore records = SecureRecordStore.Companion.get(appContext);
        if (hub == null && records.isPaired()) {
            hub = new SyncSession(appContext, records);
        }
    }

    public static SyncSession getHub() {
        return hub;
    }

    public static AppState getStore() {
        return store;
    }

    // Asks the session to fetch and decrypt a blob; cb gets the bytes, or null on failure.
    public static void fetchBlob(AttachmentRef ref, Function1 cb) {
        SyncSession s = hub;
        if (s == null) {
            mainHandler.post(new FixedResultRunner(cb, 5));
            return;
        }
        workerHandler.post(new BackgroundTask(ref, s, cb));
    }

    // Bytes of a blob already fetched in this process, or null.
    public static byte[] getBlob(String id) {
        SyncSession s = hub;
        if (s == null) return null;
        synchronized (s.blobCache) {
            return (byte[]) s.blobCache.get(id);
        }
    }

    // Sends a call action ("pickup", "decline", "end") to the host phone.
    public static void sendCallAction(String action) {
        SyncSession s = hub;
        if (s != null) workerHandler.post(new ActionTask(1, s, action));
    }

    // Retry a failed text (MessageTask mode 0).
    public static void retrySend(String itemId, Function1 cb) {
        SyncSession s = hub;
        if (s != null) workerHandler.post(new MessageTask(s, itemId, cb, 0));
    }

    // Cancel a pending send (MessageTask mode 2).
    public static void cancelSend(String itemId, Function1 cb) {
        SyncSession s = hub;
        if (s != null) workerHandler.post(new MessageTask(s, itemId, cb, 2));
    }

    // Call back the address of a stored record through the host phone (MessageTask default).
    public static void callBack(String itemId, Function1 cb) {
        SyncSession s = hub;
        if (s != null) workerHandler.post(new MessageTask(s, itemId, cb, 3));
    }

    /**
     * "Pair Again": the session is dropped and the texts on this phone erased on the worker; then
     * runs afterwards on the main thread.
     */
    public static void unpair(final Function0 then) {
        workerHandler.post(() -> {
            SyncSession s = hub;
            hub = null;
            if (s != null) s.close();
            if (appContext != null) SecureRecordStore.Companion.get(appContext).reset();
            store = new AppState();
            mainHandler.post(then::invoke);
        });
    }

    // Privacy mode: codes and copied text are treated as sensitive. It defaults to on.
    public static boolean isPrivacyOn() {
        Context c = appContext;
        return c == null || SecureRecordStore.Companion.get(c).isPrivacyEnabled();
    }

    // Copies text flagged as sensitive, so the system clipboard preview hides it.
    public static void copySensitiveText(Context ctx, String text) {
        ClipData clip = ClipData.newPlainText("MorseHub", text);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(clip);
    }
}
