/*
 * Runnable that calls one of two static MainActivity focus methods on the given activity, chosen
 * by which: 0 picks focusPausedRetry, any other value focusListOnResume.
 */
package app.core;

import cc.raltador.morsehub.viewer.MainActivity;

public final class MainActivityRunner implements Runnable {
    public final int which;
    public final MainActivity activity;

    public MainActivityRunner(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    public final void run() {
        switch (this.which) {
            case 0:
                MainActivity.focusPausedRetry(this.activity);
                return;
            default:
                MainActivity.focusListOnResume(this.activity);
                return;
        }
    }
}
