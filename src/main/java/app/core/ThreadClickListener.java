package app.core;

import android.view.View;

import cc.raltador.morsehub.viewer.ThreadActivity;

/**
 * Kind 0 handles send clicks; any other kind opens the people view.
 */
public final class ThreadClickListener implements View.OnClickListener {
    public final int kind;
    public final ThreadActivity activity;

    public ThreadClickListener(ThreadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: {
                ThreadActivity.onSendClick(activity, it);
                break;
            }
            default: {
                ThreadActivity.onPeopleClick(activity, it);
                break;
            }
        }
    }
}
