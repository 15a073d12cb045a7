/*
 * LRU cache of bitmaps keyed by string whose entry sizes are counted in kilobytes.
 */
package app.core;

import android.graphics.Bitmap;
import android.util.LruCache;
import kotlin.jvm.internal.Intrinsics;

public final class BitmapCache extends LruCache {
    @Override // android.util.LruCache
    public final int sizeOf(Object key, Object value) {
        String keyText = (String) key;
        Bitmap bitmap = (Bitmap) value;
        Intrinsics.checkNotNullParameter(keyText, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        // Because of the integer division, the constructor's maxSize is in kilobytes too, and a
        // bitmap under 1024 bytes counts as 0.
        return bitmap.getByteCount() / 1024;
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
