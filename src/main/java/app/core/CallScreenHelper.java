/*
 * Static helpers that let a call screen appear above the lock screen and switch the display on.
 */
package app.core;

import cc.raltador.morsehub.viewer.CallActivity;

public abstract class CallScreenHelper {
    public static void showOverLockScreen(final CallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(final CallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
