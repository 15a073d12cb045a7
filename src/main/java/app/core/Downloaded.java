/*
 * Marks the voice model as fully downloaded; it holds no data, so INSTANCE is shared.
 */
package app.core;

public final class Downloaded implements DownloadState {
    public static final Downloaded INSTANCE = new Downloaded();
}
