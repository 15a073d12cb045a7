/*
 * Checks ErrorLogger's shared recentLog and its isOutOfSpace test in one run. Entries have the
 * form "tag: ExceptionName at File:line", where the file and line come from the first frame
 * belonging to the app or, when there is none, from the top frame. The log keeps only the newest
 * 40 entries. isOutOfSpace is fed cause chains, an OutOfMemoryError and lookalike messages to pin
 * down which throwables count.
 */
package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteFullException;

import app.core.ApkUpdater;
import app.core.ErrorLogger;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log of recovered errors: the newest 40, each named by the app's own frame; and the out-of-space test. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {
    @Test
    public void keepsTheNewestAndNamesTheAppsFrame() throws Exception {
        // recentLog is static, so it is emptied first, or entries from earlier tests would shift
        // the counts below.
        ErrorLogger.recentLog.clear();
        // OkHttp throws, called from the app: the entry names the app's line, not OkHttp's.
        Exception bad = null;
        try {
            ApkUpdater.downloadApk(ApkUpdater.instance, "not a url", new File(RuntimeEnvironment.getApplication().getCacheDir(), "x"));
            fail("a bad url is refused");
        } catch (IllegalArgumentException e) {
            bad = e;
        }
        // Confirms the exception really starts inside OkHttp, so the next assertion proves that
        // the entry skipped those frames to reach the app's own ApkUpdater line.
        assertTrue(bad.getStackTrace()[0].getClassName().startsWith("okhttp3."));
        ErrorLogger.log("update", bad);
        assertTrue(ErrorLogger.recentLog.last(), ErrorLogger.recentLog.last().startsWith("update: IllegalArgumentException at ApkUpdater.java:"));
        // Nothing of the app's in the trace: the top frame.
        IOException io = new IOException("reset");
        // A trace with no app frames at all, to check the fallback to the top frame.
        io.setStackTrace(new StackTraceElement[]{new StackTraceElement("okio.Buffer", "read", "Buffer.kt", 7), new StackTraceElement("java.lang.Thread", "run", "Thread.java", 9)});
        ErrorLogger.log("socket", io);
        assertEquals("socket: IOException at Buffer.kt:7", ErrorLogger.recentLog.last());
        // With the two entries already logged, that makes 47 in total; keeping the newest 40 drops
        // the two exceptions and e0 to e4, so e5 comes first.
        for (int i = 0; i < 45; i++) ErrorLogger.log("e" + i, null);
        assertEquals(40, ErrorLogger.recentLog.size());
        assertEquals("e5", ErrorLogger.recentLog.first());
        assertEquals("e44", ErrorLogger.recentLog.last());

        assertTrue(ErrorLogger.isOutOfSpace(new RuntimeException(new IOException("write failed: ENOSPC (No space left on device)"))));
        assertTrue(ErrorLogger.isOutOfSpace(new IllegalStateException(new SQLiteFullException("full"))));
        assertTrue(ErrorLogger.isOutOfSpace(new OutOfMemoryError()));
        assertFalse(ErrorLogger.isOutOfSpace(new IOException("closed")));
        // The same ENOSPC text counts only when it is an IOException's message, as in the first
        // case, and not on a plain RuntimeException.
        assertFalse("only I/O messages are read", ErrorLogger.isOutOfSpace(new RuntimeException("ENOSPC")));
    }
}
