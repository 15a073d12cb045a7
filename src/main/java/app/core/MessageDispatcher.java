/*
 * Handles Handler messages in one of two modes. Kind 0 passes each message to
 * WhisperService.dispatch. Any other kind treats the target as a WhisperClient and completes its
 * pending requests from reply messages.
 */
package app.core;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;

import ipc.PendingRequests;
import cc.raltador.morsehub.viewer.WhisperService;

import kotlin.jvm.internal.Intrinsics;

public final class MessageDispatcher implements Handler.Callback {
   public final int kind;
   public final Object target;

   public MessageDispatcher(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean handleMessage(Message m) {
      switch (kind) {
         case 0:
            return WhisperService.dispatch((WhisperService) this.target, m);
         default:
            WhisperClient client = (WhisperClient) this.target;
            Intrinsics.checkNotNullParameter(client, "this$0");
            Intrinsics.checkNotNullParameter(m, "m");
            int what = m.what;
            // Only what values 11 and 12 are replies: arg1 is the request id, arg2 equal to 1
            // means success, and the bundle's "text" entry is the payload. Other messages are
            // still reported as handled.
            if (what == 11 || what == 12) {
               PendingRequests pending = client.pending;
               int requestId = m.arg1;
               boolean success = m.arg2 == 1;
               BaseBundle data = m.getData();
               String text = data != null ? data.getString("text") : null;
               InputResult result = new InputResult(text, success);
               // Removing the holder under the pending lock completes each waiter at most once,
               // and replies for unknown or already removed ids are dropped. The result is set
               // before countDown.
               synchronized (pending) {
                  ResultHolder holder = pending.pendingReplies.remove(Integer.valueOf(requestId));
                  if (holder != null) {
                     holder.result = result;
                     holder.latch.countDown();
                  }
               }
            }
            return true;
      }
   }
}
