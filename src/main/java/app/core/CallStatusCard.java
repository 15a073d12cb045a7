package app.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.raltador.morsehub.viewer.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * Call status card, hidden at first.
 */
public final class CallStatusCard {
    public final Activity activity;
    public final LinearLayout container;
    public final WrapTextView titleView;

    public final WrapTextView subtitleView;

    public final LinearLayout row;
    public final boolean isSmallScreen;
    public String currentText;

    public CallStatusCard(final Activity a) {
        Intrinsics.checkNotNullParameter(a, "a");
        activity = a;
        final LinearLayout container = ViewFactory.createCardLayout(a, 12, 12);
        container.setVisibility(View.GONE);
        this.container = container;
        final WrapTextView title = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, "", TextStyle.HEADLINE, 0, 12);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleView = title;
        final boolean small = ViewFactory.isSmallScreen(a);
        this.isSmallScreen = small;
        final LinearLayout row = new LinearLayout(a);
        // On small screens row stacks vertically; otherwise it is horizontal.
        row.setOrientation(small ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        this.row = row;
        final WrapTextView subtitleView = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, "", TextStyle.FOOTNOTE, ViewFactory.getColorScheme(a).secondary, 8);
        // The subtitle stays GONE until text is set. A polite live region makes screen readers
        // announce changes without interrupting.
        subtitleView.setVisibility(View.GONE);
        subtitleView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.subtitleView = subtitleView;
        final ViewGroup linearLayout = ViewFactory.createHorizontalLayout(a);
        final ImageView icon = ViewFactory.createIcon(a, R.drawable.ic_phone, 20, ViewFactory.getColorScheme(a).accent);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(a, 20), ViewFactory.dpToPx(a, 20));
        layoutParams.rightMargin = ViewFactory.dpToPx(a, 10);
        linearLayout.addView(icon, layoutParams);
        // Width 0 with weight 1 lets the title fill the space left after the 20 dp icon and its 10
        // dp margin.
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        linearLayout.addView(title, layoutParams2);
        container.addView(linearLayout);
        final LinearLayout.LayoutParams linearParams = ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, ViewFactory.dpToPx(a, 4), 0, 0, 0, 119);
        container.addView(subtitleView, linearParams);

        final LinearLayout.LayoutParams params = ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, ViewFactory.dpToPx(a, 10), 0, 0, 0, 119);
        container.addView(row, params);
    }
}
