package app.core;

import java.util.Arrays;

/**
 * Growable float array capped at sampleRate × maxSeconds samples. Input beyond the cap is
 * dropped and truncated is set.
 */
public final class BoundedFloatBuffer {
    public float[] buffer;
    public int count;
    public final long maxSamples;
    public boolean truncated;

    public BoundedFloatBuffer(final int sampleRate, final int maxSeconds) {
        // The product is taken as a long so it can't overflow int. For example, 48000 × 60 gives
        // 2,880,000, with a first buffer of 480000.
        this.maxSamples = (long) maxSeconds * sampleRate;
        this.buffer = new float[sampleRate * 10];
    }

    public final void append(final float[] array) {
        final int count = this.count;
        if (count >= this.maxSamples) {
            // An empty array at the cap leaves truncated unchanged.
            if (array.length != 0) {
                this.truncated = true;
            }
            return;
        }

        int length = array.length;
        if (count + length > this.maxSamples) {
            length = (int) (this.maxSamples - count);
            this.truncated = true;
        }
        if (count + length > this.buffer.length) {
            // grow by half, capped at the sample limit
            long current = this.buffer.length;
            // For example, a buffer of 100 holding 90 samples that gets 30 more, with a cap of
            // 1000, grows to max(150, 120) = 150.
            this.buffer = Arrays.copyOf(this.buffer,
                    (int) Math.min(this.maxSamples, Math.max(this.buffer.length / 2L + current, (long) count + length)));
        }

        System.arraycopy(array, 0, this.buffer, this.count, length);
        this.count += length;
    }
}
