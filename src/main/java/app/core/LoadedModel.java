package app.core;

/**
 * The model WhisperService has loaded. model and path change together under this object's lock.
 */
public final class LoadedModel {
    public WhisperTranscriber model;
    public String path;
    /**
     * Set on the "mh-whisper" thread around a native transcription and read by onDestroy on the
     * main thread, hence volatile.
     */
    public volatile boolean active;
}
