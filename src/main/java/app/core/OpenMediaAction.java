/*
 * Deferred action that opens a message part in the thread activity when invoked. Both kind values
 * take the same path, calling openMedia with the stored message and part and returning Unit.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OpenMediaAction extends Lambda implements Function0 {
   /**
    * kind is stored but does not change what invoke does.
    */
   public final int kind;
   public final ThreadActivity activity;
   public final MessageItem message;
   public final Part part;

   public OpenMediaAction(ThreadActivity activity, MessageItem message, Part part, int kind) {
      super(0);
      this.kind = kind;
      this.activity = activity;
      this.message = message;
      this.part = part;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            this.activity.openMedia(this.message, this.part);
            return Unit.INSTANCE;
         }
         default: {
            this.activity.openMedia(this.message, this.part);
            return Unit.INSTANCE;
         }
      }
   }
}
