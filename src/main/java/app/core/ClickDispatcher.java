/*
 * Wraps a no-argument callback as a click listener; a click invokes the callback and ignores its
 * result.
 */
package app.core;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Every branch calls the same callback, and kind only picks the branch. Branch 1 skips the
 * non-null check the others make, so a null callback there fails only when invoked.
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Called once per click; its return value is discarded.
     */
    public final Function0 callback;
    /**
     * Only chooses which branch runs; every value, including those outside 0 to 4, invokes
     * callback.
     */
    public final int kind;


    public ClickDispatcher(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is never read, so one listener can serve several views.
        switch(kind) {
            case 0 :{
                Function0 onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 1 : {
                callback.invoke();
                return;
            }
            case 2 : {
                Function0 onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 3 : {
                Function0 onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 4:{
                Function0 onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            default: {
                Function0 onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
        }
    }
}
