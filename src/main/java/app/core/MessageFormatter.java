package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.raltador.morsehub.viewer.Model;
import kotlin.Pair;

/**
 * Reading the host's record bodies and the user-facing texts built from them: attachments,
 * thread ids, call eligibility, paused and upload messages.
 */
public final class MessageFormatter {
    // Record kinds that belong to a thread; "del" of a thread finds its records through these.
    public static final Set<String> knownTypes = new HashSet<>(Arrays.asList("sms", "mms", "send", "msend", "call"));
    // Compared on digits only, so "9-1-1" matches too.
    private static final Set<String> EMERGENCY = new HashSet<>(Arrays.asList("911", "112", "999", "000", "110", "118", "119", "08"));

    private MessageFormatter() {
    }

    // A string field, or null when it is absent or JSON null; other values are given as text.
    public static String optString(String name, JSONObject json) {
        Object v = json.opt(name);
        if (v == null || v == JSONObject.NULL) return null;
        return v instanceof String ? (String) v : v.toString();
    }

    // A number field (or a numeric string), or null.
    public static Long optLong(String name, JSONObject json) {
        Object v = json.opt(name);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // The thread a record belongs to: its normalized address, as Model.buildThreads keys threads.
    public static String threadId(String kind, JSONObject payload) {
        if (!knownTypes.contains(kind)) return null;
        String addr = optString("addr", payload);
        if (addr == null || addr.isEmpty()) return null;
        return Model.INSTANCE.normAddr(addr);
    }

    /**
     * One attachment of an mms/msend/pic body: {pid, id, key, iv, mime, size, w, h, name}. id, key
     * and iv are absent until the host has uploaded the blob; without a mime there is nothing to
     * show, so null.
     */
    public static AttachmentRef parseAttachment(JSONObject o) {
        if (o == null) return null;
        String mime = optString("mime", o);
        if (mime == null) return null;
        Long size = optLong("size", o);
        Long w = optLong("w", o);
        Long h = optLong("h", o);
        return new AttachmentRef(optString("pid", o), optString("id", o), optString("key", o), optString("iv", o), mime,
                size != null ? size : 0L, w != null ? Integer.valueOf(w.intValue()) : null,
                h != null ? Integer.valueOf(h.intValue()) : null, optString("name", o), 0L, false, null, null, null);
    }

    public static List<AttachmentRef> parseAttachments(JSONArray a) {
        ArrayList<AttachmentRef> list = new ArrayList<>();
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            AttachmentRef ref = parseAttachment(a.optJSONObject(i));
            if (ref != null) list.add(ref);
        }
        return list;
    }

    // "pic", "video" or "audio" by the mime's top type; null for anything else.
    public static String mediaKind(String mime) {
        if (mime == null) return null;
        if (mime.startsWith("image/")) return "pic";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        return null;
    }

    public static String attachmentLabel(AttachmentRef ref) {
        switch (ref.getExtension()) {
            case "video":
                return "Video";
            case "audio":
                return "Audio";
            default:
                return "Picture";
        }
    }

    // w x h scaled down to fit max on its longer side, keeping the ratio; never scaled up.
    public static Pair<Integer, Integer> fitSize(int w, int h, int max) {
        int longer = Math.max(w, h);
        if (longer <= max || longer <= 0) return new Pair<>(w, h);
        double scale = (double) max / longer;
        return new Pair<>(Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
    }

    // The text for a picture that was not sent; code is the relay's "error" or "offline".
    public static String pictureUploadError(String code) {
        if ("offline".equals(code)) return "Offline · Picture not sent · Retry when it's back";
        if ("size".equals(code)) return "Picture too big · Not sent";
        return "Picture not sent · Retry";
    }

    /**
     * Whether addr may be called through the host phone: null when it is no callable number or
     * the host does not take calls from viewers; otherwise blocked with a message while the
     * connection or the phone is down, or for an emergency number.
     */
    public static CallCheck checkCall(String addr, boolean callsEnabled, boolean phoneOnline, boolean open) {
        if (addr == null || !Model.INSTANCE.looksLikeNumber(addr) || !callsEnabled) return null;
        if (emergencyNumberOf(addr) != null) return new CallCheck(true, "Not called · Call emergency numbers from a phone", false);
        if (!open) return new CallCheck(true, "Offline · Not called · It reconnects by itself", false);
        if (!phoneOnline) return new CallCheck(true, "MorseHub phone is offline · Not called", false);
        // A short code reaches the carrier of the line that dials it, so only the host's line will do.
        int digits = addr.replaceAll("\\D", "").length();
        return new CallCheck(false, null, digits < 7);
    }

    public static String callUnavailableText(String code) {
        if ("phone_old".equals(code)) return "Not called · Turn on Calls in Settings, or update MorseHub Host";
        return "Not called";
    }

    // The emergency number addr is, or null.
    public static String emergencyNumberOf(String addr) {
        if (addr == null) return null;
        String d = addr.replaceAll("\\D", "");
        return EMERGENCY.contains(d) ? d : null;
    }

    // Why this viewer must not text addr, or null when it may.
    public static String textBlockReason(String addr) {
        if (emergencyNumberOf(addr) != null) return "Can't text emergency numbers · Call instead";
        return null;
    }

    /**
     * Title, body and what to do for the paused screen; code is the relay's reason, null when it
     * gave none.
     */
    public static StringTriple pausedText(String code) {
        if ("trial".equals(code)) {
            return new StringTriple("Free Trial Ended", "Texts stop syncing to this phone", "Choose a plan in MorseHub on your phone");
        }
        if ("billing".equals(code)) {
            return new StringTriple("Payment Needed", "Texts stop syncing to this phone", "Check your plan in MorseHub on your phone");
        }
        return new StringTriple("MorseHub Is Paused", "Texts stop syncing to this phone", "Open MorseHub on your phone to see why");
    }
}
