/*
 * Runnable that forwards to one of two static PairActivity methods, chosen once by mode, so the
 * activity's pairing work can be queued as a task and run later.
 */
package app.core;

import cc.raltador.morsehub.viewer.PairActivity;

/**
 * Mode 0 calls showStatus on the activity, and every other mode calls pairTyped.
 */
public final class PairRunnable implements Runnable {
    public final int mode;
    public final PairActivity activity;

    public PairRunnable(PairActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PairActivity.showStatus(this.activity);
                return;
            default:
                PairActivity.pairTyped(this.activity);
                return;
        }
    }
}
