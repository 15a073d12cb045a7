package app.core;

import cc.raltador.morsehub.viewer.ScheduleActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Deferred actions on a {@link ScheduleActivity}, selected by kind. */
public final class ScheduleAction extends Lambda implements Function0 {
    public final int kind;
    public final ScheduleActivity activity;

    public ScheduleAction(ScheduleActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        ScheduleActivity activity = this.activity;
        // Kinds 0 and 3 both save, and kinds 1, 4 and 5 all go back. Kind 2 starts a new plan. Any
        // other value, negatives included, adds time.
        switch (this.kind) {
            case 0:
                activity.save();
                return Unit.INSTANCE;
            case 1:
                activity.onBackPressed();
                return Unit.INSTANCE;
            case 2:
                activity.newPlan();
                return Unit.INSTANCE;
            case 3:
                activity.save();
                return Unit.INSTANCE;
            case 4:
                activity.onBackPressed();
                return Unit.INSTANCE;
            case 5:
                activity.onBackPressed();
                return Unit.INSTANCE;
            default:
                activity.addTime();
                return Unit.INSTANCE;
        }
    }
}
