/*
 * Turns a float sample buffer at a given source rate into a buffer at 16000 Hz. It reads the first
 * count samples and copies them when the rates match. When shrinking, it averages the source spans
 * each output covers; when stretching, it interpolates between neighbouring samples.
 */
package app.core;

import java.util.Arrays;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class Resampler extends FunctionReferenceImpl implements Function3 {
   // Converts samples to 16 kHz: area-weighted averaging when downsampling, linear interpolation otherwise
   public final Object invoke(Object samplesObj, Object sourceRate, Object length) {
      Number targetRate = 16000;
      float[] samples = (float[])samplesObj;
      int from = ((Integer)sourceRate).intValue();
      int rate = targetRate.intValue();
      int count = ((Integer)length).intValue();
      Intrinsics.checkNotNullParameter(samples, "p0");
      ((SharedInstance)receiver).getClass();
      int index = 0;
      float[] out;
      // A count or source rate of zero or less yields an empty array.
      if (count > 0 && from > 0) {
         if (from == rate) {
            // Arrays.copyOf pads with zeros if count exceeds the buffer length.
            out = Arrays.copyOf(samples, count);
            Intrinsics.checkNotNullExpressionValue(out, "copyOf(...)");
         } else {
            // Computed in long so that count times 16000 cannot overflow an int; 480 samples at
            // 48000 Hz give 160 outputs.
            int outLen = (int)((long)count * rate / from);
            out = new float[outLen];
            double ratio = (double)from / rate;
            if (ratio > 1.0D) {
               int next;
               for (; index < outLen; index = next) {
                  // Output i covers the source span from i*ratio to (i+1)*ratio, clipped to count;
                  // with ratio 3, output 2 averages samples 6, 7 and 8.
                  double start = index * ratio;
                  next = index + 1;
                  double end = Math.min(next * ratio, count);
                  int source = (int)start;
                  double weight = 0.0D;
                  double sum = 0.0D;

                  while (true) {
                     double position = source;
                     if (!(position < end) || source >= count) {
                        break;
                     }

                     double overlapStart = Math.max(start, position);
                     int following = source + 1;
                     // The overlap weights samples that are only partly inside the span, so a
                     // non-integer ratio still averages by covered length.
                     double overlap = Math.min(end, following) - overlapStart;
                     if (overlap > 0.0D) {
                        sum = samples[source] * overlap + sum;
                        weight += overlap;
                     }

                     source = following;
                  }

                  // Outputs 0 when no sample overlapped the span.
                  out[index] = weight > 0.0D ? (float)(sum / weight) : 0.0F;
               }
            } else {
               for (; index < outLen; index++) {
                  // With ratio 0.5, output 3 sits at position 1.5 and becomes the midpoint of
                  // samples 1 and 2; at the end, the indices clamp to the last sample.
                  double position = index * ratio;
                  int lower = (int)position;
                  int last = count - 1;
                  float base = samples[Math.min(lower, last)];
                  out[index] = (samples[Math.min(lower + 1, last)] - base) * (float)(position - lower) + base;
               }
            }
         }
      } else {
         out = new float[0];
      }

      return out;
   }

   public Resampler(int arity, Object receiver, Class owner, String name, String signature) {
      super(arity, receiver, owner, name, signature, 0);
   }
}
