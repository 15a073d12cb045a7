/*
 * Wraps one call-screen button action as a zero-argument Kotlin function. The constructor binds a
 * CallActivity and an action code, and invoke dispatches on that code: it either passes a command
 * string to the activity's act method or opens a settings screen for the pending setup issue.
 */
package app.core;

import android.content.Intent;

import cc.raltador.morsehub.viewer.CallActivity;
import cc.raltador.morsehub.viewer.PickupSetupActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Call screen actions: 0 ends the call, 1 opens the fix for the pending setup issue,
// 2 picks up, anything else declines.
public final class CallActionLambda extends Lambda implements Function0 {
    public final int action;
    public final CallActivity activity;

    public CallActionLambda(CallActivity callActivity, int action) {
        // Arity 0 matches Function0, since invoke takes no arguments.
        super(0);
        this.action = action;
        this.activity = callActivity;
    }

    /**
     * Every branch returns Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        CallActivity callActivity = this.activity;
        switch (this.action) {
            case 0:
                callActivity.act("end");
                return Unit.INSTANCE;
            case 1: {
                // The issue name comes from the shared ViewerHub store. areEqual accepts null, so
                // a null or unknown value matches neither branch and nothing opens.
                String fixNeeded = ViewerHub.getStore().fixNeeded;
                if (Intrinsics.areEqual(fixNeeded, "phone")) {
                    callActivity.startActivity(new Intent(callActivity, PickupSetupActivity.class).putExtra("perms", true));
                } else if (Intrinsics.areEqual(fixNeeded, "battery")) {
                    BatterySettings.open(callActivity);
                }
                return Unit.INSTANCE;
            }
            case 2:
                callActivity.act("pickup");
                return Unit.INSTANCE;
            default:
                callActivity.act("decline");
                return Unit.INSTANCE;
        }
    }
}
