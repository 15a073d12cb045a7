package app.core;

/**
 * Float samples plus a loop flag.
 */
public final class SignalData {
    public final float[] samples;
    public final boolean loop;

    /**
     * The array is stored without a copy, so later writes by the caller show through.
     */
    public SignalData(float[] samples, boolean loop) {
        this.samples = samples;
        this.loop = loop;
    }
}
