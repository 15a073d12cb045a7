package app.util;

import app.core.TranscribeWorker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A callback with a kind and one argument. Kind 4, TranscriptCache's: a transcript read from disk
 * has arrived, so the worker's listeners redraw the screens.
 */
public final class Callback extends Lambda implements Function0 {
    public final int kind;
    public final Object arg;

    public Callback(int kind, Object arg) {
        super(0);
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default:
                ((TranscribeWorker) this.arg).notifyListeners();
                return Unit.INSTANCE;
        }
    }
}
