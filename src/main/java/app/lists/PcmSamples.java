package app.lists;

import java.nio.ByteBuffer;

/** Decoder output to the mono float samples the transcriber takes. */
public final class PcmSamples {
    /**
     * One output buffer, read from its position in its own byte order: float32 when isFloat, else
     * 16-bit samples scaled to [-1, 1). Interleaved channels are averaged into one.
     */
    public static float[] toSamples(ByteBuffer buf, int channels, boolean isFloat) {
        int ch = Math.max(1, channels);
        int size = isFloat ? 4 : 2;
        int frames = buf.remaining() / (size * ch);
        int start = buf.position();
        float[] out = new float[frames];
        for (int i = 0; i < frames; i++) {
            float sum = 0f;
            for (int c = 0; c < ch; c++) {
                int at = start + (i * ch + c) * size;
                sum += isFloat ? buf.getFloat(at) : buf.getShort(at) / 32768f;
            }
            out[i] = sum / ch;
        }
        return out;
    }
}
