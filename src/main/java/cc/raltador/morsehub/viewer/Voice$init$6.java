package cc.raltador.morsehub.viewer;

import app.core.TranscribeWorker;
import app.core.VoiceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class Voice$init$6 extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        TranscribeWorker worker = VoiceManager.workerRef;
        worker.wake();
    }
}
