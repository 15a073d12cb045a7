/*
 * Holds a label, detail text and dismissable flag fixed at construction, plus a callback that can
 * be set later.
 */
package app.core;

public final class Action {
    public final String label;
    public final String detail;
    public final boolean dismissable;
    public Runnable callback;

    public Action(String label, String detail, boolean dismissable) {
        this.label = label;
        this.detail = detail;
        this.dismissable = dismissable;
    }
}
