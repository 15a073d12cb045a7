/*
 * Wakes VoiceManager's worker on every broadcast it receives, without reading the intent.
 */
package cc.raltador.morsehub.viewer;

import app.core.VoiceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PowerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        VoiceManager.workerRef.wake();
    }
}
