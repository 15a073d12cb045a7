package app.core;

import android.content.Context;

/** A note posted to the main looper from another thread; kind 0 shows it. */
public final class NoteTask implements Runnable {
    public final Context context;
    public final String text;
    public final int kind;

    public NoteTask(Context context, String text, int kind) {
        this.context = context;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                NoteBanner.show(this.context, this.text);
        }
    }
}
