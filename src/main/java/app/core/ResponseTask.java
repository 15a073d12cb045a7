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
    public ResponseTask(int gen, SyncSession session, Pair closeReason, Response response) {
        kind = 0; owner = session; status = gen; payload = closeReason; data = response;
    }
    public ResponseTask(SyncSession session, AttachmentRef ref, byte[] data, int status) {
        kind = 1; owner = session; payload = ref; this.data = data; this.status = status;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                SyncSession session = owner;
                /* a newer connection attempt has replaced this one */
                if (status != session.connectGen) return;
                Pair closeReason = (Pair) payload;
                // The close code comes from the message when there is one, then from the response's
                // code(), and is 0 when both are null.
                int code = closeReason != null ? ((Number) closeReason.getFirst()).intValue() : data != null ? ((Response) data).code() : 0;
                String msg = closeReason != null ? (String) closeReason.getSecond() : "";
                if (msg == null) msg = "";
                session.onDisconnected(code, msg);
                break;
            }
            default: {
                SyncSession session = owner;
                AttachmentRef ref = (AttachmentRef) payload;
                byte[] bytes = (byte[]) data;
                /* a 200 without a body is reported as status 0 */
                int st = bytes == null && status == 200 ? 0 : status;
                session.onReceive(ref, bytes, st, false);
            }
        }
    }
}
