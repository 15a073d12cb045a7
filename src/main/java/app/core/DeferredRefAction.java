package app.core;

import java.util.Set;

/**
 * Runnable that hands ref to owner.processRef with no extra arguments; every kind makes the same
 * call.
 */
public final class DeferredRefAction implements Runnable {
    public final int kind;
    public final ChatRoom owner;
    public final ChatRef ref;

    public DeferredRefAction(ChatRoom chatRoom, ChatRef chatRef, int kind) {
        this.kind = kind;
        this.owner = chatRoom;
        this.ref = chatRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChatRef chatRef = this.ref;
        ChatRoom chatRoom = this.owner;
        switch (this.kind) {
            case 0:
                chatRoom.processRef(chatRef, null, 0, false);
                return;
            default:
                Set refs = ChatRoom.REF_SET;
                chatRoom.processRef(chatRef, null, 0, false);
                return;
        }
    }
}
