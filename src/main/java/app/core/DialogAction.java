/*
 * Dialog button listener whose action is fixed at construction by which; the dialog's own button
 * argument is ignored. Value 0 opens the settings screen at the "phone" section. Value 1 first
 * queues a TaskRunner built with 17 for the current hub on the worker handler, then opens the
 * "update" section. Any other value opens the system app-details screen for this package.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cc.raltador.morsehub.viewer.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DialogAction implements android.content.DialogInterface.OnClickListener {
    public final Activity host;
    public final int which;

    public DialogAction(Activity activity, int which) {
        this.which = which;
        this.host = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        Activity host = this.host;

        switch (this.which) {
            case 0: {
                Intrinsics.checkNotNullParameter(host, "$a");
                host.startActivity(new Intent(host, SettingsActivity.class).putExtra("section", "phone"));
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(host, "$a");
                SyncSession hub = ViewerHub.getHub();
                // With no hub the settings screen still opens; only the queued task is skipped.
                if (hub != null) {
                    TaskRunner task = new TaskRunner(hub, 17);
                    ViewFactory scheduler = hub.scheduler;
                    scheduler.getClass();
                    ViewerHub.workerHandler.post(task);
                }
                host.startActivity(new Intent(host, SettingsActivity.class).putExtra("section", "update"));
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(host, "$a");
                // startActivity throws when the device has no activity for this intent, and the
                // catch turns that into a short note instead of a crash.
                try {
                    host.startActivity(new Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + host.getPackageName())
                    ));
                } catch (Exception e) {
                    NoteBanner.show(host, "No such screen on this phone");
                }
                return;
            }
        }
    }
}
