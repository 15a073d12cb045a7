/*
 * Records recovered errors. log suffixes the message with describe's short exception label,
 * appends it to the shared recentLog buffer, trims the buffer to the newest 40 and writes the
 * message to logcat under the tag MorseHub. isOutOfSpace separately walks a cause chain looking
 * for memory or storage exhaustion. log is static synchronized, so appends and trims to the buffer
 * happen one call at a time.
 */
package app.core;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Diagnostic surface for caught-but-recovered errors. Each one is kept in a
 * bounded in-memory buffer (the newest 40 entries) and written to logcat.
 */
public final class ErrorLogger {
    public static final ErrorLogger INSTANCE = new ErrorLogger();
    public static final ArrayDeque<String> recentLog = new ArrayDeque<String>();

    /** True when the cause chain shows memory or storage exhaustion. */
    public static boolean isOutOfSpace(Throwable e) {
        // The sequence yields e, then each getCause() in turn until one returns null.
        Iterator iterator = SequencesKt.asIterable(SequencesKt.generateSequence(e, (Function1<Throwable, Throwable>) Throwable::getCause)).iterator();
        while (iterator.hasNext()) {
            Throwable cause = (Throwable) iterator.next();
            if (cause instanceof OutOfMemoryError || cause.getClass().getSimpleName().equals("SQLiteFullException")) {
                return true;
            }
            if (!(cause instanceof IOException)) {
                continue;
            }
            String message = cause.getMessage();
            if (message == null) {
                message = "";
            }
            // ENOSPC is matched case-sensitively and No space left ignoring case; a null message
            // becomes empty and matches neither.
            if (StringsKt.contains(message, "ENOSPC", false) || StringsKt.contains(message, "No space left", true)) {
                return true;
            }
        }
        return false;
    }

    public static String describe(Throwable t) {
        StackTraceElement frame;
        StackTraceElement[] stackTrace = t.getStackTrace();
        int length = stackTrace.length;
        int i = 0;
        // Prefer the first frame from the app's own packages, else the top frame.
        while (true) {
            if (i >= length) {
                frame = null;
                break;
            }
            frame = stackTrace[i];
            String className = frame.getClassName();
            if (StringsKt.startsWith(className, "app.", false) || StringsKt.startsWith(className, "cc.raltador.", false)) {
                break;
            }
            i++;
        }
        // With no frame from the app's packages the top frame is used instead; an empty trace
        // leaves frame null, so the result is just, for example, IOException rather than
        // IOException at Store.java:42.
        if (frame == null) {
            StackTraceElement[] frames = t.getStackTrace();
            frame = frames.length != 0 ? frames[0] : null;
        }
        return t.getClass().getSimpleName() + (frame != null ? " at " + frame.getFileName() + ":" + frame.getLineNumber() : "");
    }

    public static synchronized void log(String what, Throwable t) {
        if (t != null) {
            what = what + ": " + describe(t);
        }
        recentLog.addLast(what);
        while (recentLog.size() > 40) {
            recentLog.removeFirst();
        }
        // A failure in Log.w is swallowed, and by then the entry is already buffered.
        try {
            Log.w("MorseHub", what);
        } catch (Throwable th) {
        }
    }
}
