/*
 * Checks a result before passing it to the next callback. For a sync session (kind 0), a null text
 * first posts an ActionTask for the stored address, and the null is still forwarded. For a thread
 * attachment (kind 1), non-null bytes go to next and null bytes show a toast instead.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ResultHandler extends Lambda implements Function1 {
   public final Object argument;
   public final Function1 next;
   public final Object source;
   public final int kind;

   public ResultHandler(SyncSession session, String address, Function1 next) {
       super(1);
       this.kind = 0;
      this.source = session;
      this.next = next;
      this.argument = address;
   }

   public ResultHandler(ThreadActivity activity, AttachmentRef attachment, Function1 next) {
       super(1);
       this.kind = 1;
      this.next = next;
      this.source = activity;
      this.argument = attachment;
   }

   @Override
   public final Object invoke(Object value) {
      Object result;
      switch (this.kind) {
         case 0:
            String text = (String)value;
            // A null text posts ActionTask 14 with the session and address to ViewerHub's worker
            // handler before next runs, so next still receives the null.
            if (text == null) {
               SyncSession session = (SyncSession)this.source;
               ViewFactory scheduler = session.scheduler;
               ActionTask task = new ActionTask(14, session, (String)this.argument);
               // Throws if the session has no scheduler, before anything is posted.
               scheduler.getClass();
               ViewerHub.workerHandler.post(task);
            }

            this.next.invoke(text);
            result = Unit.INSTANCE;
            break;
         default:
            byte[] bytes = (byte[])value;
            ThreadActivity activity = (ThreadActivity)this.source;
            AttachmentRef attachment = (AttachmentRef)this.argument;
            // next is not called when the attachment failed to load; a toast naming the attachment
            // is shown instead.
            if (bytes != null) {
               this.next.invoke(bytes);
            } else {
               activity.toast(MessageFormatter.attachmentLabel(attachment) + " didn't load · Retry");
            }

            result = Unit.INSTANCE;
      }

      return result;
   }
}
