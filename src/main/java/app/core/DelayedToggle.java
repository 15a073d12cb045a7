package app.core;

import kotlin.jvm.internal.Intrinsics;

// Cancels the session's pending timer task, then either applies the state
// change at once or schedules task 22 to run after 5 seconds.
public final class DelayedToggle implements Runnable {
    public final boolean clearState;
    public final boolean reopen;
    public final SyncSession owner;

    public DelayedToggle(boolean clearState, boolean reopen, SyncSession owner) {
        this.clearState = clearState;
        this.reopen = reopen;
        this.owner = owner;
    }

    @Override
    public void run() {
        SyncSession session = owner;
        Intrinsics.checkNotNullParameter(session, "this$0");
        boolean clearState = this.clearState;
        boolean reopen = this.reopen;
        // A timer is already pending and no immediate change was asked for.
        if (!clearState && !reopen && session.networkTimer != null) {
            return;
        }
        TaskRunner taskRunner = session.networkTimer;
        ViewFactory scheduler = session.scheduler;
        if (taskRunner != null) {
            scheduler.getClass();
            ViewFactory.cancelPostedRunnable(taskRunner);
        }
        // Cleared before branching, so the immediate paths leave no pending timer.
        session.networkTimer = null;
        if (clearState) {
            session.setNetworkLost(false);
        } else if (reopen) {
            session.setNetworkLost(true);
        } else {
            // Stored in networkTimer so that a later run can cancel it before it fires.
            TaskRunner timer = new TaskRunner(session, 22);
            session.networkTimer = timer;
            scheduler.getClass();
            ViewFactory.postDelayed(timer, 5000L);
        }
    }
}
