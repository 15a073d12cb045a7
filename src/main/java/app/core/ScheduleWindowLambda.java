package app.core;

import cc.raltador.morsehub.viewer.ScheduleActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** A time field of the plan editor was set: side 0 is the start of window index, side 1 its end. */
public final class ScheduleWindowLambda extends Lambda implements Function1 {
    public final ScheduleActivity activity;
    public final int index;
    public final int side;

    public ScheduleWindowLambda(ScheduleActivity activity, int index, int side) {
        super(1);
        this.activity = activity;
        this.index = index;
        this.side = side;
    }

    @Override
    public final Object invoke(Object value) {
        Integer minutes = ((Number) value).intValue();
        if (side == 0) {
            activity.setTime(index, minutes, null);
        } else {
            activity.setTime(index, null, minutes);
        }
        return Unit.INSTANCE;
    }
}
