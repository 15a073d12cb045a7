package app.core;

import cc.raltador.morsehub.viewer.ScheduleActivity;

import h.g_2;
import s.a_2;
import t.f_2;

/** Deferred actions on a {@link ScheduleActivity}, selected by step. */
public final class ScheduleAction extends f_2 implements a_2 {
    public final int step;
    public final ScheduleActivity activity;

    public ScheduleAction(ScheduleActivity activity, int step) {
        super(0);
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        ScheduleActivity activity = this.activity;
        // Steps 0 and 3 both save, and steps 1, 4 and 5 all go back. Step 2 starts a new plan. Any
        // other value, negatives included, adds time.
        switch (this.step) {
            case 0:
                activity.save();
                return g_2.c;
            case 1:
                activity.onBackPressed();
                return g_2.c;
            case 2:
                activity.newPlan();
                return g_2.c;
            case 3:
                activity.save();
                return g_2.c;
            case 4:
                activity.onBackPressed();
                return g_2.c;
            case 5:
                activity.onBackPressed();
                return g_2.c;
            default:
                activity.addTime();
                return g_2.c;
        }
    }
}
