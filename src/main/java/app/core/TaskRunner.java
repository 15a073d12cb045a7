package app.core;

import org.json.JSONObject;

/**
 * Session work that needs nothing but the session, posted to ViewerHub.workerHandler; kind picks
 * the job, numbered as the callers number it.
 */
public final class TaskRunner implements Runnable {
    public final int kind;
    public final SyncSession session;

    public TaskRunner(SyncSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        SyncSession s = this.session;
        try {
            switch (this.kind) {
                case 3:
                    // "Trying Again" and the RECONNECT alarm: reconnect now, even while paused.
                    s.reconnect();
                    return;
                case 4:
                    // Dismiss on the "phone switched" banner.
                    s.dismissSwitch();
                    return;
                case 6:
                    // The KEEPALIVE alarm.
                    s.keepalive();
                    return;
                case 8:
                    // "Get New Code" of the pickup number check.
                    s.newCode();
                    return;
                case 11:
                    // The PKBEAT alarm: Pick Up Calls heartbeat.
                    s.pickupBeat();
                    return;
                case 12:
                    // "Try It (Beta)": start the carrier test call.
                    s.startBetaTest();
                    return;
                case 13:
                    // "Remove" in Pick Up Calls: the phone forgets this device's setup.
                    SyncSession.sendCommand(s, "forget", new JSONObject(), false);
                    return;
                case 16:
                    // Settings "Check for update".
                    s.checkForUpdate();
                    return;
                case 17:
                    // "Update" in the update prompt: download, check and install it.
                    s.checkForUpdate();
                    return;
                case 20:
                    // The service (re)started.
                    s.start();
                    return;
                case 22:
                    // The network stayed unvalidated for 5 s: treat it as lost.
                    s.setNetworkLost(true);
                    return;
                case 27:
                    // Menu "Mark All Read".
                    s.markAllRead();
                    return;
                default:
                    // Kinds 9, 10 and 19 are posted by DeviceTask ids that no caller uses.
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
