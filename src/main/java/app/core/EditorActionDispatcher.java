/*
 * One editor-action listener class shared by three activities, routing each event to that
 * activity's static onEditorAction handler.
 */
package app.core;

import android.view.KeyEvent;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.ComposeActivity;
import cc.raltador.morsehub.viewer.PairActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
    public final BaseActivity target;
    public final int kind;

    public EditorActionDispatcher(BaseActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // target must match the activity type for its kind, or the cast throws ClassCastException;
        // every kind other than 0 and 1 routes to ThreadActivity.
        switch (this.kind) {
            case 0:
                return ComposeActivity.onEditorAction((ComposeActivity) this.target, textView, actionId, keyEvent);
            case 1:
                return PairActivity.onEditorAction((PairActivity) this.target, textView, actionId, keyEvent);
            default:
                return ThreadActivity.onEditorAction((ThreadActivity) this.target, textView, actionId, keyEvent);
        }
    }
}
