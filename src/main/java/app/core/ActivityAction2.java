package app.core;

import android.view.Window;

import h.g_2;
import s.a_2;
import t.f_2;

/** Deferred actions on a {@link BaseActivity2}, selected by mode. */
public final class ActivityAction2 extends f_2 implements a_2 {
    public final int mode;
    public final BaseActivity2 activity;

    public ActivityAction2(BaseActivity2 activity, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        BaseActivity2 activity = this.activity;
        // Mode 0 finishes the activity. Mode 1 re-applies the window flag and re-renders. Any
        // other value posts ActionRunnable(4) to the UI thread.
        switch (this.mode) {
            case 0:
                activity.finish();
                return g_2.c;
            case 1:
                // Does nothing once the activity is finishing.
                if (!activity.isFinishing()) {
                    Window window = activity.getWindow();
                    ViewerState state = ViewerState.instance;
                    boolean privacyEnabled = I3.g.w(activity).L();
                    // getWindow() can return null. In that case the flag step is skipped, but the
                    // render still runs.
                    if (window != null) {
                        // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                        if (privacyEnabled) {
                            window.addFlags(8192);
                        } else {
                            window.clearFlags(8192);
                        }
                    }
                    ViewerState state2 = ViewerState.instance;
                    activity.render(ViewerState.getStore());
                }
                return g_2.c;
            default:
                activity.runOnUiThread(new ActionRunnable(4, activity));
                return g_2.c;
        }
    }
}
