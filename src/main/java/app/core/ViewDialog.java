/*
 * Implements DialogInterface over an overlay view inside the activity rather than a separate
 * dialog window. Dismissing detaches the overlay, restores the saved descendant focusability on
 * the host group and returns focus to the saved view. cancel behaves exactly like dismiss.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Map;

public final class ViewDialog implements DialogInterface {
   public final Activity activity;
   public final OnClickListener listener;
   public final int buttonCount;
   public final Map buttons;
   public final boolean cancelable;
   /**
    * While this is null, dismiss does nothing.
    */
   public DismissFrameLayout overlay;
   public ViewGroup parentGroup;
   /**
    * The host group's earlier focusability setting; dismiss applies it only when parentGroup is
    * non-null.
    */
   public int descendantFocusability;
   public View focusView;

   public ViewDialog(Activity a, CharSequence title, CharSequence message, View contentView, CharSequence[] items, OnClickListener listener, int buttonCount, Map buttons, boolean cancelable) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(a, "a");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buttons, "buttons");
      this.activity = a;
      this.listener = listener;
      this.buttonCount = buttonCount;
      this.buttons = buttons;
      this.cancelable = cancelable;
   }

   public void cancel() {
      this.dismiss();
   }

   public void dismiss() {
      DismissFrameLayout overlay = this.overlay;
      if (overlay != null) {
         // Clearing overlay first means only the first dismiss does any work.
         this.overlay = null;
         ViewParent parent = overlay.getParent();
         ViewGroup group = parent instanceof ViewGroup ? (ViewGroup)parent : null;
         // The overlay is removed only if its parent is a ViewGroup; otherwise it stays in place,
         // but the dialog still counts as dismissed.
         if (group != null) {
            group.removeView(overlay);
         }

         ViewGroup host = this.parentGroup;
         if (host != null) {
            host.setDescendantFocusability(this.descendantFocusability);
         }

         this.parentGroup = null;
         View focus = this.focusView;
         if (focus != null) {
            // A saved view that is no longer attached to a window is skipped, and focus is left
            // where it is.
            if (!focus.isAttachedToWindow()) {
               focus = null;
            }

            if (focus != null) {
               focus.requestFocus();
            }

         }
      }
   }
}
