package ipc;

import app.core.ResultHolder;

import java.util.HashMap;

import kotlin.Pair;

/**
 * The requests a WhisperClient waits on, by id. A failure stored here ends every wait, and every
 * later one, with that error. Callers lock this object to read failure or pendingReplies.
 */
public final class PendingRequests {
    public final HashMap<Integer, ResultHolder> pendingReplies = new HashMap<>();
    public Throwable failure;
    public int lastId;

    /** A fresh id and the holder its reply fills; after a failure the holder is already failed. */
    public synchronized Pair<Integer, ResultHolder> issue() {
        int id = ++lastId;
        ResultHolder holder = new ResultHolder();
        if (failure != null) {
            holder.error = failure;
            holder.latch.countDown();
        } else {
            pendingReplies.put(id, holder);
        }
        return new Pair<>(id, holder);
    }

    /** Stores t as the failure and releases every waiting holder with it. */
    public synchronized void complete(Throwable t) {
        failure = t;
        for (ResultHolder holder : pendingReplies.values()) {
            // error is set before the latch opens, so the waiter sees it
            holder.error = t;
            holder.latch.countDown();
        }
        pendingReplies.clear();
    }
}
