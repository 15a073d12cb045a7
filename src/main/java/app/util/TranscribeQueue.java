package app.util;

import app.core.ClipRef;

import java.util.LinkedHashMap;

/**
 * The transcription queue, one clip per id. poll() leaves the clip queued: one that has to wait
 * for the model or the battery stays, and the worker removes it from map once it starts on it.
 * Callers lock this object around map.
 */
public final class TranscribeQueue {
    public final LinkedHashMap<String, ClipRef> map;

    public TranscribeQueue(int initialCapacity) {
        this.map = new LinkedHashMap<>(initialCapacity);
    }

    /** Queues ref unless its clip is queued already; true when it was added. */
    public final synchronized boolean offer(ClipRef ref) {
        if (map.containsKey(ref.clipId)) return false;
        map.put(ref.clipId, ref);
        return true;
    }

    /** The clip of the newest message, or null when none waits. */
    public final synchronized ClipRef poll() {
        ClipRef next = null;
        for (ClipRef ref : map.values()) {
            if (next == null || ref.position > next.position) next = ref;
        }
        return next;
    }

    /** The same as poll(), which removes nothing either. */
    public final ClipRef peek() {
        return poll();
    }
}
