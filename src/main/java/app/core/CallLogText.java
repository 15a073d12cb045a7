package app.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Texts of the call log: the kind of a call and its duration. */
public final class CallLogText {
    // The call log types the MorseHub phone sends ("incoming" when it gives none).
    public static final Set<String> callTypes = new HashSet<>(Arrays.asList("incoming", "outgoing", "missed", "voicemail"));

    private CallLogText() {
    }

    /**
     * "Incoming", "Outgoing", "Missed" or "Voicemail", to which the log appends " Call"; an
     * outgoing call that lasted nothing was not answered: "No Answer".
     */
    public static String describeCall(CallLogEntry entry) {
        switch (entry.type) {
            case "outgoing":
                return entry.duration > 0 ? "Outgoing" : "No Answer";
            case "missed":
                return "Missed";
            case "voicemail":
                return "Voicemail";
            default:
                return "Incoming";
        }
    }

    // "" for 0; 45 gives "45 sec", 120 "2 min", 125 "2 min 5 sec".
    public static String formatDuration(long seconds) {
        if (seconds <= 0) return "";
        long min = seconds / 60;
        long sec = seconds % 60;
        if (min == 0) return sec + " sec";
        return sec == 0 ? min + " min" : min + " min " + sec + " sec";
    }
}
