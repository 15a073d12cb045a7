package app.core;

import kotlin.jvm.functions.Function1;

/**
 * Tells the schedule screen (on the main thread) whether its schedule went out: null when sent,
 * else why not. The phone's own answer comes later through the session's state.
 */
public final class ChangeNotifyTask implements Runnable {
    public final Function1 done;
    public final boolean ok;

    // SchedulePoster passes its session too; the answer needs nothing from it.
    public ChangeNotifyTask(Function1 done, boolean ok, SyncSession session) {
        this.done = done;
        this.ok = ok;
    }

    @Override
    public final void run() {
        // sendPickupRequest gives false only when nothing could be sent: this Client has no live link.
        done.invoke(ok ? null : PickupSchedule.INSTANCE.messageFor("notLive", "another phone"));
    }
}
