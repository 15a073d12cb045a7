/*
 * One-argument callback that switches on kind to one of four handlers, with target, extra and the
 * incoming value cast to different types for each kind. Kind 0 forwards a dialog item choice to a
 * DialogBuilder listener. Kind 1 posts a BackgroundTask for a NamedFlag result to ViewerHub's
 * worker handler. Kind 2 shows loaded attachment bytes in a MediaActivity, and any other kind
 * completes a send in a ThreadActivity. The kind given at construction must match the types of
 * target and extra, or invoke fails with ClassCastException.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.MediaActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class ResultCallback extends Lambda implements Function1 {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ResultCallback(Object target, Object extra, int kind) {
        super(1);
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                // Kind 0: value is the chosen item index, and target is a Ref holding the dialog.
                // While that Ref is still empty, the click is ignored.
                int which = ((Number) value).intValue();
                AlertDialog dialog = (AlertDialog) ((Ref.ObjectRef) this.target).element;
                if (dialog != null) {
                    DialogBuilder b = (DialogBuilder) this.extra;
                    DialogInterface.OnClickListener listener = b.listener;
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // With checkedItem below zero, the dialog is dismissed after the listener
                    // runs; at zero or above it stays open. For example, -1 closes it and 2 keeps
                    // it showing.
                    if (b.checkedItem < 0) {
                        dialog.dismiss();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                NamedFlag named = (NamedFlag) value;
                Intrinsics.checkNotNullParameter(named, "res");
                SyncSession session = (SyncSession) this.target;
                TestCallState testCall = (TestCallState) this.extra;
                // The result is handled by a BackgroundTask posted to the worker handler, not on
                // the thread that delivered it.
                BackgroundTask task = new BackgroundTask(session, testCall, named, 5);
                ViewerHub.workerHandler.post(task);
                return Unit.INSTANCE;
            }
            case 2: {
                byte[] b = (byte[]) value;
                MediaActivity activity = (MediaActivity) this.target;
                // Results that arrive after the activity is finishing or destroyed are dropped, so
                // no views of a dead activity are touched.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    AttachmentRef ref = (AttachmentRef) this.extra;
                    // Null bytes mean the load failed: the note shows the attachment label with a
                    // retry hint, and nothing is displayed.
                    if (b == null) {
                        TextView note = activity.note;
                        if (note == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("note");
                            throw null;
                        }
                        note.setText(MessageFormatter.attachmentLabel(ref) + " didn\'t load · Go back, then retry");
                        return Unit.INSTANCE;
                    }
                    // Bytes are stored on the activity before display. An extension of "video"
                    // routes to startVideo, and anything else is drawn as a picture from the same
                    // bytes.
                    activity.bytes = b;
                    if (ref.getExtension().equals("video")) {
                        activity.startVideo();
                        return Unit.INSTANCE;
                    }
                    activity.showPicture(b);
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            default: {
                String error = (String) value;
                ThreadActivity activity = (ThreadActivity) this.target;
                // Default kind: value is an error message, or null on success. The sending flag is
                // cleared in both cases, and refreshSend runs at the end either way.
                activity.sending = false;
                if (error != null) {
                    activity.toast(error);
                } else {
                    TextView input = activity.input;
                    if (input == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("input");
                        throw null;
                    }
                    input.setText("");
                    // Sent: the thread's draft goes too.
                    activity.keepDraft();
                    // A non-null extra also removes this thread's key from ViewerHub.pending and
                    // calls showAttached.
                    if (this.extra != null) {
                        String key = activity.key;
                        if (key == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("key");
                            throw null;
                        }
                        ViewerHub.pending.remove(key);
                        activity.showAttached();
                    }
                    AdapterView listView = activity.list;
                    if (listView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("list");
                        throw null;
                    }
                    // Selecting position items.size(), one past the last index, asks the list to
                    // move to its end.
                    listView.setSelection(activity.items.size());
                }
                activity.refreshSend();
                return Unit.INSTANCE;
            }
        }
    }
}
