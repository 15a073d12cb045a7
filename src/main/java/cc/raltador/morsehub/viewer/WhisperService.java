/*
 * Bound service that transcribes audio samples on its own "mh-whisper" worker thread and answers
 * over Messenger. onCreate starts that HandlerThread and binds a Messenger whose Handler runs on
 * it, so requests are handled one at a time; dispatch routes a message into handle. Message what 1
 * loads the model at the "path" extra into the shared LoadedModel. Message what 2 reads "n"
 * little-endian floats from the "pcm" descriptor and decodes them with that model. Each reply
 * echoes the request's arg1 as its id, sets arg2 to 1 or 0, and carries any transcript under
 * "text".
 */
package cc.raltador.morsehub.viewer;

import app.core.MessageDispatcher;
import app.core.LoadedModel;
import app.core.SignalDecoder;
import app.core.WhisperTranscriber;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class WhisperService extends Service {
    private Messenger messenger;
    private HandlerThread thread;
    /**
     * Shared by the handler thread and onDestroy on the main thread; model and path change only
     * while synchronized on it, and active marks a decode in progress.
     */
    private final LoadedModel loaded = new LoadedModel();

    public static boolean dispatch(WhisperService service, Message msg) {
        return dispatchToHandle(service, msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread worker = new HandlerThread("mh-whisper");
        worker.start();
        this.thread = worker;
        Looper looper = this.thread.getLooper();
        this.messenger = new Messenger(new Handler(looper, new MessageDispatcher(0, this)));
    }

    private static final boolean dispatchToHandle(WhisperService service, Message msg) {
        return service.handle(msg);
    }

    /**
     * Always reports the message as handled; a message without replyTo is dropped, since there is
     * nowhere to send an answer.
     */
    private final boolean handle(Message msg) {
        Messenger reply = msg.replyTo;
        if (reply == null) {
            return true;
        }
        int id = msg.arg1;
        Bundle data = msg.getData();
        // A missing bundle becomes an empty one, so path defaults to "" and n to -1, which the
        // read step rejects.
        if (data == null) {
            data = new Bundle();
        }
        int what = msg.what;
        if (what == 1) {
            LoadedModel loaded = this.loaded;
            String path = data.getString("path");
            if (path == null) {
                path = "";
            }
            boolean ok;
            synchronized (loaded) {
                // A second load with the same path and a model present replies success at once
                // without reloading.
                if (loaded.model != null && Objects.equals(loaded.path, path)) {
                    ok = true;
                } else {
                    // Release the model that is loaded now
                    synchronized (loaded) {
                        // The old model is closed before the new load starts, so a failed load
                        // leaves no model, and later transcriptions fail rather than using the old
                        // one.
                        AutoCloseable old = loaded.model;
                        loaded.model = null;
                        loaded.path = null;
                        if (old != null) {
                            try {
                                old.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    WhisperTranscriber loadedModel = null;
                    try {
                        int cpus = Runtime.getRuntime().availableProcessors();
                        if (WhisperJni.INSTANCE.available()) {
                            long handle;
                            try {
                                // A throwing nativeLoad is treated as handle 0, which counts as a
                                // failed load.
                                handle = WhisperJni.nativeLoad(path);
                            } catch (Throwable e) {
                                handle = 0L;
                            }
                            if (handle != 0L) {
                                // For example, on 8 available processors the decoder starts with 4
                                // threads.
                                int threadCount = WhisperJni.INSTANCE.threadCount(cpus);
                                WhisperTranscriber decoder = new WhisperTranscriber();
                                decoder.nativeContext = handle;
                                decoder.threadCount = threadCount;
                                loadedModel = decoder;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    if (loadedModel == null) {
                        ok = false;
                    } else {
                        loaded.model = loadedModel;
                        loaded.path = path;
                        ok = true;
                    }
                }
            }
            answer(reply, 11, id, ok, null);
        } else if (what == 2) {
            ParcelFileDescriptor pfd = data.getParcelable("pcm");
            int n = data.getInt("n", -1);
            float[] samples = null;
            if (pfd != null) {
                try {
                    InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                    float[] read = null;
                    try {
                        // An n outside 0 to 4816000 skips reading, so samples stay null and the
                        // reply fails; the stream is still closed.
                        if (n >= 0 && n <= 4816000) {
                            float[] all = new float[n];
                            byte[] raw = new byte[32768];
                            boolean complete = true;
                            int done = 0;
                            loop0:
                            while (done < n) {
                                // Each chunk is at most 8192 samples, or 32768 bytes, exactly
                                // raw's size. For example, n = 10000 reads 8192 samples and then
                                // 1808 samples (7232 bytes).
                                int need = Math.min(8192, n - done) * 4;
                                int got = 0;
                                // read may return fewer bytes than asked for, so this loop repeats
                                // until the chunk is full or the stream ends.
                                while (got < need) {
                                    int r = in.read(raw, got, need - got);
                                    if (r < 0) {
                                        // Stream ended before all samples arrived
                                        complete = false;
                                        break loop0;
                                    }
                                    got += r;
                                }
                                ByteBuffer.wrap(raw, 0, need).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(all, done, need / 4);
                                done += need / 4;
                            }
                            if (complete) {
                                read = all;
                            }
                        }
                    } catch (Throwable th) {
                        // The stream is closed on every path, and th stays the primary exception.
                        CloseableKt.closeFinally(in, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(in, null);
                    samples = read;
                } catch (IOException e) {
                    samples = null;
                }
            }
            String text = null;
            if (samples != null) {
                LoadedModel loaded = this.loaded;
                // The request's threads value, default 1, replaces the count chosen at load time.
                int threads = data.getInt("threads", 1);
                WhisperTranscriber model;
                synchronized (loaded) {
                    // The model reference is taken under the lock, but decode runs outside it, so
                    // onDestroy relies on active instead of the lock to detect a running decode.
                    model = loaded.model;
                }
                if (model != null) {
                    loaded.active = true;
                    try {
                        model.setThreadCount(threads);
                        String out = model.decode(samples);
                        if (out != null) {
                            // The transcript is capped at 100000 characters.
                            text = StringsKt.take(out, 100000);
                        }
                    } catch (Throwable ignored) {
                    }
                    loaded.active = false;
                }
            }
            answer(reply, 12, id, text != null, text);
        }
        return true;
    }

    private final void answer(Messenger reply, int what, int id, boolean ok, String text) {
        // arg1 carries the request id and arg2 carries 1 for success or 0 for failure.
        Message out = Message.obtain(null, what, id, ok ? 1 : 0);
        Bundle b = new Bundle();
        if (text != null) {
            b.putString("text", text);
        }
        out.setData(b);
        try {
            // If the client's Messenger is dead, send throws RemoteException, and the reply is
            // dropped.
            reply.send(out);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // A transcription still running in native code cannot be interrupted
        if (this.loaded.active) {
            // Killing the process ends everything at once, so the release steps below never run in
            // that case.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        LoadedModel loaded = this.loaded;
        synchronized (loaded) {
            AutoCloseable old = loaded.model;
            loaded.model = null;
            loaded.path = null;
            if (old != null) {
                try {
                    old.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // quitSafely lets messages already due finish before the worker looper stops.
        this.thread.quitSafely();
        super.onDestroy();
    }
}
