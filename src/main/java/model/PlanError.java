package model;

/**
 * Why a schedule can't be saved: the plan, the window (-1 for the plan as a whole), the message,
 * and the field to focus ("name", "add", "from" or "to").
 */
public final class PlanError {
    public final int planIndex;
    public final int windowIndex;
    public final String message;
    public final String field;

    public PlanError(int planIndex, int windowIndex, String message, String field) {
        this.planIndex = planIndex;
        this.windowIndex = windowIndex;
        this.message = message;
        this.field = field;
    }
}
