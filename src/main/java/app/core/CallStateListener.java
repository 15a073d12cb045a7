package app.core;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Keeps PhoneCallUtil.callState in step with this phone's own calls. A change may be the call
 * picked up from the MorseHub phone (or the test line's call) arriving here, so the session
 * checks its ring watch.
 */
public final class CallStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String number) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                PhoneCallUtil.callState = "ringing";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                PhoneCallUtil.callState = "offhook";
                break;
            default:
                PhoneCallUtil.callState = "idle";
        }
        SyncSession hub = ViewerHub.getHub();
        // Session state belongs to the worker thread.
        if (hub != null) ViewerHub.workerHandler.post(hub::checkRing);
    }
}
