/*
 * Serves several dialogs with one button listener: kind picks the action and target is cast to
 * whatever that action needs. Kinds 0 and 1 fetch the hub's SyncSession and post an ActionTask
 * (codes 10 and 7) to ViewerHub's worker handler, so the dialog callback never does that work
 * itself. Kinds 2 to 4 and the default hand the dialog and the pressed button position to static
 * handlers on the activities.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.PickupActivity;
import cc.raltador.morsehub.viewer.ScheduleActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

import kotlin.jvm.internal.Intrinsics;

// Dialog button listener shared by several dialogs; `kind` selects the
// action and `target` carries the object it works on.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Decides the cast applied to target; a target whose type does not match the kind throws
     * ClassCastException in onClick.
     */
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        Object target = this.target;
        switch (kind) {
            case 0: {
                // target is the Banner to hide; the work runs on the worker handler.
                String id = ((Banner) target).id;
                Intrinsics.checkNotNullParameter(id, "id");
                // When getHub returns null, the press does nothing and nothing is posted.
                SyncSession hubSync = ViewerHub.getHub();
                if (hubSync != null) {
                    ActionTask adapter = new ActionTask(10, hubSync, id);
                    hubSync.scheduler.getClass();
                    ViewerHub.workerHandler.post(adapter);
                }
                break;
            }
            case 1: {
                // The key is the QrMatrix's matrix field, cast to String.
                String key = (String) ((QrMatrix) target).matrix;
                Intrinsics.checkNotNullParameter(key, "key");
                SyncSession hubSync = ViewerHub.getHub();
                if (hubSync != null) {
                    ActionTask adapter = new ActionTask(7, hubSync, key);
                    hubSync.scheduler.getClass();
                    ViewerHub.workerHandler.post(adapter);
                }
                break;
            }
            case 2:
                MainActivity.onPairAgainConfirmed((MainActivity) target, dialog, position);
                return;

            case 3:
                // target is the EditText.
                PickupActivity.onRenameSave((EditText) target, dialog, position);
                return;

            case 4:
                // target is the ScheduleActivity.
                ScheduleActivity.discardChanges((ScheduleActivity) target, dialog, position);
                return;
            // Any kind other than 0 to 4 lands here and treats target as a MessageItem.
            default:
                // target is the MessageItem.
                ThreadActivity.deleteMessageChoice((MessageItem) target, dialog, position);
        }
    }
}
