package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Receives fetched clip bytes. Non-null bytes queue a ClipRef holding only the key and timeout,
 * not the bytes; null drops the key from queuedIds.
 */
public final class CacheWriteTask extends Lambda implements Function1 {

    public final String key;
    public final long timeoutMs;

    public CacheWriteTask(String key, long timeoutMs) {
        super(1);
        this.key = key;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object invoke(Object value) {
        byte[] bytes = (byte[]) value;
        String key = this.key;
        if (bytes != null) {
            TranscribeWorker worker = VoiceManager.workerRef;
            // workerRef must be set before any fetch succeeds; otherwise this throws.
            if (worker == null) {
                Intrinsics.throwUninitializedPropertyAccessException("workerRef");
                throw null;
            }
            worker.enqueue(new ClipRef(key, timeoutMs));
        } else {
            VoiceManager.queuedIds.remove(key);
        }
        return Unit.INSTANCE;
    }
}
