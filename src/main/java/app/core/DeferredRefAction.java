package app.core;

/**
 * Runnable that hands ref to owner.processRef with no extra arguments; every kind makes the same
 * call.
 */
public final class DeferredRefAction implements Runnable {
    public final int kind;
    public final SyncSession owner;
    public final AttachmentRef ref;

    public DeferredRefAction(SyncSession chatRoom, AttachmentRef chatRef, int kind) {
        this.kind = kind;
        this.owner = chatRoom;
        this.ref = chatRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AttachmentRef chatRef = this.ref;
        SyncSession chatRoom = this.owner;
        switch (this.kind) {
            case 0:
                chatRoom.processRef(chatRef, null, 0, false);
                return;
            default:
                chatRoom.processRef(chatRef, null, 0, false);
                return;
        }
    }
}
