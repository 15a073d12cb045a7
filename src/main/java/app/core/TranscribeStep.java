package app.core;

/**
 * What one step of the transcribe worker came to. The worker loop branches on ordinal(): 0 waits
 * for work, 1 and 2 back off, any later one goes on at once. So IDLE, WAIT_MODEL and WAIT_BATTERY
 * must stay first, in this order.
 */
public enum TranscribeStep {
    IDLE,
    WAIT_MODEL,
    WAIT_BATTERY,
    DONE,
    FAILED,
    NO_AUDIO,
}
