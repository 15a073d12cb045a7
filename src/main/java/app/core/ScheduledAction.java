/*
 * Holds an action name with its delay and an optional Runnable. New instances start active, and
 * both the flag and the task can be changed later.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduledAction {
    public final String act;
    public final long delay;
    public boolean active;
    public Runnable task;

    public ScheduledAction(String act, long delay) {
        Intrinsics.checkNotNullParameter(act, "act");
        this.act = act;
        this.delay = delay;
        this.active = true;
    }
}
