/*
 * A zero-argument callback for a CallsActivity that either asks for CALL_PHONE or dials the number
 * at once. Both paths first mark the call as asked through CallUtils.
 */
package app.core;

import cc.raltador.morsehub.viewer.CallsActivity;

import java.util.List;

/** Kind 0 asks for the CALL_PHONE permission, keeping the number for later; any other kind
 *  places the call. */
public final class CallPermissionAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final CallsActivity activity;
    public final String number;

    public CallPermissionAction(CallsActivity activity, String number, int kind) {
        // super(0) gives the Kotlin lambda an arity of zero, matching Function0.
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.number = number;
    }

    @Override
    public final Object invoke() {
        final String toDial = number;
        final CallsActivity callsActivity = activity;
        switch (kind) {
            case 0:
            {
                // The number is stored on the activity before the request, because only the
                // request code, not the number, comes back with the permission result.
                callsActivity.pendingNumber = toDial;
                CallUtils.markCallAsked(callsActivity);
                callsActivity.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 31);
                return kotlin.Unit.INSTANCE;
            }
            default:
            {
                CallUtils.markCallAsked(callsActivity);
                // Only a non-null result from placeCall is shown to the user.
                String message = CallUtils.placeCall(callsActivity, toDial, CallKind.DIAL);
                if (message != null) {
                    callsActivity.toast(message);
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
