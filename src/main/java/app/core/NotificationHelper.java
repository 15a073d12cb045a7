package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.R;
import cc.raltador.morsehub.viewer.ViewerService;

public final class NotificationHelper {

    // Ongoing notification on the "conn" channel that opens MainActivity.
    public static Notification buildNotification(Context ctx, String text) {
        // The "conn" channel must already exist, or the notification is not shown. Request code 0
        // makes every call share one PendingIntent, which FLAG_IMMUTABLE keeps unmodifiable.
        return new Notification.Builder(ctx, "conn")
                .setContentTitle("MorseHub Client")
                .setContentText(text).setSmallIcon(R.drawable.ic_stat)
                .setColor(CallNotifier.accentColorByScheme(ctx)).setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build();
    }

    // Starts ViewerService when the stored settings report a session.
    public static void startIfEnabled(NotificationHelper helper, Context ctx) {
        if (SecureRecordStore.Companion.get(ctx).isPaired()) {
            Intent intent = new Intent(ctx, ViewerService.class);
            try {
                // Once started this way, the service must call startForeground promptly or the
                // system stops it.
                ctx.startForegroundService(intent);
            } catch (Exception e) {
                // The system may refuse to start the service here; ignore it.
            }
        }
    }
}
