/*
 * Holds a plan id, a name and a list of integer pairs as immutable values. copy makes a new plan
 * that keeps the id and takes each other field either from the old plan or from its arguments.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

/** A plan: its id, its name and its list of windows. */
public final class Plan {
    public final String planId;
    public final String name;
    public final List<Pair<Integer, Integer>> windows;

    public Plan(String id, String name, List<Pair<Integer, Integer>> win) {
        this.planId = id;
        this.name = name;
        this.windows = win;
    }

    /** Copies a plan; bit 2 of mask keeps its name, bit 4 its windows. */
    public static Plan copy(Plan plan, String name, List<Pair<Integer, Integer>> win, int mask) {
        // Example: mask 6 keeps both the old name and the old windows, while mask 0 uses the given
        // name and win. planId is always copied.
        List windows = win;
        if ((mask & 2) != 0) {
            name = plan.name;
        }
        if ((mask & 4) != 0) {
            windows = plan.windows;
        }
        return new Plan(plan.planId, name, windows);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plan)) return false;
        Plan plan = (Plan) o;
        if (!Objects.equals(planId, plan.planId)) return false;
        if (!Objects.equals(name, plan.name)) return false;
        return Objects.equals(windows, plan.windows);
    }

    @Override
    public final int hashCode() {
        // planId, name and windows must be non-null, or hashCode throws.
        int result = planId.hashCode() * 31;
        result = (name.hashCode() + result) * 31;
        return windows.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Plan(id=" + planId + ", name=" + name + ", win=" + windows + ")";
    }
}
