/*
 * Marks the voice model download as not started; it holds no data, so INSTANCE is shared.
 */
package app.core;

public final class Idle implements DownloadState {
    public static final Idle INSTANCE = new Idle();
}
