package app.core;

/**
 * Session work with one string (an id, a key or an action), posted to ViewerHub.workerHandler or
 * run later by the session's scheduler; kind picks the job.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final SyncSession session;
    public final String arg;

    public ActionTask(int kind, SyncSession session, String arg) {
        this.kind = kind;
        this.session = session;
        this.arg = arg;
    }

    @Override
    public final void run() {
        SyncSession s = this.session;
        switch (this.kind) {
            case 1:
                // ViewerHub.sendCallAction: a call action ("pickup", "decline", "end") for the host.
                s.callAction(this.arg);
                return;
            case 7:
                // Dismiss on a health banner; arg is its key.
                s.hideHealth(this.arg);
                return;
            case 10:
                // Hide on a relay notice; arg is the banner id.
                s.hideBanner(this.arg);
                return;
            case 11:
                // 3 s after a dial request was sent; arg is the dial record's id.
                s.dialTimeout(this.arg);
                return;
            default:
                // 14: a call back through the phone for a stored record succeeded; arg is its id.
                s.callBackDone(this.arg);
        }
    }
}
