/*
 * Listens for global layout passes and does nothing while settings.scroll or anchor still has zero
 * height, so the listener stays registered until both have real sizes. It then acts once: it
 * unregisters, restores focus by tag and restores the scroll offset. Every read of settings.scroll
 * checks that the property has been set and throws UninitializedPropertyAccessException if it has
 * not.
 */
package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

import cc.raltador.morsehub.viewer.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

// Waits until the scroll view and the anchor have been laid out, then
// detaches itself, gives focus back to the visible, focusable view tagged
// `tag` and restores the scroll offset `scrollY` (skipped when negative).
public final class ScrollRestorer implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SettingsActivity settings;
    public final VerticalLayout anchor;
    public final String tag;
    public final int scrollY;

    public ScrollRestorer(SettingsActivity settings, VerticalLayout anchor, String tag, int scrollY) {
        this.settings = settings;
        this.anchor = anchor;
        this.tag = tag;
        this.scrollY = scrollY;
    }

    @Override
    public void onGlobalLayout() {
        SettingsActivity settings = this.settings;
        if (settings.scroll == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scroll");
            throw null;
        }
        if (settings.scroll.getHeight() != 0 && anchor.getHeight() != 0) {
            if (settings.scroll == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
            }
            // The listener unregisters before acting; left registered, it would run on every later
            // layout pass and keep forcing focus and the scroll position back.
            settings.scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String focusTag = tag;
            if (focusTag != null) {
                if (settings.scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                View target = settings.scroll.findViewWithTag(focusTag);
                if (target != null) {
                    // A tagged view that is hidden or not focusable is dropped, and focus is left
                    // where it is.
                    if (!target.isShown() || !target.isFocusable()) {
                        target = null;
                    }
                    if (target != null) {
                        target.requestFocus();
                    }
                }
            }
            // Focus is requested before the scroll on purpose: focusing can scroll the view into
            // sight, and the scrollTo that follows makes the saved offset win.
            int offset = scrollY;
            // A value of 0 scrolls to the top, while -1 or any other negative value leaves the
            // scroll position alone.
            if (offset >= 0) {
                if (settings.scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                settings.scroll.scrollTo(0, offset);
            }
        }
    }
}
