/*
 * Builds a vertical stack of card rows, one per ListItem, inside the public container, which
 * starts hidden. renderItems works out a key for the whole list and returns early when it equals
 * lastKey, so repeated calls with an unchanged list keep the existing views and their focus.
 * Otherwise it notes the focused row's id, clears the container and rebuilds every row: an icon, a
 * text column, and a click handler when the item has an action. It then shows the container only
 * for a non-empty list and hands focus back to the row with the same id.
 */
package app.core;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.raltador.morsehub.viewer.R;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class AlertListView {
    public final LinearLayout container;
    public final Activity activity;
    // Identity of the last-rendered list; rebuilds are skipped while it is unchanged.
    public String lastKey = "";

    public AlertListView(Activity activity) {
        this.activity = activity;
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setVisibility(View.GONE);
        this.container = c;
    }

    public void renderItems(List<ListItem> items) {
        // Each item's key comes from ListItemKey.INSTANCE, and the keys are joined with "|"; the
        // -1 limit means nothing is truncated. Two items with keys a and b give "a|b".
        String key = CollectionsKt.joinToString(items, "|", "", "", -1, "...", ListItemKey.INSTANCE);
        if (key.equals(lastKey)) return;
        lastKey = key;
        // Keep focus on the same row across the rebuild.
        String focusedId = null;
        Object tag = null;
        View focused = container.findFocus();
        // The focused view may be a descendant of a row rather than the row itself; its tag is
        // used only when it is a String.
        if (focused != null) tag = focused.getTag();
        if (tag instanceof String) {
            focusedId = (String) tag;
        }
        // The focus id has to be read before this call, because removing the rows removes the
        // focused view.
        container.removeAllViews();
        for (ListItem item : items) {
            ViewFactory factory = ViewFactory.INSTANCE;
            ThemeColors colors = ViewFactory.themeColors(activity);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            // The id tag lets findViewWithTag locate the new row for this item after the rebuild.
            row.setTag(item.id);
            int p12 = ViewFactory.dpToPx(activity, 12);
            row.setPadding(p12, p12, p12, p12);
            boolean warning = item.warning;
            // Warning items get the badWash fill with a bad-colored border; all other items get
            // card with a line-colored border.
            int fillBg = warning ? colors.badWash : colors.card;
            GradientDrawable bg = ViewFactory.createRoundedDrawableWithDefaults(factory, fillBg, ViewFactory.scaleDp(activity, 12.0f), ViewFactory.dpToPx(activity, 1), warning ? colors.bad : colors.line, null, 16);
            Function0 action = item.action;
            // Only rows with an action become focusable and clickable and get the pressed/ripple
            // state background; other rows keep the plain rounded background.
            if (action != null) {
                row.setFocusable(true);
                row.setClickable(true);
                BorderedBoxDrawable ripple = ViewFactory.createRippleConfig(activity, 0, 0, 0.0f, 31);
                row.setBackground(ViewFactory.createStateDrawable(bg, ripple, ripple));
                row.setOnClickListener(new ClickDispatcher(action, 1));
            } else {
                row.setBackground(bg);
            }
            int ic = warning ? R.drawable.ic_warning : R.drawable.ic_mark;
            int icTint = warning ? colors.bad : colors.accent;
            ImageView iv = ViewFactory.createIcon(activity, ic, 20, icTint);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 20), ViewFactory.dpToPx(activity, 20));
            lp.rightMargin = ViewFactory.dpToPx(activity, 12);
            lp.topMargin = ViewFactory.dpToPx(activity, 1);
            row.addView(iv, lp);
            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.addView(ViewFactory.createLabel(activity, item.title, TextStyle.SUBHEAD, colors.ink, 600));
            String subtitle = item.subtitle;
            if (subtitle != null) {
                col.addView(ViewFactory.createColoredLabel(factory, activity, subtitle, TextStyle.FOOTNOTE, colors.ink2, 8), ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(activity, 2), 0, 0, 0, 119));
            }
            String detail = item.detail;
            // A detail line is added only when the row can be tapped, and it is drawn in the
            // accent color.
            if (detail != null && action != null) {
                col.addView(ViewFactory.createLabel(activity, detail, TextStyle.SUBHEAD, colors.accent, 600), ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(activity, 4), 0, 0, 0, 119));
            }
            // Zero width with weight 1 gives the text column all the space left after the 20 dp
            // icon and its 12 dp right margin.
            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            container.addView(row, ViewFactory.createLinearParams(factory, 0.0f, 0, 0, 0, ViewFactory.dpToPx(activity, 8), 63));
        }
        container.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        // If no new row carries the old id, for example because that item is gone, focus is not
        // requested at all.
        if (focusedId != null) {
            View moved = container.findViewWithTag(focusedId);
            if (moved != null) moved.requestFocus();
        }
    }
}
