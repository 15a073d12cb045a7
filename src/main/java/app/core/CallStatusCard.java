package app.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.raltador.morsehub.viewer.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * Call status card, hidden at first (visibility 8 is GONE). isRtl actually holds the small-screen
 * check.
 */
public final class CallStatusCard {
    public final Activity activity;
    public final LinearLayout container;
    public final WrapTextView titleView;

    public final WrapTextView subtitleView;

    public final LinearLayout row;
    public final boolean isRtl;
    public String currentText;

    public CallStatusCard(final Activity a) {
        Intrinsics.checkNotNullParameter(a, "a");
        activity = a;
        final LinearLayout container = ViewFactory.createCardLayout(a, 12, 12);
        container.setVisibility(8);
        this.container = container;
        final WrapTextView title = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, "", TextStyle.HEADLINE, 0, 12);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleView = title;
        final boolean b = ViewFactory.isSmallScreen(a);
        this.isRtl = b;
        final LinearLayout row = new LinearLayout(a);
        // On small screens row stacks vertically (1); otherwise it is horizontal (0).
        row.setOrientation(b ? 1 : 0);
        this.row = row;
        final WrapTextView subtitleView = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, "", TextStyle.FOOTNOTE, ViewFactory.getColorScheme(a).secondary, 8);
        // The subtitle stays GONE until text is set. Live region 1 (polite) makes screen readers
        // announce changes without interrupting.
        subtitleView.setVisibility(8);
        subtitleView.setAccessibilityLiveRegion(1);
        this.subtitleView = subtitleView;
        final ViewGroup linearLayout = ViewFactory.createHorizontalLayout(a);
        final ImageView icon = ViewFactory.createIcon(a, R.drawable.ic_phone, 20, ViewFactory.getColorScheme(a).accent);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(a, 20), ViewFactory.dpToPx(a, 20));
        layoutParams.rightMargin = ViewFactory.dpToPx(a, 10);
        linearLayout.addView(icon, layoutParams);
        // Width 0 with weight 1 lets the title fill the space left after the 20 dp icon and its 10
        // dp margin.
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        linearLayout.addView(title, layoutParams2);
        container.addView(linearLayout);
        final LinearLayout.LayoutParams linearParams = ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, ViewFactory.dpToPx(a, 4), 0, 0, 0, 119);
        container.addView(subtitleView, linearParams);

        final LinearLayout.LayoutParams params = ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, ViewFactory.dpToPx(a, 10), 0, 0, 0, 119);
        container.addView(row, params);
    }
}
