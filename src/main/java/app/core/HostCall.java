package app.core;

import java.util.List;

/**
 * The host phone's current call (AppState.call): state is "ringing", "active" or "idle",
 * label the line the phone gives ("Call from …", "On call with …"), detail an optional second
 * line, actions what this viewer may send back.
 */
public final class HostCall {
    public final String state;
    public final String label;
    public final String detail;
    public final List<CallAction> actions;

    public HostCall(String state, String label, String detail, List<CallAction> actions) {
        this.state = state;
        this.label = label;
        this.detail = detail;
        this.actions = actions;
    }
}
