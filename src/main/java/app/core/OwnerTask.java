/*
 * Runs one small action picked by mode, casting the shared owner field to the type that mode needs
 * and using flag as its only boolean input. Modes 0, 2 and 5 send a JSON body through the
 * SyncSession's sendIfLive. Mode 1 stores flag as the "privacy" preference and then schedules a
 * refresh. Mode 3 reconnects the session. Every other mode treats owner as a Function1 callback.
 * Checked exceptions thrown inside run leave it unchecked through rethrow.
 */
package app.core;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class OwnerTask implements Runnable {
    public final Object owner;
    public final boolean flag;

    public final int mode;
    // The new name of mode 5.
    public final String name;

    /**
     * name is left null here because only the mode 5 branch reads it.
     */
    public OwnerTask(Object owner, boolean flag, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.flag = flag;
        this.name = null;
    }

    // Mode 5: the Name dialog of Pick Up Calls renames this phone.
    public OwnerTask(String name, SyncSession session) {
        this.mode = 5;
        this.owner = session;
        this.flag = false;
        this.name = name;
    }

    @Override
    public void run() {
        try {
        switch (mode) {
            case 0:
                SyncSession connection = (SyncSession) owner;
        boolean schedOn = flag;
        JSONObject schedBody = new JSONObject().put("on", schedOn);
        connection.sendIfLive("sched_on", schedBody, schedOn);
        return;
    
            case 1:
                SyncSession a = (SyncSession) owner;
        a.store.prefs.edit().putBoolean("privacy", flag).apply();
        a.scheduleRefresh();
        return;
    
            case 2:
                SyncSession session = (SyncSession) owner;
        boolean handOn = flag;
        JSONObject handBody = new JSONObject().put("on", handOn);
        session.sendIfLive("hand", handBody, handOn);
        return;
    
            case 3:
                SyncSession s = (SyncSession) owner;
        // A session that cannot sync or is paused is left alone. With flag set, a live socket is
        // closed and then reopened. Without flag, an open socket means nothing happens. With no
        // socket at all, the message count is reset before connecting.
        if (!s.canSync() || s.paused) return;
        if (flag && s.socket != null) {
            s.close();
        } else if (s.socket != null) {
            return;
        } else s.messageCount = 0;
        s.connect();
        return;
    
            case 5:
                SyncSession renamed = (SyncSession) owner;
        renamed.sendIfLive("rename", new JSONObject().put("name", name), false);
        return;
    
            default:
                Function1 cb = (Function1) owner;
        // flag true hands the callback null, and false hands it the offline text.
        cb.invoke(flag ? null : "Offline · Retry when it's back");
        return;
    

        }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
