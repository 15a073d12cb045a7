package cc.raltador.morsehub.viewer;

import app.core.Alert;
import app.core.CallNotifier;
import app.core.OwnerTask;
import app.core.SyncSession;
import app.core.ViewerHub;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The buttons of the notifications CallNotifier posts: Answer ("pickup") and Voicemail
 * ("decline") of a call, Mark Read ("read") of a text, and Cancel ("pkcancel") of the notice that
 * calls are now picked up here. Extra "key" names the alert.
 */
public final class ActionReceiver extends BroadcastReceiver {
    // The prefix CallNotifier.buildAction puts before the button's name.
    public static final String PREFIX = "cc.raltador.morsehub.viewer.ALERT_";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String key = intent.getStringExtra("key");
        if (action == null || !action.startsWith(PREFIX) || key == null) return;
        String name = action.substring(PREFIX.length());
        SyncSession hub = ViewerHub.getHub();
        switch (name) {
            case "pickup":
            case "decline": {
                // A button of an older call's notification does nothing to the current call.
                Alert call = CallNotifier.activeCall;
                if (call != null && !call.key.equals(key)) return;
                // As the call screen's buttons do: silence the notification, then send the action.
                CallNotifier.repostCall(context);
                ViewerHub.sendCallAction(name);
                return;
            }
            case "read":
                if (hub != null) ViewerHub.workerHandler.post(() -> hub.markRead(key));
                return;
            case "pkcancel":
                // Cancel turns Pick Up Calls off by hand, as its switch does.
                if (hub != null) ViewerHub.workerHandler.post(new OwnerTask(hub, false, 2));
                context.getSystemService(NotificationManager.class).cancel(CallNotifier.notificationId(key));
                return;
        }
    }
}
