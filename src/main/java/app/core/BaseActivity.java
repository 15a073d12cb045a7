package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Base class for the app's screens.
 *
 * - Applies the chosen appearance mode to the base context and recreates the activity on
 *   resume when the appearance generation changed since it was created.
 * - Remaps a few hardware keys before normal dispatch.
 * - Keeps FLAG_SECURE in step with the privacy setting.
 * - Registers the resumed activity with NoteBanner and releases it on pause.
 */
public abstract class BaseActivity extends Activity {

    /**
     * The appearance generation seen when this activity was created.
     */
    private final int uiGeneration;

    /**
     * The generation is captured when the object is constructed, so a later bump of
     * Appearance.uiVersion marks this instance as stale.
     */
    public BaseActivity() {
        this.uiGeneration = Appearance.uiVersion;
    }

    /**
     * A null style leaves the base context as given. A new context is made only when the wanted
     * night bits differ from the current ones.
     */
    @Override public void attachBaseContext(Context newBase) {
        String mode = Appearance.readChoice(newBase);
        Integer night = Appearance.styleFor(Build.VERSION.SDK_INT, mode);
        if (night != null) {
            Configuration c = newBase.getResources().getConfiguration();
            if ((c.uiMode & Configuration.UI_MODE_NIGHT_MASK) != night) {
                Configuration override = new Configuration();
                override.uiMode = night;
                newBase = newBase.createConfigurationContext(override);
            }
        }
        super.attachBaseContext(newBase);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // The soft-left key opens the menu; Clear acts as delete inside a text field.
        Window w = getWindow();
        View decor = w != null ? w.getDecorView() : null;
        View focus = decor != null ? decor.findFocus() : null;
        boolean onEditor = focus instanceof EditText;
        int code = e.getKeyCode();
        int mapped;
        if (code == KeyEvent.KEYCODE_SOFT_LEFT) {
            mapped = KeyEvent.KEYCODE_MENU;
        } else if (code == KeyEvent.KEYCODE_CLEAR && onEditor) {
            mapped = KeyEvent.KEYCODE_DEL;
        } else {
            mapped = code;
        }
        // A new event is built only for a remapped key. It copies times, action, repeat count,
        // meta state, device, scan code, flags and source, so only the key code changes.
        KeyEvent out = mapped == code ? e : new KeyEvent(e.getDownTime(), e.getEventTime(),
                e.getAction(), mapped, e.getRepeatCount(), e.getMetaState(), e.getDeviceId(),
                e.getScanCode(), e.getFlags(), e.getSource());
        return super.dispatchKeyEvent(out);
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewFactory.applyStatusBar(this);
        Window w = getWindow();
        boolean privacy = SecureRecordStore.Companion.get(this).isPrivacyEnabled();
        if (w != null) {
            if (privacy) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Return right after recreate so FLAG_SECURE and the banner registration are not applied
        // to the instance being replaced.
        if (isStale()) {
            recreate();
            return;
        }
        Window w = getWindow();
        // Re-read on every resume so a privacy change made on another screen applies when
        // returning here.
        boolean privacy = SecureRecordStore.Companion.get(this).isPrivacyEnabled();
        if (w != null) {
            if (privacy) {
                w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        // A weak reference keeps NoteBanner from holding a finished activity in memory.
        NoteBanner.activityRef = new WeakReference<>(this);
    }

    @Override public void onPause() {
        // Dismiss first, then release the reference.
        NoteBanner.dismiss();
        // Stop watching only if this activity is the watched one.
        Reference watched = NoteBanner.activityRef;
        if (watched != null && watched.get() == this) NoteBanner.activityRef = null;
        super.onPause();
    }

    /**
     * True when the appearance generation changed since this activity was created.
     */
    public final boolean isStale() {
        return uiGeneration != Appearance.uiVersion;
    }

}
