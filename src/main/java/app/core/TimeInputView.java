/*
 * A text control that holds a time of day as minutes since midnight; an end field stores midnight
 * as 1440 rather than 0. Every change assigns minutes, calls callback with the new value, then
 * calls updateText, which formats the display text and the spoken description. Centre or Enter
 * opens a stepper dialog on touch devices, whose Set button reaches minutes through
 * TimeSetListener and DispatchFunction kind 6; on non-touch devices the same keys toggle in-place
 * editing instead. Digit keys, star and, while editing, DPAD up or down change the value directly.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import picker.TimePickerKt;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TimeInputView extends TextView {
   /**
    * Receives each new minute value after it has been stored; set does not call it.
    */
   public final Function1 callback;
   /**
    * Fixed at construction; it decides whether Enter toggles inline editing or opens the picker
    * dialog.
    */
   public final boolean nonTouch;
   public boolean editing;
   /**
    * Holds up to four typed digits of the entry in progress; it is cleared when editing ends or
    * when another key changes the value.
    */
   public String digits;
   /**
    * Minutes since midnight; the display uses this value modulo 1440, so 1440 shows as 12:00 AM.
    */
   public int minutes;
   /**
    * True for an end field: a typed or toggled midnight becomes 1440, and DPAD steps clamp to
    * 15..1440 instead of 0..1425.
    */
   public final boolean to;

   public TimeInputView(Context ctx, boolean to, int minutes, Function1 callback) {
      super(ctx);
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      this.to = to;
      this.callback = callback;
      this.minutes = minutes;
      this.digits = "";
      this.nonTouch = ViewFactory.isNonTouchDevice(ctx);
      ThemeColors theme = ViewFactory.getColorScheme(ctx);
      float density = ctx.getResources().getDisplayMetrics().density;
      this.setFocusable(true);
      this.setClickable(true);
      this.setGravity(Gravity.CENTER);
      int padH = (int)(10.0F * density);
      this.setPadding(padH, 0, padH, 0);
      this.setMinHeight((int)(48.0F * density));
      this.setMinimumHeight(this.getMinHeight());
      int controlLine = theme.controlLine;
      GradientDrawable box = ViewFactory.createRoundedDrawableWithDefaults(ViewFactory.INSTANCE, theme.card, 4.0F * density, (int)(1.0F * density), controlLine, null, 16);
      BorderedBoxDrawable ripple = ViewFactory.createRippleConfig(ctx, 0, 0, 0.0F, 31);
      this.setBackground(ViewFactory.createStateDrawable(box, ripple, ripple));
      this.setTextColor(theme.ink);
      this.updateText();
      this.setMaxLines(1);
      this.setHorizontallyScrolling(false);
      // Text shrinks uniformly from 14 sp down to 11 sp, in 1 sp steps, so that the single line
      // fits.
      this.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
      this.setOnClickListener(new TargetClickListener(2, this));
   }

   public final void showPicker() {
      Context context = this.getContext();
      // Without an Activity context no dialog can be shown, so the call does nothing.
      Activity activity = context instanceof Activity ? (Activity)context : null;
      if (activity == null) {
         return;
      }

      boolean isEnd = this.to;
      String title = isEnd ? "End Time" : "Start Time";
      int current = this.minutes;
      DispatchFunction onSet = new DispatchFunction(6, this);
      // Converts minutes to twelve-hour parts: 810 is 13:30, so hour 1, minute 30 and PM; both
      // 1440 and 0 give 12:00 AM.
      int dayMinutes = current % 1440;
      int hour24 = dayMinutes / 60;
      int hour12 = hour24 % 12;
      int hour = hour12 == 0 ? 12 : hour12;
      int minute = dayMinutes % 60;
      boolean pm = hour24 >= 12;
      TimeParts parts = new TimeParts();
      parts.hour = hour;
      parts.minute = minute;
      parts.pm = pm;
      ThemeColors theme = ViewFactory.getColorScheme(activity);
      ArrayList toUpdate = new ArrayList<>();
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER);
      // Each stepper column gets an up and a down TimeAdjuster, and both change the same parts
      // object that the Set listener reads.
      TimeAdjuster hourUp = new TimeAdjuster(parts, 0);
      TimeAdjuster hourDown = new TimeAdjuster(parts, 1);
      row.addView(TimePickerKt.stepperColumn(activity, theme, toUpdate, parts, "Hour", hourUp, hourDown));
      WrapTextView colon = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, activity, ":", TextStyle.TITLE, theme.ink2, 8);
      LinearLayout.LayoutParams colonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      colonParams.leftMargin = ViewFactory.dpToPx(activity, 4);
      colonParams.rightMargin = ViewFactory.dpToPx(activity, 4);
      row.addView(colon, colonParams);

      row.addView(TimePickerKt.stepperColumn(activity, theme, toUpdate, parts, "Minute", new TimeAdjuster(parts, 2), new TimeAdjuster(parts, 3)));
      LinearLayout amPm = TimePickerKt.stepperColumn(activity, theme, toUpdate, parts, "AM PM", new TimeAdjuster(parts, 4), new TimeAdjuster(parts, 5));
      LinearLayout.LayoutParams amPmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      amPmParams.leftMargin = ViewFactory.dpToPx(activity, 12);
      row.addView(amPm, amPmParams);
      TimePickerKt.syncAll(toUpdate, parts);
      DialogBuilder dialog = new DialogBuilder(activity);
      dialog.title = title;
      dialog.customView = row;
      // isEnd makes the listener send midnight as 1440; Cancel has no listener and changes
      // nothing.
      dialog.setPositiveButton("Set", new TimeSetListener(onSet, parts, isEnd));
      dialog.setNegativeButton("Cancel", null);
      dialog.show();
   }

   public final void updateText() {
      String text;
      // While editing, the raw digits are shown with a colon; when not editing, or when no digits
      // have been typed yet, the stored minutes are shown.
      if (this.editing && this.digits.length() > 0) {
         String d = this.digits;
         Intrinsics.checkNotNullParameter(d, "digits");
         switch (d.length()) {
            case 0:
               text = "";
               break;
            case 1:
            // One or two digits are hours only, so "9" shows "9:__".
            case 2:
               text = d + ":__";
               break;
            case 3:
               // Three digits split after the first ("930" becomes "9:30"); four split after the
               // second ("1045" becomes "10:45").
               d = d.charAt(0) + ":" + d.substring(1);
               text = d;
               break;
            default:
               String head = d.substring(0, 2);
               String tail = d.substring(2);
               Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
               text = head + ":" + tail;
         }
      } else {
         int dayMinutes = this.minutes % 1440;
         int hour24 = dayMinutes / 60;
         int minute = dayMinutes % 60;
         int hour12 = hour24 % 12;
         int hour = hour12 == 0 ? 12 : hour12;
         // The US locale keeps the digits ASCII whatever the device language; 1290 shows as "9:30
         // PM".
         text = String.format(Locale.US, "%d:%02d %s", hour, minute, hour24 < 12 ? "AM" : "PM");
      }

      this.setText(text);
      ViewFactory.applyTextRole(this, TextStyle.SUBHEAD, this.editing ? 600 : 400);
      String label = this.to ? "End" : "Start";
      int dayMinutes = this.minutes % 1440;
      int hour24 = dayMinutes / 60;
      int minute = dayMinutes % 60;
      int hour12 = hour24 % 12;
      int hour = hour12 == 0 ? 12 : hour12;
      // The description always reports the stored minutes, never the partial digits, and adds ",
      // editing" while editing.
      text = label + " " + String.format(Locale.US, "%d:%02d %s", hour, minute, hour24 < 12 ? "AM" : "PM") + (this.editing ? ", editing" : "");

      this.setContentDescription(text);
   }

   public final boolean getEditing() {
      return this.editing;
   }

   public final int getMinutes() {
      return this.minutes;
   }

   public final boolean getTo() {
      return this.to;
   }

   @Override
   public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
      // Losing focus discards the typed digits, but any value already parsed from them stays,
      // because each digit press commits whatever parses.
      if (!gainFocus && this.editing) {
         this.editing = false;
         this.digits = "";
         this.updateText();
      }

   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      Intrinsics.checkNotNullParameter(event, "event");
      Function1 onChange = this.callback;
      boolean isEnd = this.to;
      boolean wasEditing = this.editing;
      // KEYCODE_0..KEYCODE_9: typed digits are read as H, HH, HMM or HHMM
      if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
         if (!this.editing) {
            this.editing = true;
            this.digits = "";
         }

         // A fifth digit starts a new entry instead of growing the entry past four digits.
         if (this.digits.length() >= 4) {
            this.digits = "";
         }

         // KEYCODE_0..KEYCODE_9 are 7..16, so adding 41 yields the characters '0'..'9'.
         String d = this.digits + (char)(keyCode + 41);
         this.digits = d;
         int cur = this.minutes;
         Intrinsics.checkNotNullParameter(d, "digits");
         Number parsed = null;
         if (d.length() != 0 && d.length() <= 4) {
            int index = 0;

            while (true) {
               if (index >= d.length()) {
                  int value = Integer.parseInt(d);
                  Pair pair;
                  // One or two digits give an hour only; three or four digits split into hour
                  // value/100 and minute value%100, so "930" gives 9 and 30.
                  if (d.length() <= 2) {
                     pair = new Pair(value, 0);
                  } else {
                     pair = new Pair(value / 100, value % 100);
                  }

                  int hour = ((Number)pair.getFirst()).intValue();
                  int minute = ((Number)pair.getSecond()).intValue();
                  // An out-of-range entry such as "75" or "960" leaves minutes unchanged, while
                  // the digits still show.
                  if (minute <= 59 && hour <= 24) {
                     // hours up to 12 keep the current AM/PM half of the day
                     boolean afternoon = cur % 1440 >= 720;
                     if (hour == 24) {
                        if (minute != 0) {
                           break;
                        }

                        // Hour 24 is accepted only as exactly 24:00, which is stored as 1440.
                        minute = 1440;
                     } else if (hour != 0) {
                        // Hour 0 keeps just the minutes ("030" gives 30); hours 13 to 23 are read
                        // as 24-hour time ("1730" gives 1050); hours 1 to 12 keep the current half
                        // of the day, so "930" gives 570 in the morning or 1290 in the afternoon,
                        // and "12" gives 0 or 720.
                        if (hour > 12) {
                           minute += hour * 60;
                        } else {
                           minute = hour % 12 * 60 + minute + (afternoon ? 720 : 0);
                        }
                     }

                     // An end field turns a parsed 0 into 1440.
                     parsed = isEnd && minute == 0 ? Integer.valueOf(1440) : Integer.valueOf(minute);
                  }
                  break;
               }

               if (!Character.isDigit(d.charAt(index))) {
                  break;
               }

               ++index;
            }
         }

         if (parsed != null) {
            this.minutes = parsed.intValue();
            onChange.invoke(this.minutes);
         }

         this.updateText();
         return true;
      } else if (keyCode == KeyEvent.KEYCODE_STAR) {
         // KEYCODE_STAR switches between AM and PM
         this.digits = "";
         int cur = this.minutes;
         // 1440 maps to 720 (noon); any other value moves 720 minutes across the half-day line, so
         // 1290 becomes 570.
         int toggled = 720;
         if (cur != 1440) {
            toggled = cur >= 720 ? cur - 720 : cur + 720;
         }

         int next = 1440;
         // For an end field, a toggle that lands on 0, such as one from 720, is stored as 1440
         // instead.
         if (!isEnd || toggled != 0) {
            next = toggled;
         }

         this.minutes = next;
         onChange.invoke(next);
         this.updateText();
         return true;
      } else if (wasEditing && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
         // DPAD up/down moves to the next or previous quarter hour
         this.digits = "";
         int cur = this.minutes;
         int steps;
         if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up goes to the next quarter hour strictly above and down to the one strictly below:
            // from 605, up gives 615 and down gives 600; from 600, down gives 585.
            steps = cur / 15 + 1;
         } else {
            steps = (cur + 14) / 15 - 1;
         }

         int next = steps * 15;
         if (isEnd) {
            next = TimePickerKt.clamp(next, 15, 1440);
         } else {
            next = TimePickerKt.clamp(next, 0, 1425);
         }

         this.minutes = next;
         onChange.invoke(next);
         this.updateText();
         return true;
      } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
         // Back while editing only leaves edit mode and is consumed; otherwise, Back and every
         // other unhandled key go to the default TextView handling.
         if (wasEditing && keyCode == KeyEvent.KEYCODE_BACK) {
            this.editing = !wasEditing;
            this.digits = "";
            this.updateText();
            return true;
         } else {
            return super.onKeyDown(keyCode, event);
         }
      } else {
         if (this.nonTouch) {
            this.editing = !wasEditing;
            this.digits = "";
            this.updateText();
         } else {
            this.showPicker();
         }

         return true;
      }
   }

   /**
    * Replaces the value without invoking callback, and leaves the editing flag as it is.
    */
   public final void set(int min) {
      this.minutes = min;
      this.digits = "";
      this.updateText();
   }
}
