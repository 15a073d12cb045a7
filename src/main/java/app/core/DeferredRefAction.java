/*
 * Runnable that, when run, hands its stored AttachmentRef back to its SyncSession through
 * processRef, so the call can be queued and run later.
 */
package app.core;

public final class DeferredRefAction implements Runnable {
    public final int kind;
    public final SyncSession owner;
    public final AttachmentRef ref;

    public DeferredRefAction(SyncSession session, AttachmentRef ref, int kind) {
        this.kind = kind;
        this.owner = session;
        this.ref = ref;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AttachmentRef ref = this.ref;
        SyncSession session = this.owner;
        switch (this.kind) {
            case 0:
                // Both branches make the same call, with no second value, 0 and false, so kind
                // does not change what happens.
                session.processRef(ref, null, 0, false);
                return;
            default:
                session.processRef(ref, null, 0, false);
                return;
        }
    }
}
