package app.core;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** One-argument projections passed to joinToString and the like, one per kind. */
public final class ProjectionFunction extends Lambda implements Function1 {
    /** A byte as two lower-case hex digits, for digests compared with lower-case pins. */
    public static final ProjectionFunction BYTE_TO_HEX = new ProjectionFunction(0);
    /** A clip id to its audio bytes from the session's blob cache, or null when not fetched yet. */
    public static final ProjectionFunction BYTES_LOADER = new ProjectionFunction(1);
    /** A model file to a bound WhisperClient that has loaded it, or null when that failed. */
    public static final ProjectionFunction ENGINE_LOADER = new ProjectionFunction(2);
    /** The home screen's signature of one call action, so a changed action rebuilds the heads. */
    @SuppressWarnings("unchecked")
    public static final Function1<CallAction, CharSequence> ofCallAction = new ProjectionFunction(3);
    /** The signature of one banner: everything its head row shows, and whether it has an action. */
    @SuppressWarnings("unchecked")
    public static final Function1<ListItem, CharSequence> ofBanner = new ProjectionFunction(4);
    /** Takes a request's answer and does nothing: the callback of requests nobody waits on. */
    public static final ProjectionFunction NO_OP = new ProjectionFunction(5);

    public final int kind;

    public ProjectionFunction(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        switch (this.kind) {
            case 1:
                return ViewerHub.getBlob((String) o);
            case 2: {
                WhisperClient client = new WhisperClient(VoiceManager.app);
                // A refused bind or a failed load gives null, and the worker backs off and retries.
                if (!WhisperClient.tryBind(client) || !WhisperClient.loadModel(client, ((File) o).getPath())) {
                    client.close();
                    return null;
                }
                return client;
            }
            case 3: {
                CallAction action = (CallAction) o;
                return action.name + ":" + action.label + ":" + action.busyLabel;
            }
            case 4: {
                ListItem b = (ListItem) o;
                return b.id + "|" + b.title + "|" + b.subtitle + "|" + b.detail + "|" + b.warning + "|" + (b.action != null);
            }
            case 5:
                return Unit.INSTANCE;
            default:
                // %x of a negative byte gives its unsigned value: -1 gives "ff".
                return String.format(Locale.ROOT, "%02x", (Byte) o);
        }
    }
}
