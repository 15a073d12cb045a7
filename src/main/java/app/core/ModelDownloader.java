/*
 * Fetches one voice model file over HTTP into a fixed directory. Bytes go into a .part file that
 * is resumed with a Range request after an interruption, and the file is moved into place only
 * when its length and SHA-256 match the values fixed in the constructor. parseOffer turns the
 * relay's JSON into a VoiceOffer. startDownload checks that offer, reuses a file already verified
 * on disk, and drives fetch in a loop whose DownloadResult means finish, restart once, or fail.
 * Every state change goes through setState, which stores the state under lock and notifies the
 * listeners; the volatile fields let another thread read progress or stop the transfer.
 */
package app.core;

import app.lists.CommonUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

/// Downloads the offline voice model (tiny.en, Q5_1), resuming partial files,
/// and accepts it only with the exact size and SHA-256 below.
public final class ModelDownloader {
    /**
     * Accepts exactly 64 lowercase hex digits; parseOffer lowercases the offered hash before
     * testing it.
     */
    public static final Regex SHA256_PATTERN = new Regex("^[0-9a-f]{64}$");

    public final File modelDir;
    public final OkHttpClient client;
    public final String expectedSha256;
    public final long expectedBytes;
    public final String fileName;

    /**
     * Holds Function1 callbacks that take a DownloadState; the copy-on-write list lets setState
     * iterate over it while listeners are added or removed elsewhere.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * While this is true, refreshState returns early and leaves the current state untouched.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Guards the compare-and-set of state in setState; listeners are called after the lock is
     * released.
     */
    public final Object lock = new Object();

    /**
     * Reset to false at the start of every startDownload; the read loop in fetch stops as soon as
     * it sees true.
     */
    public volatile boolean cancelled;
    public volatile DownloadState state;
    /**
     * Most recent HTTP call, kept so it can be cancelled from outside; fetch cancels it at once if
     * the flag was already set when the call was stored.
     */
    public volatile Call activeCall;

    public ModelDownloader(File dir) {
        this.modelDir = dir;
        // A read that stalls for more than 30 seconds surfaces as an IOException, which
        // startDownload reports as NETWORK unless the cause is a full disk.
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        b.connectTimeout(20L, unit);
        b.readTimeout(30L, unit);
        this.client = b.build();
        // An offer and the file on disk must match these three fixed values exactly; parseOffer
        // and startDownload reject anything else.
        this.expectedSha256 = "c77c5766f1cef09b6b7d47f21b546cbddd4157886b3b5d6d4f709e91e66c7c2b";
        this.expectedBytes = 32166155L;
        this.fileName = "ggml-tiny.en-q5_1.bin";
        this.state = Idle.INSTANCE;
    }

    /**
     * Reads the relay's offer and downloads the model, blocking (ActionRunnable's default kind).
     * A call while another download runs returns at once.
     */
    public final void download(String relay) {
        new ActionRunnable(14, relay).run();
    }

    public final File modelFile() {
        return new File(modelDir, fileName);
    }

    public final File partFile() {
        // Downloads land here first; only a file with the exact length and hash is renamed to
        // modelFile.
        return new File(modelDir, fileName + ".part");
    }

    public final boolean isReady() {
        // Reads only the state field and does not recheck the file.
        return state == Downloaded.INSTANCE;
    }

    public final void setState(DownloadState s) {
        synchronized (lock) {
            // Equal states are dropped here, so a repeated Downloading with the same numbers, or
            // the same Failed reason, reaches listeners only once.
            if (Intrinsics.areEqual(state, s)) return;
            state = s;
        }
        // Listeners run on the caller's thread after the lock is released, so a slow listener does
        // not block other threads updating the state.
        for (Object o : listeners) {
            Function1 cb = (Function1) o;
            try {
                cb.invoke(s);
            } catch (Throwable ignored) {
                // a failing listener must not keep the others from being notified
            }
        }
    }

    /**
     * Blocks the calling thread until the download ends; retryOnce allows one full restart from
     * zero when a resumed file fails the hash check.
     */
    public final void startDownload(final VoiceOffer offer, boolean retryOnce) {
        DownloadError reason;
        cancelled = false;
        // An offer whose hash or size differs from the built-in values is refused before any disk
        // or network work.
        if (!Intrinsics.areEqual(offer.sha256, expectedSha256) || offer.bytes != expectedBytes) {
            setState(new Failed(DownloadError.BAD_OFFER));
            return;
        }
        modelDir.mkdirs();
        DownloadError network = DownloadError.NETWORK;
        // A complete, verified model already on disk ends the call here without network access;
        // hashing reads the whole file of about 32 MB.
        if (modelFile().isFile() && modelFile().length() == expectedBytes && CommonUtils.sha256Hex(modelFile()).equals(expectedSha256)) {
            setState(Downloaded.INSTANCE);
            return;
        }
        // Any file at modelFile has failed the check above, so it is removed before the part is
        // reused.
        modelFile().delete();
        // resumedFrom records whether this attempt resumes; an empty or oversized part counts as 0.
        long resumedFrom = partialSize();
        // Example: a 10,000,000-byte part keeps that value, while 0 or 40,000,000 bytes become 0.
        if (1 <= resumedFrom && resumedFrom <= expectedBytes) {
        } else {
            resumedFrom = 0;
        }
        int restarts = 0;
        // The loop exists only for a RESTART result: fetch deleted the part before returning it,
        // so the next call starts from byte 0.
        while (true) {
            DownloadResult res;
            try {
                res = fetch(offer);
            } catch (IOException e) {
                // An IOException that arrives after cancellation is treated as the cancellation
                // itself, so the state returns to Idle rather than Failed.
                if (cancelled) {
                    setState(Idle.INSTANCE);
                    return;
                }
                if (ErrorLogger.INSTANCE.isOutOfSpace(e)) {
                    reason = DownloadError.NO_SPACE;
                } else {
                    reason = network;
                }
                setState(new Failed(reason));
                return;
            }
            if (cancelled) {
                setState(Idle.INSTANCE);
                return;
            }
            int ordinal = res.ordinal();
            if (ordinal == 0) {
                break;
            }
            if (ordinal == 1) {
                // Only one restart is allowed: the first RESTART sets restarts to 1 and loops
                // again, and a second makes it 2 and fails with NETWORK.
                restarts++;
                if (restarts > 1) {
                    setState(new Failed(network));
                    return;
                }
            } else if (ordinal == 2) {
                setState(new Failed(network));
                return;
            } else if (ordinal == 3) {
                setState(new Failed(DownloadError.NO_SPACE));
                return;
            }
        }
        // This point is reached after DONE, which fetch also returns when the stream ends early,
        // so the part length still has to be checked here.
        long expected = expectedBytes;
        long len = partFile().length();
        // Example: a part of 20,000,000 of 32,166,155 bytes fails as NETWORK and is kept for the
        // next resume; a zero-length part skips this check and goes on to the hash check.
        if (1 <= len && len < expected) {
            setState(new Failed(network));
            return;
        }
        // The part is renamed only when both length and hash match; if the rename fails, the part
        // is deleted so the next attempt starts clean.
        if (partFile().length() == expectedBytes && CommonUtils.sha256Hex(partFile()).equals(expectedSha256)) {
            if (!partFile().renameTo(modelFile())) {
                partFile().delete();
                setState(new Failed(network));
                return;
            }
            setState(Downloaded.INSTANCE);
            return;
        }
        // A part that failed the checks is discarded.
        partFile().delete();
        // The recursive call passes false, so this retry happens at most once; a download that
        // started from zero fails with HASH straight away.
        if (resumedFrom > 0 && retryOnce) {
            // a resumed download may have kept stale bytes: try once more from scratch
            startDownload(offer, false);
            return;
        }
        setState(new Failed(DownloadError.HASH));
    }

    /**
     * Makes one HTTP attempt and reports its outcome as a DownloadResult, letting I/O errors
     * propagate to startDownload; it resumes from the part when the part holds 1 to expectedBytes
     * bytes.
     */
    public final DownloadResult fetch(VoiceOffer offer) throws IOException {
        final long resumeFrom;
        long partial = partialSize();
        if (1 <= partial && partial <= expectedBytes) {
            resumeFrom = partial;
        } else {
            resumeFrom = 0L;
        }
        // A part that is empty or too large is removed so the file is rewritten from the start.
        if (resumeFrom == 0) {
            partFile().delete();
        }
        File dir = modelDir;
        long usable = dir.getUsableSpace();
        // keep 16 MiB of headroom beyond the bytes still to come
        long remaining = (expectedBytes - resumeFrom) + 16777216;
        // Example: resuming at 12,000,000 needs 32,166,155 − 12,000,000 + 16,777,216 = 36,943,371
        // usable bytes.
        if (usable < remaining) {
            return DownloadResult.NO_SPACE;
        }
        long expected = expectedBytes;
        // A part that is already full needs no request; startDownload then hashes it.
        if (resumeFrom == expected) {
            return DownloadResult.DONE;
        }
        // Publishes the starting offset so listeners show resumed progress before the first byte
        // arrives.
        setState(new Downloading(resumeFrom, expected));
        Request.Builder rb = new Request.Builder();
        rb.url(offer.url);
        String range = null;
        if (resumeFrom > 0) {
            // Open-ended range: for example, bytes=12000000- asks for everything from that offset
            // onward.
            range = "bytes=" + resumeFrom + "-";
        }
        if (range != null) rb.header("Range", range);
        Request request = rb.build();
        Call call = client.newCall(request);
        activeCall = call;
        // Covers a cancel that came before activeCall was stored; execute on a cancelled OkHttp
        // call throws IOException.
        if (cancelled) call.cancel();
        Response response = call.execute();
        Throwable responseError = null;
        try {
            // 416 means the server rejected the requested range; the part is dropped and
            // startDownload tries once more from zero.
            if (response.code() == 416) {
                partFile().delete();
                return DownloadResult.RESTART;
            }
            ResponseBody body = response.body();
            boolean isSuccessful = response.isSuccessful();
            DownloadResult failed = DownloadResult.FAILED;
            // Any status outside 200–299, or a missing body, is a plain failure.
            if (!isSuccessful || body == null) {
                return failed;
            }
            long startAt;
            int responseCode = response.code();
            // A partial response must start exactly where the part ends, or appended bytes would
            // land in the wrong place; on a mismatch the part is dropped and the download
            // restarts.
            if (responseCode == 206) {
                startAt = CommonUtils.parseContentRangeStart(response.header("Content-Range"), expectedBytes);
                if (startAt != resumeFrom) {
                    partFile().delete();
                    return DownloadResult.RESTART;
                }
            } else {
                // A 2xx status other than 206 carries the whole file, so any part is discarded and
                // writing starts at 0. A declared length different from the model size fails
                // early, while an unknown length of -1 passes.
                partFile().delete();
                startAt = 0L;
                long contentLength = body.contentLength();
                if (contentLength > 0 && contentLength != expectedBytes) {
                    return failed;
                }
            }
            RandomAccessFile out = new RandomAccessFile(partFile(), "rw");
            Throwable outError = null;
            try {
                out.seek(startAt);
                // Sets the file to exactly startAt bytes before appending, so new bytes follow the
                // resume point directly.
                out.setLength(startAt);
                InputStream input = body.byteStream();
                Throwable inputError = null;
                try {
                    byte[] buf = new byte[65536];
                    long done = startAt;
                    // lastPublished starts at 0, not startAt, so a resume past 256 KiB publishes
                    // progress on its first read.
                    long lastPublished = 0L;
                    while (!cancelled) {
                        int read = input.read(buf);
                        // End of stream counts as DONE even when the file is short; startDownload
                        // checks the length afterwards.
                        if (read < 0) {
                            return DownloadResult.DONE;
                        }
                        done += read;
                        // A server that sends more than the model size empties the part and fails,
                        // rather than leaving an oversized file.
                        if (done > expectedBytes) {
                            out.setLength(0);
                            return failed;
                        }
                        out.write(buf, 0, read);
                        // publish progress every 256 KiB
                        if (done - lastPublished >= 262144) {
                            // Example: starting from 0 with full 64 KiB reads, progress is
                            // published after every fourth read.
                            setState(new Downloading(done, expectedBytes));
                            lastPublished = done;
                        }
                    }
                    // cancelled: the caller sees the flag and resets the state
                    return DownloadResult.DONE;
                } catch (Throwable th) {
                    inputError = th;
                    throw th;
                } finally {
                    CloseableKt.closeFinally(input, inputError);
                }
            } catch (Throwable th) {
                outError = th;
                throw th;
            } finally {
                CloseableKt.closeFinally(out, outError);
            }
        } catch (Throwable th) {
            responseError = th;
            throw th;
        } finally {
            // The nested closeFinally calls close the stream, file and response in reverse order,
            // attaching any close error as suppressed to the error already being thrown.
            CloseableKt.closeFinally(response, responseError);
        }
    }

    public final long partialSize() {
        // Returns 0 when no part file exists.
        return partFile().isFile() ? partFile().length() : 0L;
    }

    /**
     * Returns a Pair of either a VoiceOffer and null, or null and the DownloadError that rejected
     * the offer; relative offer URLs are resolved against rawBase.
     */
    public final Pair parseOffer(String rawBase, JSONObject o) {
        String url = MessageFormatter.optString("voiceModelUrl", o);
        String shaRaw = MessageFormatter.optString("voiceModelSha256", o);
        String sha = null;
        if (shaRaw != null) {
            // Trimming and lowercasing let a padded or uppercase hash still match the lowercase
            // pattern and the expected value.
            String trimmed = StringsKt.trim(shaRaw).toString();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            sha = lower;
        }
        // A missing URL or hash means the server offers no model, reported as NO_OFFER rather than
        // BAD_OFFER.
        if (url == null || url.length() == 0 || sha == null || sha.length() == 0) {
            return new Pair(null, DownloadError.NO_OFFER);
        }
        // An absent size becomes -1, which can never equal expectedBytes and is rejected below.
        long bytes = o.optLong("voiceModelBytes", -1);
        String absUrl = url;
        // Paths starting with / are joined to the base; any other URL must be https on the same
        // host as rawBase, or the offer is BAD_OFFER.
        if (!StringsKt.startsWith(url, "/", false)) {
            if (StringsKt.startsWith(url, "https://", false)) {
                HttpUrl offerUrl = null;
                try {
                    offerUrl = HttpUrl.get(url);
                } catch (IllegalArgumentException e) {
                    // not a valid URL
                }
                String offerHost = offerUrl != null ? offerUrl.host() : null;
                HttpUrl rawBaseUrl = null;
                try {
                    rawBaseUrl = HttpUrl.get(rawBase);
                } catch (IllegalArgumentException e) {
                    // not a valid URL
                }
                // an absolute offer must point at the same host as the server
                if (offerHost != null) {
                    if (offerHost.equals(rawBaseUrl != null ? rawBaseUrl.host() : null)) {
                    } else {
                        return new Pair(null, DownloadError.BAD_OFFER);
                    }
                } else {
                    return new Pair(null, DownloadError.BAD_OFFER);
                }
            } else {
                return new Pair(null, DownloadError.BAD_OFFER);
            }
        } else {
            // Trailing slashes on the base are trimmed, so joining it with a path that starts with
            // / gives a single slash.
            absUrl = StringsKt.trimEnd(rawBase, '/') + url;
        }
        // Hash and size are checked after the URL, so a well-formed offer for a different file is
        // still BAD_OFFER.
        if (!SHA256_PATTERN.matches(sha) || !sha.equals(expectedSha256) || bytes != expectedBytes) {
            return new Pair(null, DownloadError.BAD_OFFER);
        }
        return new Pair(new VoiceOffer(absUrl, sha, bytes), null);
    }

    /**
     * Re-derives the state from disk when no download is running; while started is set, it does
     * nothing.
     */
    public final void refreshState() {
        if (started.get()) {
            return;
        }
        // Checks only the file length, not the hash, so this is much cheaper than the check in
        // startDownload.
        if (modelFile().isFile() && modelFile().length() == expectedBytes) {
            setState(Downloaded.INSTANCE);
        } else if (state instanceof Failed) {
            // setState with the current value is dropped by its equality check, so an earlier
            // failure stays in place and no listener is called.
            setState(state);
        } else {
            setState(Idle.INSTANCE);
        }
    }
}
