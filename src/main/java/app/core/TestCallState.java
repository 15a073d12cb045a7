package app.core;

/** The state of a Try It (Beta) test call, "asked" at first, with its timestamp, pending text
    and callback. */
public final class TestCallState {
    public final long timestamp;
    public String state;
    public String pendingText;
    public Runnable callback;

    public TestCallState(long timestamp) {
        this.timestamp = timestamp;
        // Every test call starts as "asked"; pendingText and callback stay null until set.
        this.state = "asked";
    }
}
