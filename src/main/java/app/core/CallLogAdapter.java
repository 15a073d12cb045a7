/*
 * Turns the calls activity's rows list into list items, one per ListRow. The activity itself is
 * the backing store, so count, item lookup and the last-row check all read activity.rows. getView
 * builds a row hierarchy once, caches its child views in an ItemViews tag on the root, and on each
 * call rebinds the avatar, title, direction icon, subtitle, date footer, divider and accessibility
 * text from the row and its CallLogEntry. Missed calls are drawn bold and in the theme's bad
 * colour.
 */
package app.core;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.CallsActivity;
import cc.raltador.morsehub.viewer.R;

import kotlin.jvm.internal.Intrinsics;

public final class CallLogAdapter extends BaseAdapter {
   public final CallsActivity activity;

   public CallLogAdapter(CallsActivity activity) {
      this.activity = activity;
   }

   @Override
   public final int getCount() {
      return this.activity.rows.size();
   }

   @Override
   public final Object getItem(int position) {
      return this.activity.rows.get(position);
   }

   @Override
   public final long getItemId(int position) {
      // The position doubles as the item id, so ids shift whenever rows are inserted or removed.
      return position;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      CallsActivity activity = this.activity;
      ListRow row = (ListRow)activity.rows.get(position);
      CallLogEntry entry = row.entry;
      Object tag;
      // A recycled view is reused only if its tag is an ItemViews. Any other view, or no view,
      // causes a fresh hierarchy to be built.
      if (convertView != null) {
         tag = convertView.getTag();
      } else {
         tag = null;
      }

      ItemViews views;
      if (tag instanceof ItemViews) {
         views = (ItemViews)tag;
      } else {
         views = null;
      }

      ViewFactory ui = ViewFactory.INSTANCE;
      if (views == null) {
         ThemeColors colors = ViewFactory.getColorScheme(activity);
         LinearLayout root = new LinearLayout(activity);
         root.setOrientation(LinearLayout.VERTICAL);
         LinearLayout rowLayout = ViewFactory.createHorizontalLayout(activity);
         // Uses 14dp side padding and 12dp vertical padding. The minimum height is 64dp on small
         // screens and 72dp otherwise.
         rowLayout.setPadding(ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 14), ViewFactory.dpToPx(activity, 12));
         int minHeight;
         if (ViewFactory.isSmallScreen(activity)) {
            minHeight = 64;
         } else {
            minHeight = 72;
         }

         rowLayout.setMinimumHeight(ViewFactory.dpToPx(activity, minHeight));
         FrameLayout avatarFrame = new FrameLayout(activity);
         LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, activity.getAvatarDp()), ViewFactory.dpToPx(activity, activity.getAvatarDp()));
         // avatarGapDp separates the avatar from the text column, and the same gap feeds the
         // divider inset below.
         avatarParams.rightMargin = ViewFactory.dpToPx(activity, ((Number)activity.avatarGapDp.getValue()).intValue());
         rowLayout.addView(avatarFrame, avatarParams);
         LinearLayout textColumn = new LinearLayout(activity);
         textColumn.setOrientation(LinearLayout.VERTICAL);
         TextStyle headline = TextStyle.HEADLINE;
         WrapTextView titleView = ViewFactory.createColoredLabel(ui, activity, "", headline, 0, 12);
         titleView.setMaxLines(1);
         titleView.setEllipsize(TextUtils.TruncateAt.END);
         titleView.setPacks(false);
         textColumn.addView(titleView);
         LinearLayout detailRow = ViewFactory.createHorizontalLayout(activity);
         ImageView iconView = new ImageView(activity);
         iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
         LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 16), ViewFactory.dpToPx(activity, 16));
         iconParams.rightMargin = ViewFactory.dpToPx(activity, 6);
         detailRow.addView(iconView, iconParams);
         // Expanded mode lets the subtitle wrap to three lines and moves the date footer to its
         // own line under the detail row. Compact mode keeps one ellipsized subtitle line with the
         // footer beside it. The mode is read only while building, so a recycled hierarchy keeps
         // the layout it was built with.
         boolean expanded = ((Boolean)activity.expandedRows.getValue()).booleanValue();
         WrapTextView subtitleView = ViewFactory.createColoredLabel(ui, activity, "", TextStyle.SUBHEAD, colors.ink2, 8);
         if (expanded) {
            subtitleView.setMaxLines(3);
         } else {
            subtitleView.setMaxLines(1);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
         }

         detailRow.addView(subtitleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
         WrapTextView footerView = ViewFactory.createColoredLabel(ui, activity, "", TextStyle.CAPTION, colors.ink3, 8);
         if (!expanded) {
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            footerParams.leftMargin = ViewFactory.dpToPx(activity, 8);
            detailRow.addView(footerView, footerParams);
         }

         textColumn.addView(detailRow, ViewFactory.createLinearParams(ui, 0.0F, ViewFactory.dpToPx(activity, 2), 0, 0, 0, 119));
         if (expanded) {
            textColumn.addView(footerView, ViewFactory.createLinearParams(ui, 0.0F, ViewFactory.dpToPx(activity, 2), 0, 0, 0, 119));
         }

         rowLayout.addView(textColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
         root.addView(rowLayout);
         View divider = ViewFactory.createDivider(activity);
         LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
         int avatarDp = activity.getAvatarDp();
         // The divider starts under the text column: avatar width plus gap plus the 14dp row
         // padding. For example, a 40dp avatar and a 12dp gap give a 66dp left inset.
         dividerParams.leftMargin = ViewFactory.dpToPx(activity, ((Number)activity.avatarGapDp.getValue()).intValue() + 14 + avatarDp);
         dividerParams.rightMargin = ViewFactory.dpToPx(activity, 14);
         root.addView(divider, dividerParams);
         views = new ItemViews(root, avatarFrame, titleView, iconView, subtitleView, footerView, divider);
         root.setTag(views);
      }

      ThemeColors theme = ViewFactory.getColorScheme(activity);
      // An entry without a normalized address gets a per-entry key prefixed "nocid:", so it still
      // has a distinct avatar identity.
      String avatarKey = entry.normalizedAddr();
      if (avatarKey == null) {
         avatarKey = "nocid:" + entry.key;
      }

      // views.label remembers which avatar key the cached avatar was built for. The avatar view is
      // rebuilt only when a recycled row last showed a different key.
      boolean sameAvatar = Intrinsics.areEqual(views.label, avatarKey);
      String title = row.title;
      if (!sameAvatar) {
         ViewGroup container = views.container;
         container.removeAllViews();
         String address = entry.normalizedAddr();
         String avatarName;
         // The row title is passed as the avatar name only when the entry has an address;
         // otherwise the name is null and only the key is given.
         if (address == null) {
            avatarName = null;
         } else {
            avatarName = title;
         }

         container.addView(ui.createAvatar(activity, avatarKey, avatarName, activity.getAvatarDp()));
         views.label = avatarKey;
      }

      String type = entry.type;
      boolean missed = Intrinsics.areEqual(type, "missed");
      TextView titleText = views.title;
      titleText.setText(title);
      int weight;
      if (missed) {
         weight = 700;
      } else {
         weight = 400;
      }

      titleText.setTypeface(ViewFactory.getTypeface(activity, weight));
      int bad = theme.bad;
      int titleColor;
      if (missed) {
         titleColor = bad;
      } else {
         titleColor = theme.ink;
      }

      titleText.setTextColor(titleColor);
      String line = row.line;
      TextView subtitleText = views.subtitle;
      subtitleText.setText(line);
      int subtitleColor;
      if (missed) {
         subtitleColor = bad;
      } else {
         subtitleColor = theme.ink2;
      }

      subtitleText.setTextColor(subtitleColor);
      Intrinsics.checkNotNullParameter(type, "type");
      int iconRes;
      String direction;
      // Any type other than outgoing or missed, including voicemail, maps to the incoming icon.
      if (type.equals("outgoing")) {
         direction = "out";
      } else if (type.equals("missed")) {
         direction = "missed";
      } else {
         direction = "in";
      }

      if (direction.equals("out")) {
         iconRes = R.drawable.ic_call_out;
      } else if (direction.equals("missed")) {
         iconRes = R.drawable.ic_call_missed;
      } else {
         iconRes = R.drawable.ic_call_in;
      }

      int tint;
      if (missed) {
         tint = bad;
      } else {
         tint = theme.ink3;
      }

      Drawable icon = ViewFactory.tintDrawable(activity, iconRes, tint);
      views.icon.setImageDrawable(icon);
      long timestamp = entry.timestamp;
      String dateText = ViewFactory.formatRelativeDate(timestamp);
      views.footer.setText(dateText);
      boolean isLast;
      // The divider's visibility is driven by whether this position is the final index of
      // activity.rows.
      if (position == activity.rows.size() - 1) {
         isLast = true;
      } else {
         isLast = false;
      }

      ViewFactory.setVisibleOrGone(views.divider, isLast);
      String durationText = CallLogText.formatDuration(entry.duration);
      String callKind = CallLogText.describeCall(entry);
      String spoken;
      // Builds the spoken call description. Voicemail reads "Voicemail", a "No Answer" kind is
      // prefixed with "Outgoing Call, ", and every other kind gets " Call" appended. A non-empty
      // duration is then added after a comma.
      if (type.equals("voicemail")) {
         spoken = "Voicemail";
      } else if (callKind.equals("No Answer")) {
         spoken = "Outgoing Call, ".concat(callKind);
      } else {
         spoken = callKind.concat(" Call");
      }

      if (durationText.length() != 0) {
         spoken = spoken + ", " + durationText;
      }

      String spokenDate = ViewFactory.formatRelativeDate(timestamp);
      int count = row.count;
      // For example, title "Home", spoken "Missed Call", date "Yesterday" and count 3 give "Home,
      // Missed Call, Yesterday, 3 calls". The count suffix appears only when count is above 1.
      String description = title + ", " + spoken + ", " + spokenDate + (count > 1 ? ", " + count + " calls" : "");
      View rootView = views.root;
      rootView.setContentDescription(description);
      return rootView;
   }
}
