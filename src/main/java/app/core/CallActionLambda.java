package app.core;

import android.content.Intent;

import cc.raltador.morsehub.viewer.CallActivity;
import cc.raltador.morsehub.viewer.PickupSetupActivity;

import h.g_2;
import s.a_2;
import t.e_2;
import t.f_2;

// Call screen actions: 0 ends the call, 1 opens the fix for the pending setup issue,
// 2 picks up, anything else declines.
public final class CallActionLambda extends f_2 implements a_2 {
    public final int action;
    public final CallActivity activity;

    public CallActionLambda(CallActivity callActivity, int action) {
        super(0);
        this.action = action;
        this.activity = callActivity;
    }

    /**
     * Every branch returns g_2.c.
     */
    @Override
    public final Object a() {
        CallActivity callActivity = this.activity;
        switch (this.action) {
            case 0:
                callActivity.act("end");
                return g_2.c;
            case 1: {
                // Any fixNeeded value other than "phone" or "battery" opens nothing.
                String fixNeeded = ViewerHub.status().fixNeeded;
                if (e_2.a(fixNeeded, "phone")) {
                    // The "perms" extra set to true is passed to PickupSetupActivity.
                    callActivity.startActivity(new Intent(callActivity, PickupSetupActivity.class).putExtra("perms", true));
                } else if (e_2.a(fixNeeded, "battery")) {
                    BatterySettings.open(callActivity);
                }
                return g_2.c;
            }
            case 2:
                callActivity.act("pickup");
                return g_2.c;
            default:
                callActivity.act("decline");
                return g_2.c;
        }
    }
}
