package app.core;

/**
 * Whether this device can place a call itself: it has telephony, is voice capable and its SIM is
 * ready. Fixed at construction.
 */
public final class StateFlags {
    public final boolean hasTelephony;
    public final boolean voiceCapable;
    public final boolean simReady;

    public StateFlags(boolean hasTelephony, boolean voiceCapable, boolean simReady) {
        this.hasTelephony = hasTelephony;
        this.voiceCapable = voiceCapable;
        this.simReady = simReady;
    }
}
