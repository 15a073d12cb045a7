package app.core;

import android.content.pm.PackageInstaller;

/** Installer options of API 31, in their own class so older Androids never load these symbols. */
public final class InstallerHelper {
    // The app that installed itself may update itself without Android's confirm screen (needs
    // UPDATE_PACKAGES_WITHOUT_USER_ACTION); Android still asks where it must.
    public static void configureSession(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
