/*
 * No-argument callback bound to a PickupSetupActivity whose kind chooses the effect: kind 0 calls
 * go() on the activity, and any other kind finishes it. It returns Unit, so it fits where a Kotlin
 * () -> Unit is expected.
 */
package app.core;

import cc.raltador.morsehub.viewer.PickupSetupActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PickupSetupAction extends Lambda implements Function0 {
    public final int kind;
    public final PickupSetupActivity activity;

    public PickupSetupAction(PickupSetupActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.go();
                return Unit.INSTANCE;
            default:
                this.activity.finish();
                return Unit.INSTANCE;
        }
    }
}
