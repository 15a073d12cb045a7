package app.core;

import kotlin.jvm.internal.Intrinsics;

/**
 * Timeout for one step of a Try It test call (SyncSession.testCall). which picks the step: 0 for
 * "asked", 1 for "ticket", anything else for "watch".
 */
public final class TestCallTimeout implements Runnable {
    public final int which;

    public final SyncSession owner;
    public final TestCallState testCall;

    public TestCallTimeout(SyncSession owner, TestCallState testCall, int which) {
        this.which = which;
        this.owner = owner;
        this.testCall = testCall;
    }

    @Override
    public void run() {
        // Each branch acts only if testCall is still the owner's current state, so a timer that outlives
        // a replaced state does nothing.
        switch (which) {
            case 0:
            {
                // still "asked" when the timer fires: report no ticket and refresh.
                if (owner.testCall == testCall && Intrinsics.areEqual(testCall.state, "asked")) {
                    owner.reportBetaSeen(null, "noticket", false);
                    owner.scheduleRefresh();
                }
                return;
            }
            case 1:
            {
                // still "ticket" when the timer fires: report the line as unavailable.
                if (owner.testCall == testCall && Intrinsics.areEqual(testCall.state,
                        "ticket")) {
                    owner.reportBetaSeen("Test line is unavailable · Retry later", "noticket", false);
                    owner.scheduleRefresh();
                }
                return;
            }
            default:
            {
                // still "watch" when the timer fires: report no ring and refresh.
                if (owner.testCall == testCall && Intrinsics.areEqual(testCall.state, "watch")) {
                    owner.reportBetaSeen(null, "noring", false);
                    owner.scheduleRefresh();
                }
                return;
            }
        }
    }
}
