package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/** "Check This Number" of the pickup setup: the name and number go to the MorseHub phone. */
public final class CheckNumberTask implements Runnable {
    public final String name;
    public final String num;
    public final SyncSession hub;

    public CheckNumberTask(String name, String num, SyncSession hub) {
        this.name = name;
        this.num = num;
        this.hub = hub;
    }

    @Override
    public final void run() {
        try {
            SyncSession.sendCommand(hub, "setup", new JSONObject().put("name", name).put("num", num), false);
        } catch (JSONException e) {
            // put() throws only for bad numbers, which two strings are not.
            throw new IllegalStateException(e);
        }
    }
}
