package app.core;

/**
 * Float samples, and whether the audio was cut short.
 */
public final class SignalData {
    public final float[] samples;
    public final boolean truncated;

    /**
     * The array is stored without a copy, so later writes by the caller show through.
     */
    public SignalData(float[] samples, boolean truncated) {
        this.samples = samples;
        this.truncated = truncated;
    }
}
