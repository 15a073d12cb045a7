package app.core;

import android.content.Intent;

import cc.raltador.morsehub.viewer.PickupActivity;
import cc.raltador.morsehub.viewer.PickupSetupActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The buttons and rows of the Pick Up Calls screen, by kind: 0 the phone access or battery fix,
 * 1 Try It (Beta), 2 Ringtone, 3 Name, 4 and 7 Set Up, 5 Remove, 6 back, 8 the Pick Up Calls
 * switch, 9 the Schedule switch, 10 Edit Schedule, 11 Cancel and 12 OK of the forward notice.
 */
public final class PickupActionFunction extends Lambda implements Function0 {
    public final PickupActivity activity;
    public final int kind;

    public PickupActionFunction(PickupActivity activity, int kind) {
        super(0);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        PickupActivity a = this.activity;
        switch (kind) {
            case 0: {
                // The same fixes as the call screen's button offers.
                String fix = ViewerHub.getStore().fixNeeded;
                if ("phone".equals(fix)) {
                    a.startActivity(new Intent(a, PickupSetupActivity.class).putExtra(PickupSetupActivity.EXTRA_PERMS, true));
                } else if ("battery".equals(fix)) {
                    BatterySettings.open(a);
                }
                break;
            }
            case 1:
                a.tryBeta();
                break;
            case 2:
                a.pickTone();
                break;
            case 3:
                a.rename();
                break;
            case 4:
            case 7:
                a.setUp();
                break;
            case 5:
                a.confirmRemove();
                break;
            case 6:
                a.finish();
                break;
            case 8:
                a.flipMain();
                break;
            case 9:
                a.flipSched();
                break;
            case 10:
                a.openEditor();
                break;
            case 11: {
                // Cancel: calls stop coming here, as when the Pick Up Calls switch is turned off.
                SyncSession hub = ViewerHub.getHub();
                if (hub != null) ViewerHub.workerHandler.post(new OwnerTask(hub, false, 2));
                break;
            }
            default: {
                // OK: nothing to ask of the MorseHub phone; the notice is the session's to drop.
                SyncSession hub = ViewerHub.getHub();
                if (hub != null) ViewerHub.workerHandler.post(hub::dropForward);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
