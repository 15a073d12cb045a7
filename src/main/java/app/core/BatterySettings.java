package app.core;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/** "Battery Saver On · May miss picked up calls" → Fix: the system's battery saver settings. */
public final class BatterySettings {
    private BatterySettings() {
    }

    public static void open(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
        } catch (Exception e) {
            // Some phones have no such screen; the warning stays until battery saver is off.
        }
    }
}
