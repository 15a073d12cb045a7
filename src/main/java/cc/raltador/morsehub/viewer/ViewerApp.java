package cc.raltador.morsehub.viewer;

import app.core.ForegroundTracker;
import app.core.NoOpHolder;

import android.app.Application;

/**
 * Registers the lifecycle tracker once per process, before any activity is created.
 */
public final class ViewerApp extends Application {

    public static final NoOpHolder Companion = new NoOpHolder();

    public static volatile boolean inForeground;

    public int resumed;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ForegroundTracker(this));
    }
}
