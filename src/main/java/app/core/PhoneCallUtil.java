package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This phone's own calls: the permissions Pick Up Calls needs, the call state the listener keeps,
 * and answering a call that was moved here.
 */
public final class PhoneCallUtil {
    // "Phone, Call Log and Answer Calls", as the setup screen asks for them.
    public static final List<String> requiredPermissions = Arrays.asList(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
    // "idle", "ringing" or "offhook" as CallStateListener last heard it; null until it is registered.
    public static volatile String callState;
    // Registered once by StateTask 2; null until READ_PHONE_STATE is granted.
    public static CallStateListener stateListener;

    private PhoneCallUtil() {
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static ArrayList<String> missingPermissions(Context ctx) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : requiredPermissions) {
            if (!hasPermission(ctx, p)) missing.add(p);
        }
        return missing;
    }

    public static boolean hasAllPermissions(Context ctx) {
        return missingPermissions(ctx).isEmpty();
    }

    /** Answers the call ringing on this phone (the Call key on the "moving" call screen). */
    public static void acceptIncomingCall(Activity activity) {
        try {
            TelecomManager telecom = activity.getSystemService(TelecomManager.class);
            if (telecom != null) telecom.acceptRingingCall();
        } catch (SecurityException e) {
            // Without ANSWER_PHONE_CALLS the call keeps ringing and the phone's own screen answers it.
        }
    }
}
