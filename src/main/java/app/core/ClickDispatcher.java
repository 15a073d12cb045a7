package app.core;

import android.view.View;

import checks.Intrinsics;
import functions.ActionSource;

/**
 * Every branch calls the same callback, and getter only picks the branch. Branch 1 skips the
 * non-null check the others make, so a null callback there fails only when invoked.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final ActionSource callback;
    public final int getter;


    public ClickDispatcher(ActionSource callback, int getter) {
        this.getter = getter;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch(getter) {
            case 0 :{
                ActionSource onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 1 : {
                callback.invoke();
                return;
            }
            case 2 : {
                ActionSource onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 3 : {
                ActionSource onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            case 4:{
                ActionSource onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
            default: {
                ActionSource onClick = callback;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            }
        }
    }
}
