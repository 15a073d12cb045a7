/*
 * Shared static state and helpers for building thumbnails off the main thread. load queues a
 * ThumbnailTask only for an id that is absent from failedIds and newly added to inFlight. A single
 * background thread runs the tasks one at a time in submission order. decodeSampled and
 * extractVideoFrame turn image or video bytes into bitmaps bounded by maxDim through scaleToFit.
 * Video durations are recorded in durations, and bitmapCache and mainHandler are shared here as
 * well.
 */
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

public abstract class ThumbnailLoader {
    public static final BitmapCache bitmapCache;
    public static final ConcurrentHashMap durations;
    /**
     * Synchronized set, so contains and add need no extra locking from any thread.
     */
    public static final Set failedIds;
    /**
     * Plain HashSet, accessed in load only inside synchronized (inFlight).
     */
    public static final HashSet inFlight;
    public static final Handler mainHandler;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // The cache budget is one-eighth of the maximum heap in kilobytes, matching
        // BitmapCache.sizeOf units: a 256 MB heap gives 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);
        bitmapCache = new BitmapCache(maxMemory);
        mainHandler = new Handler(Looper.getMainLooper());
        inFlight = new HashSet();
        durations = new ConcurrentHashMap();
        Set synchronizedSet = Collections.synchronizedSet(new HashSet());
        Intrinsics.checkNotNullExpressionValue(synchronizedSet, "synchronizedSet(...)");
        failedIds = synchronizedSet;
    }

    public static Bitmap extractVideoFrame(String id, byte[] bytes, int maxDim) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(new ByteArrayDataSource(1, bytes));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Long parsed = duration != null ? StringsKt.toLongOrNull(duration) : null;
            // A missing or non-numeric duration is stored as 0; otherwise the value is in
            // milliseconds, as MediaMetadataRetriever reports it.
            durations.put(id, Long.valueOf(parsed != null ? parsed.longValue() : 0L));
            Bitmap frame = retriever.getFrameAtTime();
            return frame != null ? scaleToFit(frame, maxDim) : null;
        } finally {
            try {
                retriever.release();
            } catch (Throwable unused) {
            }
        }
    }

    public static final void load(String id, String kind, byte[] data, int maxDim, Function0 onLoaded) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (failedIds.contains(id)) {
            return;
        }
        boolean added;
        synchronized (inFlight) {
            // The check and the insert happen in one locked step, so two threads loading the same
            // id queue only one task.
            added = inFlight.add(id);
        }
        if (!added) {
            return;
        }
        executor.execute(new ThumbnailTask(kind, id, data, maxDim, onLoaded));
    }

    public static final Bitmap scaleToFit(Bitmap bitmap, int maxDim) {
        Pair fitSize = MessageFormatter.fitSize(bitmap.getWidth(), bitmap.getHeight(), maxDim);
        int width = ((Number) fitSize.getFirst()).intValue();
        int height = ((Number) fitSize.getSecond()).intValue();
        // When the fitted size equals the current one, the same bitmap is returned, so callers
        // cannot assume a new object.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Intrinsics.checkNotNullExpressionValue(scaled, "createScaledBitmap(...)");
        return scaled;
    }

    public static final Bitmap decodeSampled(int maxDim, byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the bounds, so no pixels are allocated; a zero or negative
        // size means the bytes could not be decoded.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Sample size is the largest power of two keeping the longer side at least maxDim: 4000x3000
        // with maxDim = 500 gives 8, decoding 500x375 before scaleToFit.
        while (Math.max(width, height) / (sampleSize * 2) >= maxDim) {
            sampleSize *= 2;
        }
        int length = bytes.length;
        BitmapFactory.Options sampling = new BitmapFactory.Options();
        sampling.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, length, sampling);
        if (decoded == null) {
            return null;
        }
        return scaleToFit(decoded, maxDim);
    }
}
