package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A deferred call that opens one part of a conversation in the thread screen. Both kind values
 * lead to the same openMedia call.
 */
public final class OpenMediaAction extends Lambda implements Function0 {
   public final int kind;
   public final ThreadActivity activity;
   public final MessageItem media;
   public final Part item;

   public OpenMediaAction(ThreadActivity activity, MessageItem media, Part item, int kind) {
      // Arity 0: it is invoked with no arguments and always returns Unit.
      super(0);
      this.kind = kind;
      this.activity = activity;
      this.media = media;
      this.item = item;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            Part item = this.item;
            this.activity.openMedia(this.media, item);
            return Unit.INSTANCE;
         }
         default: {
            Part item = this.item;
            this.activity.openMedia(this.media, item);
            return Unit.INSTANCE;
         }
      }
   }
}
