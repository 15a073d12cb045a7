package cc.raltador.morsehub.viewer;

import app.core.ForegroundTracker;
import app.core.NoOpHolder;
import app.core.StateTask;
import app.core.ViewerHub;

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
        // The phone's own call state is watched from the start (the call screen and Pick Up Calls
        // read it), not only once the pickup setup ran: StateTask 2 registers the listener when
        // READ_PHONE_STATE is granted, and it needs ViewerHub's context.
        ViewerHub.initialize(this);
        ViewerHub.mainHandler.post(new StateTask(2));
    }
}
