/*
 * Sends a dialog button click to one of four static handlers on SettingsActivity, chosen by kind,
 * and passes along the activity, the dialog and the clicked button index. Kinds 0, 1 and 2 each
 * have their own handler, and every other value goes to onRemoveConfirmed.
 */
package app.core;

import android.content.DialogInterface;

import cc.raltador.morsehub.viewer.SettingsActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                SettingsActivity.onVoiceDeleteConfirmed(activity, dialogInterface, which);
                return;
            case 1:
                SettingsActivity.onVoiceRowDownloadConfirmed(activity, dialogInterface, which);
                return;
            case 2:
                SettingsActivity.onPmPicked(activity, dialogInterface, which);
                return;
            default:
                SettingsActivity.onRemoveConfirmed(activity, dialogInterface, which);
                return;
        }
    }
}
