package app.core;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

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

    @Override // java.lang.Runnable
    public final void run() {
        String kind = this.kind;
        String id = this.id;
        byte[] bytes = this.bytes;
        int maxSize = this.maxSize;
        Function0 done = this.done;
        Bitmap bitmap = null;
        // Decode errors are swallowed and leave bitmap null. Audio never gets a bitmap.
        try {
            if (kind.equals("video")) {
                bitmap = ThumbnailLoader.extractVideoFrame(id, bytes, maxSize);
            } else if (!kind.equals("audio")) {
                bitmap = ThumbnailLoader.decodeSampled(maxSize, bytes);
            }
        } catch (Throwable th) {
        }
        if (kind.equals("audio")) {
            ConcurrentHashMap concurrentHashMap = ThumbnailLoader.durations;
            long duration;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(new ByteArrayDataSource(1, bytes));
                // Key 9 is the duration in milliseconds. A missing or unparseable value, or any
                // error, stores 0.
                String strExtractMetadata = mmr.extractMetadata(9);
                Long parsed;
                if (strExtractMetadata != null && (parsed = StringsKt.toLongOrNull(strExtractMetadata)) != null) {
                    duration = parsed;
                } else {
                    duration = 0L;
                }
                mmr.release();
            } catch (Throwable th2) {
                duration = 0L;
                // A clip that fails to load still frees the native retriever.
                try {
                    mmr.release();
                } catch (Throwable ignored) {
                }
            }
            concurrentHashMap.put(id, duration);
        }
        // Failed ids are remembered, and a 0 duration is stored only if none exists yet.
        if (bitmap == null && !kind.equals("audio")) {
            ThumbnailLoader.failedIds.add(id);
            ThumbnailLoader.durations.putIfAbsent(id, 0L);
        }
        HashSet hashSet = ThumbnailLoader.inFlight;
        // HashSet is not thread-safe, so removal holds the set's own lock.
        synchronized (hashSet) {
            hashSet.remove(id);
        }
        if (bitmap != null) {
            ThumbnailLoader.bitmapCache.put(id, bitmap);
        }
        // The callback is posted to the main thread in every case, including failure.
        ThumbnailLoader.mainHandler.post(new CallbackAction(done, 1));
    }
}
