/*
 * Row layout that, before each normal measure, decides whether its message view fits beside the
 * title or should give way to the action view. It measures the other visible children and
 * estimates the title's minimum width as its longest word plus padding. It takes the message's
 * full single-line width and compares both with the space left. Only visibilities change here; the
 * actual sizing is left to LinearLayout's onMeasure.
 */
package app.core;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import kotlin.text.StringsKt;

public final class ResizingRowLayout extends LinearLayout {
    public TextView actionView;
    public TextView messageView;
    public TextView titleView;

    public ResizingRowLayout(Context context) {
        super(context);
    }

    @Override // android.widget.LinearLayout, android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        TextView title = this.titleView;
        TextView message = this.messageView;
        View action = this.actionView;
        // Runs only when all three views are set and the width is constrained.
        if (title != null && message != null && action != null && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            boolean hasMessage = message.getText().length() > 0;
            int usedWidth = getPaddingLeft() + getPaddingRight();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // The action view counts toward usedWidth only while visible, so the space left
                // depends on the visibility set by the previous pass.
                if (child != title && child != message && child.getVisibility() != View.GONE) {
                    // Other visible children are measured unconstrained to get their natural
                    // width. GONE children are skipped.
                    child.measure(0, 0);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    ViewGroup.MarginLayoutParams mlp = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;
                    usedWidth += child.getMeasuredWidth() + (mlp != null ? mlp.leftMargin + mlp.rightMargin : 0);
                }
            }
            ViewGroup.LayoutParams titleLp = title.getLayoutParams();
            ViewGroup.MarginLayoutParams titleMlp = titleLp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) titleLp : null;
            ViewGroup.LayoutParams msgLp = message.getLayoutParams();
            ViewGroup.MarginLayoutParams msgMlp = msgLp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) msgLp : null;
            int marginWidth = (titleMlp != null ? titleMlp.leftMargin + titleMlp.rightMargin : 0) + (msgMlp != null ? msgMlp.leftMargin + msgMlp.rightMargin : 0);
            Paint p = title.getPaint();
            CharSequence text = title.getText();
            Object next = null;
            // pick the longest word of the title
            Iterator it = StringsKt.split(text, new char[]{' ', '\n'}, false, 0).iterator();
            if (it.hasNext()) {
                next = it.next();
                if (it.hasNext()) {
                    int longest = ((String) next).length();
                    do {
                        Object word = it.next();
                        int length = ((String) word).length();
                        if (longest < length) {
                            next = word;
                            longest = length;
                        }
                    } while (it.hasNext());
                }
            }
            String longestWord = (String) next;
            int wordWidth = (int) p.measureText(longestWord == null ? "" : longestWord);
            int titleWidth = wordWidth + title.getPaddingLeft() + title.getPaddingRight();
            int messageWidth = 0;
            if (hasMessage) {
                int textWidth = (int) message.getPaint().measureText(message.getText().toString());
                messageWidth = textWidth + message.getPaddingLeft() + message.getPaddingRight();
            }
            boolean stack = false;
            if (hasMessage) {
                int available = View.MeasureSpec.getSize(widthMeasureSpec) - usedWidth;
                // Example: spec width 400 and usedWidth 80 leave 320; minus a 200 px message and
                // 16 px of margins leaves 104, so a 120 px title word forces stacking.
                stack = messageWidth > 0 && titleWidth > (available - messageWidth) - marginWidth;
            }
            // With no message both views are hidden; a fitting message is shown; when stacking,
            // only the action view is shown.
            int messageVisible = (!hasMessage || stack) ? View.GONE : View.VISIBLE;
            int actionVisible = (!hasMessage || !stack) ? View.GONE : View.VISIBLE;
            if (message.getVisibility() != messageVisible) {
                message.setVisibility(messageVisible);
            }
            if (action.getVisibility() != actionVisible) {
                action.setVisibility(actionVisible);
            }
        }
        // Always reached, so the row measures normally even when a view is unset or the width is
        // unspecified.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
