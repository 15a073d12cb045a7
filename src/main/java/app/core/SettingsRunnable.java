/*
 * A delayed action for SettingsActivity, chosen by kind. Kinds 0 to 2 call static jump helpers on
 * the activity, and any other kind re-renders the voice section. That last case checks isFinishing
 * first and skips renderVoice once the activity is closing.
 */
package app.core;

import cc.raltador.morsehub.viewer.SettingsActivity;

public final class SettingsRunnable implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsRunnable(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsActivity.jumpToUpdates(this.activity);
                return;
            case 1:
                SettingsActivity.jumpToCalls(this.activity);
                return;
            case 2:
                SettingsActivity.jumpToPhone(this.activity);
                return;
            default:
                SettingsActivity settingsActivity = this.activity;
                if (!settingsActivity.isFinishing()) {
                    settingsActivity.renderVoice();
                    return;
                }
                return;
        }
    }
}
