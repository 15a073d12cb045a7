/*
 * A one-argument callback whose behaviour is chosen by kind and which acts on the object held in
 * target; each kind casts the argument and the target to the types it needs. Kinds 0 and 1 measure
 * text width, 2 to 4 forward to an activity, 5 reports a save error, 6 takes a picked time, 7 and
 * 8 handle voice-note load results, 9 formats collection elements, and any other kind cuts a
 * substring.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.ScheduleActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class DispatchFunction extends Lambda implements Function1 {
   public final int kind;
   public final Object target;

   public DispatchFunction(int kind, Object target) {
      super(1);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object arg) {
      Object target = this.target;
      switch(this.kind) {
         case 0: {
            String text = (String)arg;
            Intrinsics.checkNotNullParameter(text, "it");
            // Returns the pixel width that the view's current paint would give the string, boxed
            // as a Float.
            return ((TextView)target).getPaint().measureText(text);
         }
         case 1: {
            String text = (String)arg;
            Intrinsics.checkNotNullParameter(text, "it");
            return ((WrapTextView)target).getPaint().measureText(text);
         }
         case 2: {
            MenuItem item = (MenuItem)arg;
            Intrinsics.checkNotNullParameter(item, "it");
            ((HubActivity)target).onOptionsItemSelected(item);
            return Unit.INSTANCE;
         }
         case 3: {
            Intent intent = (Intent)arg;
            Intrinsics.checkNotNullParameter(intent, "it");
            ((Activity)target).startActivity(intent);
            return Unit.INSTANCE;
         }
         case 4: {
            String message = (String)arg;
            Intrinsics.checkNotNullParameter(message, "it");
            ((MainActivity)target).toast(message);
            return Unit.INSTANCE;
         }
         case 5: {
            String err = (String)arg;
            // A null error leaves state untouched. A non-null error clears saving and shows the
            // error line.
            if (err != null) {
               ScheduleActivity activity = (ScheduleActivity)target;
               activity.saving = false;
               TextView line = activity.errLine;
               if (line != null) {
                  line.setText(err);
                  line.setVisibility(View.VISIBLE);
               }
            }
            return Unit.INSTANCE;
         }
         case 6: {
            // A picker result in minutes since midnight, as sent by TimeSetListener; the view
            // stores it, passes it to its own callback and then redraws its text.
            int value = ((Number)arg).intValue();
            TimeInputView view = (TimeInputView)target;
            view.minutes = value;
            view.callback.invoke(value);
            view.updateText();
            return Unit.INSTANCE;
         }
         case 7: {
            byte[] bytes = (byte[])arg;
            String id = (String)target;
            if (bytes != null) {
               // A loaded note (non-null bytes) cancels the entry with this id on the worker;
               // workerRef must already be set, otherwise an uninitialised-property exception is
               // thrown.
               TranscribeWorker worker = VoiceManager.workerRef;
               if (worker == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("workerRef");
                  throw null;
               }

               worker.cancel(id);
            } else {
               // A failed load drops the id from the queue, and posts a banner only if the
               // application context has been stored.
               VoiceManager.queuedIds.remove(id);
               if (VoiceManager.app != null) {
                  Context appContext = VoiceManager.app;
                  if (appContext == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("app");
                     throw null;
                  }

                  NoteBanner.post(appContext, "Couldn't load voice note");
               }
            }
            return Unit.INSTANCE;
         }
         case 8:
            // Only a non-null result releases the held item's pid from the requested set; a null
            // result leaves it requested.
            if ((String)arg != null) {
               VoiceManager.requestedIds.remove(((HeldItem)target).pid);
            }
            return Unit.INSTANCE;
         case 9:
            // Renders one element for a collection's text form, printing the collection itself as
            // a marker so that a self-containing collection does not recurse forever.
            return arg == (java.util.Collection)target ? "(this Collection)" : String.valueOf(arg);
         default: {
            IntRange range = (IntRange)arg;
            Intrinsics.checkNotNullParameter(range, "it");
            // Both range ends are inclusive: range 2..4 on "abcdef" yields "cde".
            return StringsKt.substring((CharSequence)target, range);
         }
      }
   }
}
