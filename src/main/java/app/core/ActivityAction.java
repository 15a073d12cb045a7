package app.core;

import android.content.Intent;

import cc.raltador.morsehub.viewer.ComposeActivity;
import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.PairActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Main screen action chosen by kind. Kinds 0 and 1 return a size number rather than Unit, and any
 * kind above 6 opens ComposeActivity.
 */
public final class ActivityAction extends Lambda implements ChoiceCallback {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MainActivity a = activity;
                Intrinsics.checkNotNullParameter(a, "ctx");
                // Width in dp is widthPixels / density, truncated. For example, 720 px at density
                // 2.0 is 360 dp, giving 48; under 320 dp gives 40.
                int widthDp = (int) (a.getResources().getDisplayMetrics().widthPixels / a.getResources().getDisplayMetrics().density);
                return widthDp < 320 ? 40 : 48;
            }

            case 1: {
                MainActivity a = activity;
                Intrinsics.checkNotNullParameter(a, "ctx");
                int widthDp = (int) (a.getResources().getDisplayMetrics().widthPixels / a.getResources().getDisplayMetrics().density);
                return widthDp < 320 ? 10 : 12;
            }

            case 2: {
                final MainActivity activity = this.activity;
                activity.openAlertSettings();
                return Unit.INSTANCE;
            }

            case 3: {
                // The flag is set before render so that this render already sees it.
                activity.updateHidden = true;
                final MainActivity activity = this.activity;
                AppState viewerHubState = ViewerHub.getStore();
                activity.render(viewerHubState);
                return Unit.INSTANCE;
            }

            case 4: {
                final MainActivity activity = this.activity;
                activity.confirmPairAgain();
                return Unit.INSTANCE;
            }

            case 5: {
                final MainActivity activity = this.activity;
                // Pairing replaces the whole task.
                activity.startActivity(new Intent(activity, PairActivity.class).putExtra("why", "Pair again to continue").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
                return Unit.INSTANCE;
            }

            case 6: {
                ViewerHub viewerHub = ViewerHub.instance;
                final SyncSession viewerHubSession = ViewerHub.getHub();
                if (viewerHubSession != null) {
                    int n = 3;
                    TaskRunner taskS = new TaskRunner(viewerHubSession, n);
                    viewerHubSession.scheduler.getClass();
                    ViewerHub.workerHandler.post(taskS);
                }
                // The toast shows even when there is no session and nothing was posted.
                activity.toast("Trying Again");
                return Unit.INSTANCE;
            }
        }

        activity.startActivity(new Intent(activity, ComposeActivity.class));
        return Unit.INSTANCE;
    }
}
