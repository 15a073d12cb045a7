/*
 * Ties a WhisperClient to its worker service. On connect, it stores a Messenger and counts down
 * the bound latch. Each lost or missing binding is reported through WhisperClient.fail with its
 * own reason.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public final class WorkerServiceConnection implements ServiceConnection {
    public final WhisperClient owner;

    public WorkerServiceConnection(WhisperClient whisperClient) {
        this.owner = whisperClient;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The Messenger is set before the countdown, so a thread released by the latch sees it.
        owner.serviceMessenger = new Messenger(iBinder);
        owner.bound.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        WhisperClient.fail(owner, "worker disconnected");
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        WhisperClient.fail(owner, "worker binding died");
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        WhisperClient.fail(owner, "worker gave no binding");
    }
}
