package app.core;

/** One prompt's state, "asked" at first, with its timestamp, pending text
    and callback. */
public final class PromptState {
    public final long timestamp;
    public String state;
    public String pendingText;
    public Runnable callback;

    public PromptState(long timestamp) {
        this.timestamp = timestamp;
        // Every prompt starts as "asked"; pendingText and callback stay null until set.
        this.state = "asked";
    }
}
