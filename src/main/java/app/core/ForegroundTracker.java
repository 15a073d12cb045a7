/*
 * Keeps a count of resumed activities on the ViewerApp and derives the static inForeground flag
 * from it. Only the pause and resume events change anything; the other lifecycle callbacks are
 * empty.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cc.raltador.morsehub.viewer.ViewerApp;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public final ViewerApp app;

    public ForegroundTracker(ViewerApp viewerApp) {
        this.app = viewerApp;
    }

    @Override
    public final void onActivityCreated(Activity a, Bundle b) {
    }

    @Override
    public final void onActivityStarted(Activity a) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public final void onActivityStopped(Activity a) {
    }

    @Override
    public final void onActivityDestroyed(Activity a) {
    }

    @Override
    public final void onActivityPaused(Activity a) {
        this.app.resumed--;
        // The flag goes false only when the count reaches zero. This can happen briefly between
        // one activity pausing and the next one resuming.
        ViewerApp.inForeground = this.app.resumed > 0;
    }

    @Override
    public final void onActivityResumed(Activity a) {
        this.app.resumed++;
        ViewerApp.inForeground = true;
    }
}
