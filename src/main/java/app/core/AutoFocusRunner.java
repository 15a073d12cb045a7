/*
 * Repeating task that asks the activity's current camera to autofocus, then reposts itself on
 * activity.main every 2500 ms.
 */
package app.core;

import android.hardware.Camera;

import cc.raltador.morsehub.viewer.ScanActivity;

public final class AutoFocusRunner implements Runnable {
	public final ScanActivity activity;

	public AutoFocusRunner(ScanActivity activity) {

		this.activity = activity;
	}

	public void run() {
		try {
			Camera c = activity.cam;
			if (c != null) c.autoFocus(new AutoFocusListener());
		} catch (Exception ignored) {
		}
		// The repost sits outside the try, so a failing autofocus call does not end the loop.
		activity.main.postDelayed(this, 2500);
	}
}
