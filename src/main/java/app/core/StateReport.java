package app.core;

/** Hands the voice worker's state ("state", optional detail) to the session. */
public final class StateReport implements Runnable {
    public final SyncSession session;
    public final String state;
    public final String detail;

    public StateReport(SyncSession session, String state, String detail) {
        this.session = session;
        this.state = state;
        this.detail = detail;
    }

    @Override
    public final void run() {
        session.voiceReport(state, detail);
    }
}
