package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import s.l_2;
import t.j_2;

/**
 * Click handler for one item of a popup menu.
 */
public final class PopupPickListener implements View.OnClickListener {
    public final j_2 popupRef;
    public final l_2 pick;
    public final MenuItem item;

    public PopupPickListener(j_2 popupRef, DispatchFunction dispatchFunction, MenuItem menuItem) {
        this.popupRef = popupRef;
        this.pick = dispatchFunction;
        this.item = menuItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        j_2 popupRef = this.popupRef;
        l_2 pick = this.pick;
        // The popup is read at click time, so one stored after construction is still closed. Null
        // is skipped, and the popup closes before the pick runs.
        PopupWindow popup = (PopupWindow) popupRef.element;
        if (popup != null) {
            popup.dismiss();
        }
        MenuItem menuItem = this.item;
        pick.invoke(menuItem);
    }
}
