package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import cc.raltador.morsehub.viewer.CallsActivity;
import cc.raltador.morsehub.viewer.Model;
import kotlin.jvm.functions.Function0;

/**
 * Calling a number back from the call log: which phone places the call, placing it here, and the
 * one-time prompts and tips around it (prefs "viewer").
 */
public final class CallUtils {
    private CallUtils() {
    }

    /**
     * Whether this device can place a call itself: it has telephony, is voice capable and its SIM is
     * ready.
     */
    public static StateFlags readPhoneState(Context ctx) {
        boolean telephony = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean voice = false;
        boolean sim = false;
        try {
            TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
            if (tm != null) {
                voice = tm.isVoiceCapable();
                sim = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
            // An unreadable telephony state counts as no calls from here.
        }
        return new StateFlags(telephony, voice, sim);
    }

    // HERE when this device can call, else HOST when the MorseHub phone takes calls from viewers.
    public static CallSide pickCallMode(StateFlags phone, boolean callsEnabledOnHost) {
        if (phone.hasTelephony && phone.voiceCapable && phone.simReady) return CallSide.HERE;
        return callsEnabledOnHost ? CallSide.HOST : CallSide.NONE;
    }

    /**
     * The route for calling addr back: null when it is no number to call; a label with enabled set
     * when the call is refused with that message; otherwise value is the CallSide to use.
     * banner is MessageFormatter.checkCall's answer for the host phone (null when the host does
     * not take the call).
     */
    public static LabelOption resolveCallTarget(CallSide side, String addr, CallCheck banner) {
        if (addr == null || !Model.INSTANCE.looksLikeNumber(addr)) return null;
        if (side == CallSide.HERE) {
            // A short code reaches the carrier of the line that dials it: the host's, when it can.
            if (banner != null && banner.needsHost && !banner.blocked) return new LabelOption(CallSide.HOST, false, null);
            return new LabelOption(CallSide.HERE, false, null);
        }
        if (side == CallSide.HOST) {
            if (banner == null) return null;
            if (banner.blocked) return new LabelOption(CallSide.HOST, true, banner.message);
            return new LabelOption(CallSide.HOST, false, null);
        }
        return new LabelOption(CallSide.NONE, true, MessageFormatter.callUnavailableText("phone_old"));
    }

    // The tip on a call through the MorseHub phone is shown until it was given once.
    public static boolean needsHostCallTip(Context ctx) {
        return !ctx.getSharedPreferences("viewer", 0).getBoolean("host_call_told", false);
    }

    public static void markHostCallTold(Context ctx) {
        ctx.getSharedPreferences("viewer", 0).edit().putBoolean("host_call_told", true).apply();
    }

    // CallsActivity asks for CALL_PHONE only while this is unset.
    public static void markCallAsked(Context ctx) {
        ctx.getSharedPreferences("viewer", 0).edit().putBoolean("call_asked", true).apply();
    }

    // Allow asks for the permission and calls; Dial opens the number in the phone's dialer.
    public static void showCallPrompt(CallsActivity activity, Function0 allow, Function0 dial) {
        DialogBuilder dialog = new DialogBuilder(activity);
        dialog.title = "Call Back";
        dialog.message = "Allow MorseHub Client to place calls?\nOtherwise the number opens in the dialer";
        dialog.setPositiveButton("Allow", new ActionClickListener(allow, 0));
        dialog.setNegativeButton("Dial", new ActionClickListener(dial, 1));
        dialog.show();
    }

    /**
     * Places the call on this device as kind says (CALL directly, anything else through the
     * dialer, emergency numbers included); null when it went out, else the message to show.
     */
    public static String placeCall(Activity activity, String number, CallKind kind) {
        String action = kind == CallKind.CALL ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        try {
            activity.startActivity(new Intent(action, Uri.fromParts("tel", number, null)));
            return null;
        } catch (Exception e) {
            // No dialer, or CALL_PHONE withdrawn meanwhile.
            return "Can't call this number";
        }
    }
}
