/*
 * Feeds MainActivity's rows list to a list view, where each row is a Conversation. getView fills a
 * RowHolder supplied by the activity with the avatar, the name in bold or regular weight, the
 * relative date of the last message, the unread count, a draft or message preview and a spoken
 * description. Row order, the drafts map, the avatar size and the preview text all come from the
 * activity, so the adapter keeps no state beyond that reference.
 */
package app.core;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Adapter for the conversation list. Row views keep their RowHolder in the view tag so a
 * recycled row only repaints, and the avatar is rebuilt only when the row's key changes.
 */
public final class RowAdapter extends BaseAdapter {
    public final MainActivity activity;

    public RowAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final int getCount() {
        return this.activity.rows.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.activity.rows.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so an id is not stable when rows move.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        MainActivity activity = this.activity;
        Conversation row = (Conversation) activity.rows.get(i);
        // A null view, or a view whose tag is not a RowHolder, gets a fresh holder from the
        // activity. That holder's root is the view that getView returns.
        RowHolder holder = null;
        Object tag = view != null ? view.getTag() : null;
        if (tag instanceof RowHolder) {
            holder = (RowHolder) tag;
        }
        if (holder == null) {
            holder = activity.newRow();
        }
        ViewFactory viewFactory = ViewFactory.INSTANCE;
        ThemeColors c = ViewFactory.getColorScheme(activity);
        // Comparing keys means that scrolling back to the same conversation keeps the existing
        // avatar view instead of rebuilding it.
        boolean changed = !Intrinsics.areEqual(holder.avatarKey, row.key);
        String key = row.key;
        if (changed) {
            ViewGroup avatarHolder = holder.avatarHolder;
            avatarHolder.removeAllViews();
            // The avatar is created from the row's key and name, at the avatar size the activity
            // reports.
            avatarHolder.addView(viewFactory.createAvatar(activity, key, row.name, activity.getAvatarDp()));
            holder.avatarKey = key;
        }
        boolean isUnread = row.unread > 0;
        String displayName = row.getDisplayName();
        TextView titleView = holder.titleView;
        titleView.setText(displayName);
        titleView.setTypeface(ViewFactory.getTypeface(activity, isUnread ? 700 : 400));
        List list = row.items;
        // The date comes from the last item, so every row needs a non-empty items list, because
        // Kotlin's last throws on an empty one.
        String date = ViewFactory.formatRelativeDate(((MessageItem) CollectionsKt.last(list)).timestamp);
        TextView[] dateViews = {holder.dateView, holder.timeView};
        Iterator it = CollectionsKt.listOf(dateViews).iterator();
        while (it.hasNext()) {
            TextView dateText = (TextView) it.next();
            dateText.setText(date);
            dateText.setTextColor(isUnread ? c.accent : c.ink3);
            // Unread dates use weight 600, which maps to the semibold font because 600 is at least
            // 500 but below 700. Read rows use weight 400, which maps to the regular font.
            int weight = isUnread ? 600 : 400;
            int fontRes;
            if (weight >= 700) {
                fontRes = R.font.atkinson_bold;
            } else {
                fontRes = weight >= 500 ? R.font.atkinson_semibold : R.font.atkinson_regular;
            }
            Typeface typeface;
            try {
                typeface = activity.getResources().getFont(fontRes);
            } catch (Exception e) {
                // Falls back to system sans-serif when the font resource fails to load.
                typeface = Typeface.create("sans-serif", weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
            }
            dateText.setTypeface(typeface);
        }
        TextView dateView = holder.dateView;
        ViewFactory.setVisibleOrGone(dateView, true);
        ViewFactory.setVisibleOrGone(holder.timeView, false);
        // The unread count is written even when it is zero; its visibility is set separately from
        // isUnread.
        holder.unreadView.setText(String.valueOf(row.unread));
        TextView unreadView = holder.unreadView;
        ViewFactory.setVisibleOrGone(unreadView, !isUnread);
        // A draft typed for this conversation replaces the last-message preview. For example, "
        // see\n you " collapses to "see you" and shows as "Draft: see you". A draft made only of
        // whitespace becomes null, so the message preview is used instead.
        String draft = activity.drafts.get(key);
        String draftOrEmpty = draft == null ? "" : draft;
        // Collapse whitespace runs so a multi-line draft fits the one-line preview.
        Pattern pattern = Pattern.compile("\\s+");
        String collapsed = pattern.matcher(draftOrEmpty).replaceAll(" ");
        String draftText = StringsKt.trim(collapsed).toString();
        if (draftText.length() == 0) {
            draftText = null;
        }
        String draftLabel = draftText != null ? "Draft: ".concat(draftText) : null;
        CharSequence preview;
        if (draftLabel != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(draftLabel);
            // Offsets 0 to 6 cover exactly "Draft:".
            builder.setSpan(new ForegroundColorSpan(c.accent), 0, 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new TypefaceSpan(ViewFactory.getTypeface(activity, 600)), 0, 6, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            preview = builder;
        } else {
            // With no draft, the activity builds the preview from the last message.
            preview = activity.preview((MessageItem) CollectionsKt.last(list));
        }
        TextView previewView = holder.previewView;
        previewView.setText(preview);
        previewView.setTextColor(isUnread ? c.ink : c.ink2);
        // lastOne is true only at the final position, and it drives the divider's visibility.
        boolean lastOne = i == activity.rows.size() - 1;
        View divider = holder.dividerView;
        ViewFactory.setVisibleOrGone(divider, lastOne);
        String name = row.getDisplayName();
        String previewText = previewView.getText().toString();
        ArrayList parts = new ArrayList<>();
        // Builds the spoken label from name, unread count, preview and date, keeping only entries
        // that are not blank. The unread entry is empty when the count is zero. Example:
        // "Ann, 2 unread, Draft: hi, Mon".
        for (Object part : CollectionsKt.listOf(new String[]{name, row.unread > 0 ? row.unread + " unread" : "", StringsKt.trim(previewText).toString(), date})) {
            if (!StringsKt.isBlank((String) part)) {
                parts.add(part);
            }
        }
        // A limit of -1 means no truncation, so the "..." marker is never added.
        String description = CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null);
        View root = holder.root;
        root.setContentDescription(description);
        return root;
    }
}
