/*
 * Wraps a native transcription context behind SignalDecoder. decode and close are synchronized on
 * the instance, so a transcription and a free cannot overlap, and a zero handle means there is no
 * context, in which case decode returns null.
 */
package app.core;

import cc.raltador.morsehub.viewer.WhisperJni;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class WhisperTranscriber implements SignalDecoder {
   public long nativeContext;
   public volatile int threadCount;

   @Override
   public final synchronized void close() {
      long context = this.nativeContext;
      if (context != 0L) {
         try {
            // Native failures are swallowed, and the handle is zeroed either way, so repeated
            // close calls do nothing.
            WhisperJni.nativeFree(context);
         } catch (Throwable ignored) {
         }

         this.nativeContext = 0L;
      }

   }

   @Override
   public final synchronized String decode(float[] pcm) {
      Intrinsics.checkNotNullParameter(pcm, "pcm");
      long context = this.nativeContext;
      if (context == 0L) {
         return null;
      } else {
         String text;
         try {
            text = WhisperJni.nativeTranscribe(context, pcm, this.threadCount);
         } catch (Throwable ignored) {
            text = null;
         }

         return text;
      }
   }

   @Override
   public final void reset() {
   }

   @Override
   public final void setThreadCount(int count) {
      // Clamps the thread count to the range 1 to 4, so 8 becomes 4 and 0 becomes 1.
      this.threadCount = RangesKt.coerceIn(count, 1, 4);
   }
}
