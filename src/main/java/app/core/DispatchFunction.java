package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.ScheduleActivity;

/**
 * One-argument function whose behaviour depends on kind. target is cast per kind, so a kind paired
 * with the wrong target type throws ClassCastException.
 */
public final class DispatchFunction extends t.f_2 implements s.l_2 {
   public final int kind;
   public final Object target;

   public DispatchFunction(int kind, Object target) {
      super(1);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object b(Object p0) {
      Object target = this.target;
      switch(this.kind) {
         case 0: {
            String text = (String)p0;
            t.e_2.e(text, "it");
            // Returns the pixel width of the text in this view's paint.
            return ((TextView)target).getPaint().measureText(text);
         }
         case 1: {
            String text = (String)p0;
            t.e_2.e(text, "it");
            return ((WrapTextView)target).getPaint().measureText(text);
         }
         case 2: {
            MenuItem item = (MenuItem)p0;
            t.e_2.e(item, "it");
            ((BaseActivity2)target).onOptionsItemSelected(item);
            return h.g_2.c;
         }
         case 3: {
            Intent intent = (Intent)p0;
            t.e_2.e(intent, "it");
            ((Activity)target).startActivity(intent);
            return h.g_2.c;
         }
         case 4: {
            String message = (String)p0;
            t.e_2.e(message, "it");
            ((MainActivity)target).toast(message);
            return h.g_2.c;
         }
         case 5: {
            String err = (String)p0;
            // A null error leaves state untouched. A non-null error clears saving and shows the
            // error line (visibility 0 is VISIBLE).
            if (err != null) {
               ScheduleActivity activity = (ScheduleActivity)target;
               activity.saving = false;
               TextView line = activity.errLine;
               if (line != null) {
                  line.setText(err);
                  line.setVisibility(0);
               }
            }
            return h.g_2.c;
         }
         case 6: {
            int value = ((Number)p0).intValue();
            TimeInputView view = (TimeInputView)target;
            // Picker result: stores the minutes, passes them to the view's callback, then redraws.
            view.minutes = value;
            view.callback.b(value);
            view.updateText();
            return h.g_2.c;
         }
         case 7: {
            byte[] bytes = (byte[])p0;
            String id = (String)target;
            // Non-null bytes cancel the worker job for this id. null drops the id from the queue
            // and posts a banner if a context is set.
            if (bytes != null) {
               TranscribeWorker worker = VoiceManager.workerRef;
               // workerRef must be set before this runs, or it throws.
               if (worker == null) {
                  t.e_2.h("workerRef");
                  throw null;
               }

               worker.cancel(id);
            } else {
               VoiceManager.queuedIds.remove(id);
               if (VoiceManager.appContext != null) {
                  Handler mainHandler = NoteBanner.mainHandler;
                  Context appContext = VoiceManager.appContext;
                  if (appContext == null) {
                     t.e_2.h("app");
                     throw null;
                  }

                  NoteBanner.post(appContext, "Couldn't load voice note");
               }
            }
            return h.g_2.c;
         }
         case 8:
            // A non-null result clears the pid from the requested set.
            if ((String)p0 != null) {
               VoiceManager.requestedIds.remove(((HeldItem)target).pid);
            }
            return h.g_2.c;
         case 9:
            // A collection that contains itself prints a marker instead of recursing.
            return p0 == (i.d_2)target ? "(this Collection)" : String.valueOf(p0);
         default: {
            w.c_2 range = (w.c_2)p0;
            t.e_2.e(range, "it");
            return z.j_2.s0((CharSequence)target, range);
         }
      }
   }
}
