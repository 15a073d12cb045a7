package app.core;

import java.util.concurrent.ThreadFactory;

/**
 * Low-priority daemon-thread factory — keeps stuck threads from blocking
 * process exit, and gives error logs a useful thread name.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int variant;

    public NamedThreadFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Thread newThread(Runnable it) {
        // Variant 0 gives the transcript-load thread. Every other value gives the voice-sweep
        // thread.
        switch (variant) {
            case 0: {
                // Each call creates a new thread with the same name, so names are not unique per
                // thread.
                Thread thread = new Thread(it, "mh-transcript-load");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
            default: {
                Thread thread = new Thread(it, "mh-voice-sweep");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        }
    }
}
