package app.core;

import cc.raltador.morsehub.viewer.PairActivity;

/**
 * Mode 0 calls applyState on the activity, and every other mode calls handleState.
 */
public final class PairRunnable implements Runnable {
    public final int mode;
    public final PairActivity activity;

    public PairRunnable(PairActivity pairActivity, int i) {
        this.mode = i;
        this.activity = pairActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PairActivity.applyState(this.activity);
                return;
            default:
                PairActivity.handleState(this.activity);
                return;
        }
    }
}
