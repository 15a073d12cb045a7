/*
 * Uses the same wait as the other layout listener: it returns while settings.scroll or anchor has
 * zero height, then unregisters itself so the check runs at most once. The decision adds 10 dp to
 * settings.topIn(topView) and scrolls to the top only when the sum is smaller than the scroll
 * view's height.
 */
package app.core;

import android.view.View;
import android.view.ViewTreeObserver;

import cc.raltador.morsehub.viewer.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

// Waits until the scroll view and the anchor have been laid out, then
// detaches itself and scrolls to the top when topView's offset plus
// 10 dp fits inside the scroll view's height.
public final class ScrollTopListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SettingsActivity settings;
    public final VerticalLayout anchor;
    public final View topView;

    public ScrollTopListener(SettingsActivity settings, VerticalLayout anchor, View topView) {
        this.settings = settings;
        this.anchor = anchor;
        this.topView = topView;
    }

    @Override
    public void onGlobalLayout() {
        if (settings.scroll == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scroll");
            throw null;
        }
        if (settings.scroll.getHeight() != 0 && anchor.getHeight() != 0) {
            if (settings.scroll == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
            }
            settings.scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The 10 dp is converted to pixels and rounded. At density 2.0 that is 10 * 2 + 0.5 =
            // 20.5, truncated to 20 px. With topIn 300 the sum is 320.
            int needed = settings.topIn(topView) + (int) (10 * settings.getResources().getDisplayMetrics().density + 0.5f);
            if (settings.scroll == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
            }
            // With a scroll height of 800, a sum of 320 scrolls to the top. With topIn 790 the sum
            // is 810, which is not below 800, so the scroll position is kept.
            if (needed < settings.scroll.getHeight()) {
                if (settings.scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                settings.scroll.scrollTo(0, 0);
            }
        }
    }
}
