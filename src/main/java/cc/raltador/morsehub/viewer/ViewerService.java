/*
 * Foreground service that keeps the viewer's SyncSession at work while the phone is paired.
 * onCreate shows a "Connecting" foreground notification, sets running and initializes ViewerHub.
 * onStartCommand stops the service when it is unpaired; otherwise it posts a TaskRunner job for
 * the current SyncSession on ViewerHub's worker handler. Each of the three named actions posts its
 * own job code, and any other or missing action re-initializes ViewerHub and posts a default job.
 */
package cc.raltador.morsehub.viewer;

import app.core.CallNotifier;
import app.core.ErrorLogger;
import app.core.NotificationHelper;
import app.core.SecureRecordStore;
import app.core.TaskRunner;
import app.core.SyncSession;
import app.core.ViewerHub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ViewerService extends Service {
    public static final NotificationHelper Companion = new NotificationHelper();
    public static final String ACTION_RECONNECT = "cc.raltador.morsehub.viewer.RECONNECT";
    public static final String ACTION_KEEPALIVE = "cc.raltador.morsehub.viewer.KEEPALIVE";
    public static final String ACTION_PKBEAT = "cc.raltador.morsehub.viewer.PKBEAT";
    public static volatile boolean running = false;
    /**
     * Matches the text of the foreground notification built in onCreate.
     */
    public static String lastText = "";

    // HubActivity starts the service through this on every resume; it runs only while paired.
    public static void startIfEnabled(Context ctx) {
        NotificationHelper.startIfEnabled(Companion, ctx);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CallNotifier.createChannels(this);
        lastText = "Connecting";
        // The foreground notification goes up before ViewerHub.initialize, and a failure there is
        // only logged, so the service stays in the foreground either way.
        startForeground(1, NotificationHelper.buildNotification(this, "Connecting"));
        running = true;
        try {
            ViewerHub.initialize(this);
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
        // Pairing is checked on every start, action starts included; START_NOT_STICKY keeps the
        // system from recreating an unpaired service.
        if (!SecureRecordStore.Companion.get(this).isPaired()) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each case needs its equals guard because different strings can share a hashCode;
            // such a string breaks out to the default path below.
            switch (action.hashCode()) {
                case 1242322419:
                    if (action.equals(ACTION_RECONNECT)) {
                        SyncSession hub = ViewerHub.getHub();
                        if (hub != null) { ViewerHub.workerHandler.post(new TaskRunner(hub, 3)); }
                        return Service.START_STICKY;
                    }
                    break;
                case -1493789948:
                    if (action.equals(ACTION_KEEPALIVE)) {
                        SyncSession hub = ViewerHub.getHub();
                        if (hub != null) { ViewerHub.workerHandler.post(new TaskRunner(hub, 6)); }
                        return Service.START_STICKY;
                    }
                    break;
                case 335957749:
                    if (action.equals(ACTION_PKBEAT)) {
                        SyncSession hub = ViewerHub.getHub();
                        if (hub != null) { ViewerHub.workerHandler.post(new TaskRunner(hub, 11)); }
                        return Service.START_STICKY;
                    }
                    break;
            }
        }
        // A null intent, which the system delivers on a sticky restart, also takes this default
        // path.
        ViewerHub.initialize(this);
        SyncSession hub = ViewerHub.getHub();
        if (hub != null) { ViewerHub.workerHandler.post(new TaskRunner(hub, 20)); }
        return Service.START_STICKY;
    }

}
