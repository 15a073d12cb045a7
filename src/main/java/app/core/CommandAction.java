/*
 * Runs one action on a thread item when invoked as a no-argument Kotlin function, chosen by kind.
 * Kinds 0, 1 and 3 pass the item's id to ViewerHub with a ThreadUiCallback, 2 calls the item's
 * address, 4 opens SettingsActivity, 5 copies and 6 asks to delete. Any other kind asks for a
 * voice note's text. The item and activity are fixed at construction, and invoke always returns
 * Unit.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import cc.raltador.morsehub.viewer.SettingsActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

/** An action on one thread item; kind picks which. */
public final class CommandAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MessageItem item;
    public final ThreadActivity activity;
    public CommandAction(MessageItem item, ThreadActivity activity, int kind) {
        super(0);
        this.kind = kind; this.item = item; this.activity = activity;
    }
    /**
     * Sets the same three fields as the other constructor; only the argument order differs.
     */
    public CommandAction(ThreadActivity activity, MessageItem item, int kind) {
        super(0);
        this.kind = kind; this.activity = activity; this.item = item;
    }
    @Override public final Object invoke() {
        switch (kind) {
        case 0: {
            ViewerHub.retrySend(item.itemId,
                new ThreadUiCallback(activity, 7));
            break;
        }
        case 1: {
            ViewerHub.cancelSend(item.itemId,
                new ThreadUiCallback(activity, 8));
            break;
        }
        case 2: {
            activity.callHere(item.addr);
            break;
        }
        case 3: {
            ViewerHub.callBack(item.itemId,
                new ThreadUiCallback(activity, 10));
            break;
        }
        case 4: {
            final Context context = activity;
            // The section extra is "calls-on" only when item.fix equals "calls-on", and "phone"
            // otherwise, including when fix is null.
            context.startActivity(new Intent(context, SettingsActivity.class)
                .putExtra("section", !kotlin.jvm.internal.Intrinsics.areEqual(item.fix, "calls-on") ? "phone" : "calls-on"));
            break;
        }
        case 5: /* copy to the clipboard */
            activity.copy(item); break;
        case 6:
            activity.confirmDelete(item); break;
        default: { /* Voice note -> text */
            String voiceId = item.voiceId;
            // Host mode is tested first, so in that mode the token, worker and download checks
            // below are never reached.
            if (kotlin.jvm.internal.Intrinsics.areEqual(VoiceManager.transcription.mode, "host")) {
                /* host: show the stored words right away */
                if (item.voiceKey != null) {
                    // voiceKey is split at its first '|'; with no '|', both halves are the whole
                    // key. The reply is posted to the worker handler only when a hub session
                    // exists, but listeners run and the toast is skipped either way. A null
                    // voiceKey falls through to the toast.
                    String before = kotlin.text.StringsKt.substringBefore(item.voiceKey, '|', item.voiceKey);
                    String after = kotlin.text.StringsKt.substringAfter(item.voiceKey, '|', item.voiceKey);
                    SyncSession session = ViewerHub.getHub();
                    if (session != null) {
                        ReplyTask task = new ReplyTask(session, before, after);
                        ViewerHub.workerHandler.post(task);
                    }
                    VoiceManager.INSTANCE.runListeners(false);
                    break;
                }
            } else if (voiceId != null && PairingCrypto.tokenPattern.matches(voiceId)
                    && VoiceManager.workerRef != null && VoiceManager.getState() == Downloaded.INSTANCE) {
                // Other modes need a voiceId that matches the token pattern, a worker, and the
                // Downloaded state. Without all three the toast is shown.
                if (item.voiceKey != null) VoiceManager.originById.put(voiceId,
                    new kotlin.Pair(
                        kotlin.text.StringsKt.substringBefore(item.voiceKey, '|', item.voiceKey),
                        kotlin.text.StringsKt.substringAfter(item.voiceKey, '|', item.voiceKey)));
                // The id stays queued while the blob is already present or a fetch is started. It
                // is removed only when no audio reference is known, just before the toast.
                VoiceManager.queuedIds.add(voiceId);
                if (ViewerHub.getBlob(voiceId) != null) {
                    VoiceManager.workerRef.cancel(voiceId);
                    break;
                }
                /* audio not loaded yet: fetch it first, or drop the request */
                AttachmentRef ref = (AttachmentRef) VoiceManager.audioById.get(voiceId);
                if (ref != null) {
                    VoiceManager.blobFetcher.invoke(ref,
                        new DispatchFunction(7, voiceId));
                    break;
                }
                VoiceManager.queuedIds.remove(voiceId);
            }
            activity.toast("Turn on Voice to Text in Settings first");
            break;
        }
        }
        return kotlin.Unit.INSTANCE;
    }
}
