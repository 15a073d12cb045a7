package app.core;

import cc.raltador.morsehub.viewer.PairActivity;

/**
 * Posts text to the activity. Mode 0 calls pairScanned, and every other mode calls pairCode with
 * the same text.
 */
public final class PairTask implements Runnable {
    public final int mode;
    public final PairActivity activity;
    public final String text;

    public PairTask(PairActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PairActivity.pairScanned(this.activity, this.text);
                return;
            default:
                PairActivity.pairCode(this.activity, this.text);
                return;
        }
    }
}
