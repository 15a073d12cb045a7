package app.core;

public final class DefaultCallback implements DownloadState {
    /**
     * Single shared instance; the class declares no members of its own.
     */
    public static final DefaultCallback INSTANCE = new DefaultCallback();
}
