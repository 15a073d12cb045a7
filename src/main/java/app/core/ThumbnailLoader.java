package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * All decoding runs on one background thread, so tasks execute one at a time in submission order.
 */
public abstract class ThumbnailLoader {
    public static final BitmapCache bitmapCache;
    public static final ConcurrentHashMap durations;
    public static final Set failedIds;
    public static final HashSet inFlight;
    public static final Handler mainHandler;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Cache budget is one eighth of max heap in KB, matching BitmapCache sizes: a 256 MB heap
        // gives 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);
        bitmapCache = new BitmapCache(maxMemory);
        mainHandler = new Handler(Looper.getMainLooper());
        inFlight = new HashSet();
        durations = new ConcurrentHashMap();
        Set synchronizedSet = Collections.synchronizedSet(new HashSet());
        Intrinsics.checkNotNullExpressionValue(synchronizedSet, "synchronizedSet(...)");
        failedIds = synchronizedSet;
    }

    /**
     * Also records the clip duration for id, 0 when unknown; returns null when no frame can be
     * extracted.
     */
    public static Bitmap extractVideoFrame(String id, byte[] bytes, int maxDim) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(new ByteArrayDataSource(1, bytes));
            ConcurrentHashMap concurrentHashMap = durations;
            // Metadata key 9 is the duration in milliseconds.
            String extractMetadata = mediaMetadataRetriever.extractMetadata(9);
            Long parsed = extractMetadata != null ? StringsKt.toLongOrNull(extractMetadata) : null;
            concurrentHashMap.put(id, Long.valueOf(parsed != null ? parsed.longValue() : 0L));
            Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime();
            return frameAtTime != null ? scaleToFit(frameAtTime, maxDim) : null;
        } finally {
            // A failing release is ignored so it cannot replace the result or the original
            // exception.
            try {
                mediaMetadataRetriever.release();
            } catch (Throwable unused) {
            }
        }
    }

    public static final void load(String id, String kind, byte[] data, int maxDim, Function0 onLoaded) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Ids in failedIds are never queued again.
        if (failedIds.contains(id)) {
            return;
        }
        HashSet hashSet = inFlight;
        boolean added;
        synchronized (hashSet) {
            added = hashSet.add(id);
        }
        // An id already in inFlight is dropped, so concurrent requests for one id queue a single
        // task; the id stays in inFlight after this returns.
        if (!added) {
            return;
        }
        executor.execute(new ThumbnailTask(kind, id, data, maxDim, onLoaded));
    }

    /**
     * Returns the same bitmap when it already has the fitted size, otherwise a new filtered copy;
     * the source is not recycled.
     */
    public static final Bitmap scaleToFit(Bitmap bitmap, int maxDim) {
        Pair fitSize = MessageFormatter.fitSize(bitmap.getWidth(), bitmap.getHeight(), maxDim);
        int intValue = ((Number) fitSize.getFirst()).intValue();
        int intValue2 = ((Number) fitSize.getSecond()).intValue();
        if (intValue == bitmap.getWidth() && intValue2 == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, intValue, intValue2, true);
        Intrinsics.checkNotNullExpressionValue(createScaledBitmap, "createScaledBitmap(...)");
        return createScaledBitmap;
    }

    public static final Bitmap decodeSampled(int i, byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "bytes");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the bounds; zero or negative bounds from undecodable bytes return
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
        int i2 = options.outWidth;
        int i3 = options.outHeight;
        if (i2 <= 0 || i3 <= 0) {
            return null;
        }
        int i4 = 1;
        // Sample size is the largest power of two keeping the longer side at least i: 4000x3000
        // with i = 500 gives 8, decoding 500x375 before scaleToFit.
        while (Math.max(i2, i3) / (i4 * 2) >= i) {
            i4 *= 2;
        }
        int length = bArr.length;
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = i4;
        Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, length, options2);
        if (decodeByteArray == null) {
            return null;
        }
        return scaleToFit(decodeByteArray, i);
    }
}
