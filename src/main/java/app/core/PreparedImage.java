/*
 * Holds an image's encoded bytes, mime type, width, height and a Bitmap, each set once at
 * construction.
 */
package app.core;

import android.graphics.Bitmap;

public final class PreparedImage {
    public final byte[] data;
    public final String mime;
    public final int width;
    public final int height;
    public final Bitmap bitmap;

    public PreparedImage(byte[] data, String mime, int width, int height, Bitmap bitmap) {
        this.data = data;
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
    }
}
