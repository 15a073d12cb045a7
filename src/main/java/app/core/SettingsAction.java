/*
 * Zero-argument function that runs one of 22 settings-screen actions chosen by kind, from 0 to 21.
 * Most kinds call a method on the SettingsActivity or start another screen. Kind 7 posts a check
 * task to a worker thread, and kind 10 posts a runnable to the UI thread.
 */
package app.core;

import android.content.Intent;

import app.lists.CommonUtils;

import cc.raltador.morsehub.viewer.LicensesActivity;
import cc.raltador.morsehub.viewer.MainActivity;
import cc.raltador.morsehub.viewer.PairActivity;
import cc.raltador.morsehub.viewer.PickupActivity;
import cc.raltador.morsehub.viewer.SettingsActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * kind picks the action run on the settings screen. Every kind returns Unit except unknown
 * kinds, which return fallbackAction's result.
 */
public final class SettingsAction extends Lambda implements Function0 {
    public final int kind;
    public final SettingsActivity activity;

    @Override
    public final Object invoke() {
        Unit doneFlag = Unit.INSTANCE;
        SettingsActivity settingsActivity = this.activity;
        switch(kind) {

            case 0:
                // Opens pairing with a reason extra in a new, cleared task, so the old back stack
                // is removed, and then closes this screen.
                Intent launch = new Intent(settingsActivity, PairActivity.class).putExtra("why", "This phone was removed").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                settingsActivity.startActivity(launch);
                settingsActivity.finish();
                break;

            case 1:
                settingsActivity.startActivity(new Intent(settingsActivity, PickupActivity.class));
                break;

            case 2:
                settingsActivity.allowOverlay();
                break;

            case 3:
                settingsActivity.allowAlerts();
                break;

            case 4:
                MainActivity.Companion.getClass();
                MainActivity.Companion.requestIgnoreBatteryOptimizations(settingsActivity);
                break;

            case 5:
                settingsActivity.allowFullScreen();
                break;

            case 6:
                settingsActivity.allowUpdates();
                break;

            case 7:
                ViewerHub.instance.getClass();
                // With no hub, no check runs, but the Checking toast still shows.
                SyncSession hub = ViewerHub.getHub();
                if (hub != null) {
                    // TaskRunner kind 16 runs on ViewerHub.workerHandler, off the main thread.
                    TaskRunner task = new TaskRunner(hub, 16);
                    hub.scheduler.getClass();
                    ViewerHub.workerHandler.post(task);
                }
                settingsActivity.toast("Checking");
                break;

            case 8:
                settingsActivity.startActivity(new Intent(settingsActivity, LicensesActivity.class));
                break;

            case 9:
                settingsActivity.confirmRemove();
                break;

            case 10:
                // SettingsRunnable kind 3 runs through runOnUiThread on the activity.
                settingsActivity.runOnUiThread(new SettingsRunnable(settingsActivity, 3));
                break;

            case 11:
                settingsActivity.chooseAppearance();
                break;

            case 12:
                String message = "Your MorseHub phone turns voice messages into text";
                settingsActivity.toast(message);
                break;

            case 13:
                settingsActivity.onVoiceRow();
                break;

            case 14:
                settingsActivity.toggleVoiceCell();
                break;

            case 15:
                settingsActivity.confirmVoiceDelete();
                break;

            case 16:
                settingsActivity.pickPm();
                break;

            case 17:
                settingsActivity.toggleCalls();
                break;

            // Kinds 18-20 differ only in the key passed to toggleDirect.
            case 18:
                String param = "dirOn";
                settingsActivity.toggleDirect(param);
                break;

            case 19:
                param = "dirRead";
                settingsActivity.toggleDirect(param);
                break;

            case 20:
                param = "dirTyping";
                settingsActivity.toggleDirect(param);
                break;

            case 21:
                settingsActivity.confirmDirectRemove();
                break;

            default:
                return CommonUtils.fallbackAction(settingsActivity);

        }
        return doneFlag;
    }

    public SettingsAction(SettingsActivity settingsActivity, int kind) {
        // Arity 0 matches Function0's no-argument invoke.
        super(0);
        this.kind = kind;

        this.activity = settingsActivity;
    }
}
