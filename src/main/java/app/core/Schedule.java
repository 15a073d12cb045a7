package app.core;

import java.util.List;

/**
 * The weekly Pick Up Calls schedule: whether it is on, its plans (1 to 8), and for each day from
 * Monday to Sunday the id of its plan, or null for a day off.
 */
public final class Schedule {
    public final boolean on;
    public final List<Plan> plans;
    public final List<String> days;

    public Schedule(boolean on, List<Plan> plans, List<String> days) {
        this.on = on;
        this.plans = plans;
        this.days = days;
    }
}
