package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduledAction {
    public final String act;
    public final long delay;
    public boolean active;
    public Runnable task;

    /**
     * Starts active; task stays null until assigned.
     */
    public ScheduledAction(String act, long runDelay) {
        Intrinsics.checkNotNullParameter(act, "act");
        this.act = act;
        this.delay = runDelay;
        this.active = true;
    }
}
