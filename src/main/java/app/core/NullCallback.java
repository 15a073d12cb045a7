package app.core;

public final class NullCallback implements DownloadState {
    /**
     * One shared instance; the class declares no members of its own.
     */
    public static final NullCallback INSTANCE = new NullCallback();
}
