package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The viewer's own light, dark or automatic appearance choice, kept in the viewer_ui prefs. */
public abstract class Appearance {
    /**
     * These are the only values readChoice will return.
     */
    public static final List modes = CollectionsKt.listOf(new String[]{"auto", "light", "dark"});
    public static volatile int uiVersion;

    /** The saved choice, or "auto" when none is saved, it is not a known one, or the prefs can't
     *  be read. */
    public static String readChoice(Context ctx) {
        String choice = "auto";
        try {
            // Mode 0 is a private prefs file.
            choice = ctx.getApplicationContext().getSharedPreferences("viewer_ui", 0).getString("appearance", "auto");
        } catch (Exception e) {
        }
        return choice != null && modes.contains(choice) ? choice : "auto";
    }

    /** The night-mode bits for a choice: 32 for dark, 16 for light; for auto, null (follow the
     *  system) on SDK 29 and up, 16 below it. */
    public static Integer styleFor(int sdkInt, String mode) {
        if (mode.equals("dark")) {
            return Configuration.UI_MODE_NIGHT_YES;
        }
        if (mode.equals("light")) {
            return Configuration.UI_MODE_NIGHT_NO;
        }
        return sdkInt >= Build.VERSION_CODES.Q ? null : Configuration.UI_MODE_NIGHT_NO;
    }

    /** Whether the choice means dark, taking systemDark when it follows the system. */
    public static boolean isDarkMode(int sdkInt, String mode, boolean systemDark) {
        Integer style = styleFor(sdkInt, mode);
        if (style != null && style == Configuration.UI_MODE_NIGHT_YES) {
            return true;
        }
        // Any style other than 16 or 32 follows systemDark. styleFor only produces null that way.
        if (style == null || style != Configuration.UI_MODE_NIGHT_NO) {
            return systemDark;
        }
        return false;
    }

    /** Whether the current configuration's night-mode bits say dark. */
    public static boolean isSystemDark(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The label shown for a choice. */
    public static String choiceLabel(String mode) {
        return mode.equals("light") ? "Light" : mode.equals("dark") ? "Dark" : "Automatic";
    }
}
