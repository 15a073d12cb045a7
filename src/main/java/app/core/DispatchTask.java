package app.core;

import android.view.ViewGroup;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * Posted or queued work on an owner, a key and an int, chosen by kind. Kind 2 applies the bottom
 * padding SnapScrollView worked out during layout; kind 3 reads one transcript file for
 * TranscriptCache.load on the cache's reader thread.
 */
public final class DispatchTask implements Runnable {
    /** How long a read that failed for a reason other than a missing or bad file waits. */
    public static final long READ_RETRY_MS = 30000L;

    public final Object owner;
    public final Object key;
    public final int value;
    public final int kind;

    public DispatchTask(Object owner, Object key, int value, int kind) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                SnapScrollView view = (SnapScrollView) this.owner;
                ViewGroup content = (ViewGroup) this.key;
                // Cleared first, so the layout this padding causes checks the snap again.
                view.layoutPending = false;
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), this.value);
                return;
            }
            default: {
                TranscriptCache cache = (TranscriptCache) this.owner;
                String id = (String) this.key;
                Pair read = cache.readFile(cache.fileFor(id));
                synchronized (cache) {
                    cache.pending.remove(id);
                    // A wipe since load() queued this read makes it stale, so it is dropped.
                    if (this.value == cache.generation) {
                        if (((Boolean) read.getSecond()).booleanValue()) {
                            // null is a remembered miss
                            cache.entries.put(id, read.getFirst());
                        } else {
                            cache.expiry.put(id, ((Number) cache.clock.invoke()).longValue() + READ_RETRY_MS);
                        }
                    }
                }
                // Screens showing "pending" redraw with what the read found.
                Function0 done = cache.callback;
                if (done != null) done.invoke();
                return;
            }
        }
    }
}
