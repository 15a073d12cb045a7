/*
 * Background job that produces one media thumbnail or audio duration and records the result in
 * ThumbnailLoader's shared tables. Video gets a frame, audio gets only a duration, and every other
 * kind is decoded as a sampled image bounded by maxSize. It then removes the id from the in-flight
 * set under that set's lock, caches any bitmap and posts done through the main handler.
 */
package app.core;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ThumbnailTask implements Runnable {
    public final String kind;
    public final int maxSize;
    public final String id;
    public final byte[] bytes;
    public final Function0 done;

    public ThumbnailTask(String kind, String id, byte[] bytes, int maxSize, Function0 done) {
        this.kind = kind;
        this.id = id;
        this.bytes = bytes;
        this.maxSize = maxSize;
        this.done = done;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        // Decode errors are swallowed and leave bitmap null, which the failure branch below
        // records.
        try {
            if (kind.equals("video")) {
                bitmap = ThumbnailLoader.extractVideoFrame(id, bytes, maxSize);
            } else if (!kind.equals("audio")) {
                bitmap = ThumbnailLoader.decodeSampled(maxSize, bytes);
            }
        } catch (Throwable ignored) {
        }
        if (kind.equals("audio")) {
            long duration;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(new ByteArrayDataSource(1, bytes));
                // A missing or unparseable duration, or any error, stores 0.
                String metadata = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Long parsed;
                if (metadata != null && (parsed = StringsKt.toLongOrNull(metadata)) != null) {
                    duration = parsed;
                } else {
                    duration = 0L;
                }
                mmr.release();
            } catch (Throwable failure) {
                duration = 0L;
                // A clip that fails to load still frees the native retriever.
                try {
                    mmr.release();
                } catch (Throwable ignored) {
                }
            }
            ThumbnailLoader.durations.put(id, duration);
        }
        // Non-audio items without a bitmap are marked failed; putIfAbsent keeps any duration
        // already stored for the id.
        if (bitmap == null && !kind.equals("audio")) {
            ThumbnailLoader.failedIds.add(id);
            ThumbnailLoader.durations.putIfAbsent(id, 0L);
        }
        synchronized (ThumbnailLoader.inFlight) {
            ThumbnailLoader.inFlight.remove(id);
        }
        if (bitmap != null) {
            ThumbnailLoader.bitmapCache.put(id, bitmap);
        }
        ThumbnailLoader.mainHandler.post(new CallbackAction(done, 1));
    }
}
