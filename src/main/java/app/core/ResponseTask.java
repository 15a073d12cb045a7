package app.core;

import kotlin.Pair;
import okhttp3.Response;

/**
 * Hands a finished connection (kind 0) or a received body (kind 1) back to its
 * {@link SyncSession}.
 */
public final class ResponseTask implements Runnable {
    public final int kind;
    public final SyncSession owner;
    public final Object payload, data;
    public final int status;
    /**
     * Kind 0 stores the connection generation in status so that run can ignore a result from an
     * attempt that has since been superseded.
     */
    public ResponseTask(int gen, SyncSession h, Pair exMsg, Response e) {
        kind = 0; owner = h; status = gen; payload = exMsg; data = e;
    }
    public ResponseTask(SyncSession h, AttachmentRef ref, byte[] data, int status) {
        kind = 1; owner = h; payload = ref; this.data = data; this.status = status;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                SyncSession h = owner;
                /* a newer connection attempt has replaced this one */
                if (status != h.connectGen) return;
                Pair exMsg = (Pair) payload;
                // The close code comes from the message when there is one, then from the response's
                // code(), and is 0 when both are null.
                int c = exMsg != null ? ((Number) exMsg.getFirst()).intValue() : ((Response) data) != null ? ((Response) data).code() : 0;
                String msg = exMsg != null ? (String) exMsg.getSecond() : "";
                if (msg == null) msg = "";
                h.onDisconnected(c, msg);
                break;
            }
            default: {
                SyncSession room = owner;
                AttachmentRef ref = (AttachmentRef) payload;
                byte[] em = (byte[]) data;
                /* a 200 without a body is reported as status 0 */
                int st = em == null && status == 200 ? 0 : status;
                room.onReceive(ref, em, st, false);
            }
        }
    }
}
