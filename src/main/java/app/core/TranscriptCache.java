package app.core;

import crypto.TranscriptCodec;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Sent-transcript store. One small encrypted file per transcript token in a
 * private directory.
 *
 * Reads go through [load]: one background thread serializes decryption, and
 * the pending set coalesces repeated requests for a token whose read is
 * already in flight.
 */
public final class TranscriptCache {
    public final File dir;
    /**
     * Token → decrypted transcript. A key mapped to null is a remembered miss: load() answers MISS
     * without touching disk until save() or wipe() replaces it.
     */
    public final HashMap entries = new HashMap();
    /** Tokens with a read queued on the single serial reader thread. */
    public final HashSet pending = new HashSet();
    /** Token → epoch ms before which no new read is started. */
    public final HashMap expiry = new HashMap();
    public final TranscriptCodec codec;
    /** Bumped by wipe(): an in-flight save must not resurrect an evicted token. */
    public int generation;
    /** A single serial reader thread. */
    public final Executor executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    /** The clock behind the expiry window. */
    public final CurrentTimeMillisFunction clock = CurrentTimeMillisFunction.instance;
    public volatile Function0 callback;

    public TranscriptCache(File dir, TranscriptCodec codec) {
        this.dir = dir;
        this.codec = codec;
    }

    /** The file for a valid token, or null when [id] is not a valid token. */
    public File fileFor(String id) {
        // Anything failing the token pattern gets no file; callers treat null as a miss or a
        // no-op.
        if (!PairingCrypto.tokenPattern.matches(id)) return null;
        return new File(dir, id + ".txt");
    }

    /**
     * A hit from memory, Pending while one background read for [id] is in
     * flight, or a miss when no readable file exists.
     */
    public synchronized TranscriptLookup load(String id) {
        if (entries.containsKey(id)) {
            var cached = (Transcript) entries.get(id);
            return (cached == null) ? TranscriptLookup.MISS : new SourceHolder(cached);
        }
        File f = fileFor(id);
        if (f == null) return TranscriptLookup.MISS;
        if (!f.isFile()) {
            // Remember that no file exists, so later calls skip the disk check.
            entries.put(id, null);
            return TranscriptLookup.MISS;
        }
        // A read is already queued for this token, so this request joins it instead of queueing
        // another.
        if (pending.contains(id)) return TranscriptLookup.PENDING;
        // a token whose retry window is still open stays Pending without a re-read.
        var until = (Long) expiry.get(id);
        if (until != null && ((Number) clock.invoke()).longValue() < until) return TranscriptLookup.PENDING;
        pending.add(id);
        int gen = generation;
        executor.execute(new DispatchTask(this, id, gen, 3));
        return TranscriptLookup.PENDING;
    }

    /**
     * Writes [entry] unless a wipe() has bumped the generation since
     * [expectedGeneration] was read. Returns false when encryption or the
     * write fails.
     */
    public boolean save(String id, Transcript entry, Integer expectedGeneration) {
        int expected;
        synchronized (this) { expected = generation; }
        // A wipe since the caller's read makes the write moot. That counts as done, not as a
        // failure, so the result is true.
        if (expectedGeneration != expected) return true;
        File f = fileFor(id);
        // An invalid token has nothing to write and is also reported as true.
        if (f == null) return true;
        String status;
        if (entry.status == TranscriptStatus.OK)
            status = "ok";
        else if (entry.status == TranscriptStatus.OK_CUT)
            status = "ok-cut";
        else if (entry.status == TranscriptStatus.FAILED)
            status = "fail";
        else
            throw new NoWhenBranchMatchedException();
        String wire;
        // Encryption runs outside the lock; the generation is checked again before anything is
        // written.
        try {
            // Plain record: status word, newline, text. The status words hold no newline, so the
            // first one separates the two.
            var bytes = (status + "\n" + entry.text).getBytes(Charsets.UTF_8);
            // readFile() checks for the "v1:" prefix before decrypting and deletes files without
            // it.
            wire = "v1:" + codec.store.encrypt(bytes);
        } catch (Exception e) {
            // A key-invalid failure means no stored file can be read again, so the whole store
            // goes.
            if (SecureRecordStore.isKeystoreFailure(e)) {
                wipe();
            }
            return false;
        }
        synchronized (this) {
            // re-check under the lock: a wipe may have landed during encode.
            if (expectedGeneration != generation) return true;
            boolean ok = true;
            // wipe() may have removed the directory.
            dir.mkdirs();
            // stage to a temp file, then rename it over the target.
            var tmp = new File(dir, id + ".tmp");
            try {
                FilesKt.writeText(tmp, wire, Charsets.UTF_8);
                if (tmp.renameTo(f)) {
                    entries.put(id, entry);
                    // a successful write clears any earlier retry window.
                    expiry.remove(id);
                } else {
                    tmp.delete();
                    // Drop the memory copy so the next load() reads what is actually on disk.
                    entries.remove(id);
                    ok = false;
                }
            } catch (Exception e) {
                tmp.delete();
                entries.remove(id);
                ok = false;
            }
            return ok;
        }
    }

    /**
     * Synchronous read of one transcript file. Corrupt or wrong-format files
     * are deleted, a key failure wipes the whole store. The second half of the
     * pair is FALSE only when the read failed for another reason.
     */
    public Pair readFile(File file) {
        TranscriptCodec codec = this.codec;
        // A missing file is a definite miss (TRUE), not a retryable failure.
        if (!file.isFile())
            return new Pair(null, Boolean.TRUE);
        try {
            var line = FilesKt.readText(file, Charsets.UTF_8);
            // A file without the format prefix can never be read, so it is deleted.
            if (!StringsKt.startsWith(line, "v1:", false)) {
                file.delete();
                return new Pair(null, Boolean.TRUE);
            }
            var body = StringsKt.removePrefix(line, "v1:");
            var plain = new String(codec.store.decrypt(body), Charsets.UTF_8);
            var cut = StringsKt.indexOf(plain, '\n', 0, false);
            var first = (cut < 0) ? plain : plain.substring(0, cut);
            TranscriptStatus status;
            switch (first) {
                case "ok" -> {
                    status = TranscriptStatus.OK;
                }
                case "ok-cut" -> {
                    status = TranscriptStatus.OK_CUT;
                }
                case "fail" -> {
                    status = TranscriptStatus.FAILED;
                }
                default -> {
                    return purge(file);
                }
            }
            // No newline means a status with empty text.
            var text = (cut < 0) ? "" : plain.substring(cut + 1);
            return new Pair(new Transcript(status, text), Boolean.TRUE);
        } catch (Exception e) {
            if (SecureRecordStore.isKeystoreFailure(e)) {
                // key mismatch: no file can be decrypted any more, so the store is wiped.
                ErrorLogger.INSTANCE.log("transcripts wiped", e);
                wipe();
                return new Pair(null, Boolean.TRUE);
            }
            // any other failure keeps the file.
            return new Pair(null, Boolean.FALSE);
        }
    }

    /** Deletes a file whose content has an unknown status line. */
    private Pair purge(File file) {
        file.delete();
        return new Pair(null, Boolean.TRUE);
    }

    /**
     * Drop the store wholesale: the key is gone, so every file is undecryptable.
     * Called here only on a key-invalid verdict; the generation bump fences any
     * in-flight save from resurrecting a token.
     */
    public synchronized void wipe() {
        // Bumped first, under the lock, so save() sees the change in its locked re-check.
        generation++;
        entries.clear();
        pending.clear();
        expiry.clear();
        // listFiles() is null when the directory is missing or unreadable. Staged .tmp files are
        // deleted too.
        var files = dir.listFiles();
        if (files != null) {
            for (var f : files) f.delete();
        }
        // This succeeds only once the directory is empty.
        dir.delete();
    }
}
