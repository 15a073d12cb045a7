package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The voice sweep's way to the session: asking the host to upload a part ("pfetch"), the current
 * store, and audio blobs. An instance is the answer callback of one pfetch.
 */
public final class AttachmentLoader extends Lambda implements Function1 {
    public final String pid;
    public final Function0 then;

    public AttachmentLoader(String pid, Function0 then) {
        super(1);
        this.pid = pid;
        this.then = then;
    }

    /**
     * A refused request is forgotten, so a later sweep asks again; a sent one runs then. then is
     * not run on a refusal, or its rescan would ask again at once.
     */
    @Override
    public final Object invoke(Object refusal) {
        if (refusal != null) VoiceManager.requestedIds.remove(pid);
        else then.invoke();
        return Unit.INSTANCE;
    }

    public static void fetchRef(String itemId, String pid, Function0<Unit> then) {
        SyncSession session = ViewerHub.getHub();
        if (session == null) {
            VoiceManager.requestedIds.remove(pid);
            return;
        }
        ViewerHub.workerHandler.post(new ReplyTask(session, itemId, pid, new AttachmentLoader(pid, then), 2));
    }

    public static AppState currentConnection() {
        return ViewerHub.getStore();
    }

    /** Non-null when the blob is already in this process; BYTES_LOADER reads the same cache. */
    public static Object cachedFile(String attId) {
        return ViewerHub.getBlob(attId);
    }

    public static void download(AttachmentRef ref, Function1 cb) {
        ViewerHub.fetchBlob(ref, cb);
    }
}
