package app.core;

import android.content.DialogInterface;

import cc.raltador.morsehub.viewer.SettingsActivity;

/**
 * One listener class serves four settings dialogs; kind picks the handler.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        SettingsActivity settingsActivity = this.activity;
        switch (kind) {
            case 0:
                SettingsActivity.onVoiceDeleteConfirmed(settingsActivity, dialogInterface, which);
                return;
            case 1:
                SettingsActivity.onVoiceRowDownloadConfirmed(settingsActivity, dialogInterface, which);
                return;
            case 2:
                SettingsActivity.onPmPicked(settingsActivity, dialogInterface, which);
                return;
            // Any kind other than 0 to 2 goes to the remove confirmation.
            default:
                SettingsActivity.onRemoveConfirmed(settingsActivity, dialogInterface, which);
                return;
        }
    }
}
