package app.core;

/**
 * A speech-to-text engine: WhisperTranscriber runs the native library in WhisperService's
 * process, WhisperClient reaches that service from the app.
 */
public interface SignalDecoder extends AutoCloseable {
    /** Text for 16 kHz mono samples, or null when the engine could make nothing of them. */
    String decode(float[] pcm);

    /** Threads the next decode may use. */
    void setThreadCount(int threads);

    /** Stops a decode in progress; an engine that was reset is not used again. */
    void reset();

    /** Frees the engine; it throws nothing, so callers need no checked-exception handling. */
    @Override
    void close();
}
