package cc.raltador.morsehub.viewer;

import app.core.CallNotifier;
import app.core.ErrorLogger;
import app.core.NotificationHelper;
import app.core.SecureRecordStore;
import core.SessionTask;
import app.core.SyncSession;
import core.ViewerState;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the sync session running. running is true between onCreate and
 * onDestroy.
 */
public final class ViewerService extends Service {
    public static final NotificationHelper Companion = new NotificationHelper();
    public static final String ACTION_RECONNECT = "cc.raltador.morsehub.viewer.RECONNECT";
    public static final String ACTION_KEEPALIVE = "cc.raltador.morsehub.viewer.KEEPALIVE";
    public static final String ACTION_PKBEAT = "cc.raltador.morsehub.viewer.PKBEAT";
    public static volatile boolean running = false;
    public static String lastText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CallNotifier.createChannels(this);
        lastText = "Connecting";
        // Goes foreground before initialize, so the foreground requirement is met even when
        // initialize throws.
        startForeground(1, NotificationHelper.buildNotification(this, "Connecting"));
        running = true;
        try {
            ViewerState.instance.initialize(this);
        } catch (Throwable t) {
            ErrorLogger.INSTANCE.log("service start", t);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a stored session the service stops and returns not sticky, so the system won't
        // restart it.
        if (!SecureRecordStore.Companion.get(this).hasSession()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each hash is confirmed with equals. An unrelated action with the same hash falls
            // through to the full start path.
            switch (action.hashCode()) {
                case -1914094484:
                    if (action.equals(ACTION_RECONNECT)) {
                        SyncSession h = ViewerState.getHub();
                        if (h != null) { ViewerState.workerHandler.post(new SessionTask(h, 3)); }
                        // Known actions only post work to an existing hub and never reinitialise
                        // state.
                        return Service.START_STICKY;
                    }
                    break;
                case -355239555:
                    if (action.equals(ACTION_KEEPALIVE)) {
                        SyncSession h = ViewerState.getHub();
                        if (h != null) { ViewerState.workerHandler.post(new SessionTask(h, 6)); }
                        return Service.START_STICKY;
                    }
                    break;
                case 1005232924:
                    if (action.equals(ACTION_PKBEAT)) {
                        SyncSession h = ViewerState.getHub();
                        if (h != null) { ViewerState.workerHandler.post(new SessionTask(h, 11)); }
                        return Service.START_STICKY;
                    }
                    break;
            }
        }
        // Unknown or absent actions, including a null intent on a sticky restart, reinitialise and
        // post task 20.
        ViewerState.instance.initialize(this);
        SyncSession h = ViewerState.getHub();
        if (h != null) { ViewerState.workerHandler.post(new SessionTask(h, 20)); }
        return Service.START_STICKY;
    }

}
