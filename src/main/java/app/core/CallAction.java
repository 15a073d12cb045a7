package app.core;

/**
 * One action the host phone offers on its current call. name is the action sent back
 * ("pickup", "decline", "end"); label and busyLabel are the button texts, the second shown while
 * the action is pending.
 */
public final class CallAction {
    public final String name;
    public final String label;
    public final String busyLabel;

    public CallAction(String name) {
        this.name = name;
        // The same words as the call screen's buttons.
        switch (name) {
            case "pickup":
                this.label = "Answer";
                this.busyLabel = "Answering";
                break;
            case "decline":
                this.label = "Voicemail";
                this.busyLabel = "Sending to Voicemail";
                break;
            case "end":
                this.label = "Hang Up";
                this.busyLabel = "Hanging Up";
                break;
            default:
                this.label = name;
                this.busyLabel = name;
        }
    }
}
