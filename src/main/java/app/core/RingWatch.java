package app.core;

/**
 * Watches a call picked up for this phone until it rings here. answered and rejected are set when
 * this phone's own call state shows it; past the deadline (elapsedRealtime ms) MultiTask kind 4
 * gives up.
 */
public final class RingWatch {
    public final long deadline;
    public boolean answered;
    public boolean rejected;

    public RingWatch(long deadline) {
        this.deadline = deadline;
    }

    public final long deadline() {
        return deadline;
    }
}
