/*
 * Receives PackageInstaller status broadcasts and records each outcome through
 * ApkUpdater.setStatus, keyed by the "ref" extra or "self". When the installer needs the user, it
 * launches the installer's confirm intent and also posts a notification that reopens it. Success
 * deletes the downloaded APK file. Any other status also deletes it, clears the stored upd_ref and
 * upd_to entries, and reports the status code.
 */
package cc.raltador.morsehub.viewer;

import app.core.ApkUpdater;
import app.core.CallNotifier;
import app.core.SecureRecordStore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String ref = intent.getStringExtra("ref");
        // An empty ref is treated like a missing one, so both report under "self".
        if (ref == null || ref.length() == 0) ref = null;
        String r = ref != null ? ref : "self";
        // A broadcast with no status reads as -999 and takes the failure branch, which reports
        // "install-999".
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirm intent nothing is recorded, and the earlier status stays.
            if (confirm == null) return;
            ApkUpdater.setStatus(ctx, r, "waiting", null);
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { ctx.startActivity(confirm); } catch (Exception ignored) { }
            try {
                // Reusing id 8 replaces an earlier notification with that id, and
                // FLAG_UPDATE_CURRENT refreshes the pending intent with this confirm intent, so
                // the notification still works if the direct launch above failed.
                PendingIntent pi = PendingIntent.getActivity(ctx, 8, confirm,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                ctx.getSystemService(NotificationManager.class).notify(8,
                        new Notification.Builder(ctx, "texts")
                                .setSmallIcon(R.drawable.ic_stat)
                                .setColor(CallNotifier.accentColorByScheme(ctx))
                                .setContentTitle("Update Ready")
                                .setContentText("Open to install")
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .build());
            } catch (Exception ignored) { }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            ApkUpdater.getApkFile(ctx).delete();
            ApkUpdater.setStatus(ctx, r, "installed", null);
        } else {
            ApkUpdater.getApkFile(ctx).delete();
            SecureRecordStore.Companion.get(ctx).prefs
                    .edit()
                    .remove("upd_ref")
                    .remove("upd_to")
                    .apply();
            ApkUpdater.setStatus(ctx, r, "failed", "install" + status);
        }
    }
}
