package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends this viewer's transcript of a voice clip as a "tr" receipt, in the fields ReceiptAnalyzer
 * reads back: ref and pid name the clip, st is "ok", "cut" or "fail", again marks a forced redo.
 */
public final class ResultReport implements Runnable {
    public final SyncSession session;
    public final String ref;
    public final String pid;
    public final boolean forced;
    public final String outcome;
    public final String text;

    public ResultReport(SyncSession session, String ref, String pid, boolean forced, String outcome, String text) {
        this.session = session;
        this.ref = ref;
        this.pid = pid;
        this.forced = forced;
        this.outcome = outcome;
        this.text = text;
    }

    @Override
    public final void run() {
        JSONObject tr;
        try {
            // eng names the engine that heard it: the local whisper model.
            tr = new JSONObject().put("v", 1).put("ref", ref).put("pid", pid).put("st", outcome).put("text", text)
                    .put("eng", "whisper").put("at", System.currentTimeMillis()).put("again", forced);
        } catch (JSONException e) {
            // Only put() throws here, and only for a non-finite number, which none of these is.
            throw new RuntimeException(e);
        }
        session.sendAndTrack("tr", tr);
        session.scheduleRefresh();
    }
}
