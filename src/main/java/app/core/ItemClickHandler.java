package app.core;

import android.view.View;
import android.widget.AdapterView;

import cc.raltador.morsehub.viewer.CallsActivity;

/**
 * Row clicks of a list screen, by kind. Kind 0, the call log: the row's menu (Call Back, Open
 * Conversation, Call from MorseHub Phone) opens at the row and acts on it.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final CallsActivity activity;
    public final int kind;

    public ItemClickHandler(CallsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kind 0 is the only kind. The footer (the empty state) is no row.
        if (position < 0 || position >= activity.rows.size()) return;
        activity.setPendingRow(activity.rows.get(position));
        activity.openMenu(view);
    }
}
