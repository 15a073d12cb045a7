/*
 * Handles a click on one row of a custom popup menu: it dismisses the popup held in a shared Ref,
 * if one is set, then passes the row's MenuItem to the pick callback. The popup is read from the
 * Ref only at click time, so it may be assigned after this listener is built.
 */
package app.core;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class PopupPickListener implements View.OnClickListener {
    public final Ref.ObjectRef popupRef;
    public final Function1 pick;
    public final MenuItem item;

    public PopupPickListener(Ref.ObjectRef popupRef, Function1 pick, MenuItem item) {
        this.popupRef = popupRef;
        this.pick = pick;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PopupWindow popup = (PopupWindow) popupRef.element;
        if (popup != null) {
            popup.dismiss();
        }
        pick.invoke(item);
    }
}
