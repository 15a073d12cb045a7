/*
 * Function0 that runs one deferred step on a HubActivity, chosen by mode. Mode 0 finishes the
 * activity. Mode 1 syncs FLAG_SECURE with the stored privacy setting and re-renders from
 * ViewerHub's store. Any other mode hands off to an ActionRunnable of mode 4 on the UI thread.
 */
package app.core;

import android.view.Window;
import android.view.WindowManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Deferred actions on a {@link HubActivity}, selected by mode. */
public final class HubActivityAction extends Lambda implements Function0 {
    public final int mode;
    public final HubActivity activity;

    public HubActivityAction(HubActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        HubActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.finish();
                return Unit.INSTANCE;
            case 1:
                // A finishing activity is neither re-flagged nor re-rendered.
                if (!activity.isFinishing()) {
                    Window window = activity.getWindow();
                    boolean privacyEnabled = SecureRecordStore.Companion.get(activity).isPrivacyEnabled();
                    // A null window skips only the flag update; rendering still runs.
                    if (window != null) {
                        if (privacyEnabled) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                    activity.render(ViewerHub.getStore());
                }
                return Unit.INSTANCE;
            default:
                // runOnUiThread runs the action at once when already on the UI thread, and
                // otherwise posts it.
                activity.runOnUiThread(new ActionRunnable(4, activity));
                return Unit.INSTANCE;
        }
    }
}
