/*
 * Wraps one PopupWindow in a final field.
 */
package app.core;

import android.widget.PopupWindow;

import java.util.List;

public final class PopupHolder {
    public final PopupWindow popupWindow;

    public PopupHolder(PopupWindow popupWindow, List itemViews, List items) {
        this.popupWindow = popupWindow;
    }
}
