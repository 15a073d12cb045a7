package app.core;

import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Keeps only the popup window; the lists passed to the constructor are not stored.
 */
public final class PopupHolder {
    public final PopupWindow popupWindow;

    public PopupHolder(PopupWindow popupWindow, ArrayList itemViews, ArrayList items) {
        this.popupWindow = popupWindow;
    }
}
