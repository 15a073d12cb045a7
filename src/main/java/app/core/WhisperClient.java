/*
 * Talks to WhisperService through a bound Messenger; tryBind must succeed before loadModel or
 * decode, since sendMessage refuses to send until serviceMessenger is set. Each request takes an
 * id and a ResultHolder from pending, sends a message whose arg1 is that id, and blocks on the
 * holder's latch with a timeout. Replies come back on one reply HandlerThread shared by all
 * clients. A timeout, fail or reset passes an error to pending.complete and unbinds, and unbound
 * makes sure unbindService runs at most once.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import cc.raltador.morsehub.viewer.WhisperService;

import ipc.PendingRequests;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WhisperClient implements SignalDecoder {
    public final Context context;
    /**
     * Read on every decode, so the thread count sent follows its current value.
     */
    public final Function0 threadCount;

    public final PendingRequests pending;
    /**
     * Counted down by fail; tryBind waits on it for up to 20 s.
     */
    public final CountDownLatch bound;
    /**
     * Set by reset; once it is set, fail no longer completes pending with its own error.
     */
    public volatile boolean stopped;

    /**
     * Becomes true on the first unbind or on a refused bind, after which unbindService is not
     * called again.
     */
    public final AtomicBoolean unbound;
    public volatile Messenger serviceMessenger;

    public final Messenger replyMessenger;
    public final WorkerServiceConnection connection;

    static {
        // Created on first use and shared by every client through the static field.
        replyThread = LazyKt.lazy(DeviceTask.Companion.getWhisperReplyThread());
    }

    public WhisperClient(Context context) {
        this.context = context;
        this.threadCount = DeviceTask.Companion.getWorkerThreadCount();
        pending = new PendingRequests();
        bound = new CountDownLatch(1);
        unbound = new AtomicBoolean(false);
        replyMessenger =
                new Messenger(new Handler(((HandlerThread) replyThread.getValue()).getLooper(), new MessageDispatcher(1, this)));
        connection = new WorkerServiceConnection(this);
    }

    public static final boolean tryBind(WhisperClient client) {
        try {
            boolean bindOk = false;
            try {
                Intent intent = new Intent(client.context, WhisperService.class);
                // A throw from bindService counts as a refused bind.
                bindOk = client.context.bindService(intent, client.connection, Context.BIND_AUTO_CREATE);
            } catch (Throwable unused) {
            }
            if (!bindOk) {
                // Marking unbound after a refused bind keeps unbind from calling unbindService for
                // a connection that never bound.
                client.unbound.set(true);
                return false;
            }
            // Waits at most 20 000 ms for the connection; a missing messenger after the wait also
            // counts as failure, as when fail released the latch.
            boolean connected = client.bound.await(20000L, TimeUnit.MILLISECONDS);
            if (!connected || client.serviceMessenger == null) {
                return false;
            }
            Throwable failure;
            synchronized (client.pending) {
                failure = (Throwable) client.pending.failure;
            }
            // A failure recorded while binding turns the result into false even when connected.
            return failure == null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final void fail(WhisperClient client, String reason) {
        if (!client.stopped) {
            client.pending.complete(new EngineException(reason, null));
        }
        // The latch is released even when stopped, so a waiting tryBind returns at once instead of
        // after 20 s.
        client.bound.countDown();
        client.unbind();
    }

    public static final boolean loadModel(WhisperClient client, String modelPath) {
        try {
            PendingRequests requests = client.pending;
            Pair issued = requests.issue();
            int id = ((Number) issued.getFirst()).intValue();
            ResultHolder reply = (ResultHolder) issued.getSecond();
            Bundle args = new Bundle();
            args.putString("path", modelPath);
            // Message 1 asks the service to load the model at path.
            client.sendMessage(1, id, args);
            Intrinsics.checkNotNullParameter(reply, "s");
            InputResult result;
            // The model load gets 90 000 ms; an error delivered in the reply is rethrown as is.
            if (!reply.latch.await(90000L, TimeUnit.MILLISECONDS)) {
                result = null;
            } else {
                Throwable error = reply.error;
                if (error != null) {
                    throw error;
                }
                result = reply.result;
            }
            // No answer in time, or an answer without a result, fails pending and returns false
            // without unbinding.
            if (result == null) {
                requests.complete(new EngineException("model load did not answer", null));
                return false;
            }
            return result.success;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final String decode(float[] pcm) {
        try {
            Intrinsics.checkNotNullParameter(pcm, "pcm");
            PendingRequests requests = pending;
            Pair issued = requests.issue();
            int id = ((Number) issued.getFirst()).intValue();
            ResultHolder reply = (ResultHolder) issued.getSecond();
            // PCM goes through a pipe instead of the message; the read end travels in the Bundle
            // together with the sample count and thread count.
            ParcelFileDescriptor[] ends = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor read = ends[0];
            ParcelFileDescriptor write = ends[1];
            Bundle args = new Bundle();
            args.putParcelable("pcm", read);
            args.putInt("n", pcm.length);
            args.putInt("threads", ((Number) threadCount.invoke()).intValue());
            try {
                sendMessage(2, id, args);
            } catch (Throwable th) {
                try { read.close(); } catch (IOException ignore) { }
                try { write.close(); } catch (IOException ignore) { }
                // On a failed send both pipe ends are closed before the error goes out.
                throw th;
            }
            // The local read end is closed once the message is sent; the writer thread keeps the
            // write end.
            try { read.close(); } catch (IOException ignore) { }
            Thread writer = new Thread(new MultiTask(write, pcm, 8), "mh-pcm-pipe");
            // Daemon, so a stuck pipe write does not keep the JVM from exiting.
            writer.setDaemon(true);
            writer.start();
            // The timeout grows with input length: 160 000 samples give 160 000 × 6000 / 16 000 +
            // 30 000 = 90 000 ms.
            long timeout = ((long) pcm.length * 6000) / 16000 + 30000;
            Intrinsics.checkNotNullParameter(reply, "s");
            boolean finished = reply.latch.await(timeout, TimeUnit.MILLISECONDS);
            InputResult result;
            if (!finished) {
                result = null;
            } else {
                Throwable error = reply.error;
                if (error != null) {
                    throw error;
                }
                result = reply.result;
            }
            // On timeout the client passes an error to pending.complete, unbinds, and rethrows
            // what pending.failure then holds.
            if (result == null) {
                requests.complete(new EngineException("worker did not answer", null));
                unbind();
                Throwable failure;
                synchronized (requests) {
                    failure = (Throwable) requests.failure;
                }
                Intrinsics.checkNotNull(failure);
                throw failure;
            }
            // A reply without success yields null instead of text.
            return result.success ? result.text : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendMessage(int what, int id, Bundle args) {
        // arg1 carries the request id so the reply can be matched to its ResultHolder, and replyTo
        // points replies at this client's reply messenger.
        Message msg = Message.obtain(null, what, id, 0);
        msg.setData(args);
        msg.replyTo = replyMessenger;
        try {
            Messenger messenger = serviceMessenger;
            // Sending before the connection has delivered a messenger throws "not connected".
            if (messenger == null)
                throw new EngineException("not connected", null);
            messenger.send(msg);
        } catch (RemoteException e) {
            // A dead remote side turns into an unchecked EngineException.
            throw new EngineException("worker is gone", e);
        }
    }

    public final void unbind() {
        // Only the first caller unbinds; errors from unbindService are ignored.
        if (unbound.compareAndSet(false, true)) {
            try {
                context.unbindService(connection);
            } catch (Throwable ignore) { }
        }
    }

    @Override
    public final void setThreadCount(int threads) {
    }

    @Override
    public final void reset() {
        // stopped is set before completing, so a later fail keeps the stop error.
        stopped = true;
        pending.complete(new AppError("engine stopped"));
        unbind();
    }

    @Override
    public final void close() {
        // close and reset do the same thing.
        reset();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final Lazy replyThread;
}
