/*
 * Packs many small callbacks for a ThreadActivity into one Function0. The case index chosen at
 * construction picks which body invoke runs. invoke returns either a computed value (a Boolean, an
 * Integer or a byte array) or Unit after acting on the activity.
 */
package app.core;

import cc.raltador.morsehub.viewer.ThreadActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** No-argument callbacks on a ThreadActivity, one per case index. */
public final class ThreadCallable extends Lambda implements Function0 {
    public final int caseIndex;
    public final ThreadActivity activity; // capture for lambda

    public ThreadCallable(ThreadActivity activity, int caseIndex) {
        super(0);
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (caseIndex) {
            case 0: return activity.getResources().getConfiguration().fontScale >= 1.5f;
            case 1: activity.redraw(); return Unit.INSTANCE;
            case 2: activity.redraw(); return Unit.INSTANCE;
            case 3: {
                // Example: 720 px at density 2 is 360 dp, which is 320 or more, so the result is
                // 720 × 0.75 = 540 px. Below 320 dp, 86% is used instead.
                int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity
                        .getResources().getDisplayMetrics().density);
                return (int) (activity.getResources().getDisplayMetrics().widthPixels * ((widthDp < 320) ? 0.86 : 0.75));
            }
            case 4: return activity.getBigText()
                    && (int) (activity.getResources().getDisplayMetrics().widthPixels
                            / activity.getResources().getDisplayMetrics().density) < 320;
            case 5: {
                // The photo is read and then deleted, and the finally clause deletes it even if
                // reading throws.
                File f = new File(MediaSaver.cacheSubdir(activity, "cam"), "photo.jpg");
                try {
                    return FilesKt.readBytes(f);
                } finally { f.delete(); }
            }
            case 6: activity.callFromHeader(); return Unit.INSTANCE;
            case 7: {
                ViewerHub.pending.remove(activity.key);
                activity.showAttached();
                activity.input.requestFocus();
                return Unit.INSTANCE;
            }
            case 8: activity.attach(); return Unit.INSTANCE;
            case 9: activity.finish(); return Unit.INSTANCE;
            case 10: {
                boolean nonTouch = ViewFactory.isNonTouchDevice(activity);
                boolean small = !nonTouch && ViewFactory.isSmallScreen(activity);
                // Spacing is 14 dp on non-touch devices, 10 dp on small touch screens and 12 dp
                // otherwise. isSmallScreen is not checked when the device is non-touch.
                return ViewFactory.dpToPx(activity, nonTouch ? 14 : small ? 10 : 12);
            }
            case 11: {
                activity.main.post(new ThreadTasks(activity, 2));
                return Unit.INSTANCE;
            }
            // Example: 1080 px × 0.7 = 756, which is capped to 480 px. 600 px gives 420 px.
            default: return Math.min(480, (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.7));
        }
    }
}
