/*
 * Autofocus callback that ignores the result, so each attempt ends silently.
 */
package app.core;

import android.hardware.Camera;

public final class AutoFocusListener implements Camera.AutoFocusCallback {
	public void onAutoFocus(boolean success, Camera cam) {
	}

}
