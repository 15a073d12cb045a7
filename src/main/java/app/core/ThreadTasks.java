/*
 * Runs one of three ThreadActivity actions chosen by its kind. Kind 0 calls selectNewest, kind 1
 * calls markThreadRead, and any other kind redraws the screen and manages the playback tick.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

public final class ThreadTasks implements Runnable {
    public final int kind;
    public final ThreadActivity activity;

    public ThreadTasks(ThreadActivity threadActivity, int kind) {
        this.kind = kind;
        this.activity = threadActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ThreadActivity.selectNewest(this.activity);
                return;
            case 1:
                ThreadActivity.markThreadRead(this.activity);
                return;
            default:
                // Redraw, then keep ticking every 500 ms while something is playing.
                this.activity.redraw();
                // Removing the pending tick first keeps at most one queued on the handler, so
                // repeated runs never stack ticks.
                this.activity.main.removeCallbacks(this.activity.playerTick);
                if (PlaybackState.currentSource != null) {
                    this.activity.main.postDelayed(this.activity.playerTick, 500L);
                }
                return;
        }
    }
}
