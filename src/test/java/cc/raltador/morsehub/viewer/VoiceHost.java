package cc.raltador.morsehub.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import app.core.TranscriptionState;
import app.core.VoiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part in voice to text, which Robolectric does not play: VoiceManager as a new process
 * has it, WhisperService bound as the system binds it (in its own process the service gets its own
 * copy of each message and descriptor, and the PCM travels through a real pipe), the model file
 * where a finished download leaves it, the media framework's decoder for a voice note, and the
 * battery's sticky broadcast.
 */
public final class VoiceHost {
    /** While set, the service does not get transcriptions: a transcription that takes long. */
    public static volatile CountDownLatch holdTranscription;

    private VoiceHost() {
    }

    /** VoiceManager's process-wide state set back as a new process has it; the old worker stops. */
    public static void freshVoice() {
        if (VoiceManager.workerRef != null) VoiceManager.workerRef.reset();
        VoiceManager.workerRef = null;
        VoiceManager.modelRef = null;
        VoiceManager.transcription = TranscriptionState.DEFAULT;
        VoiceManager.queuedIds.clear();
        VoiceManager.requestedIds.clear();
        VoiceManager.originById.clear();
        VoiceManager.audioById.clear();
        VoiceManager.INSTANCE.getPauseListeners().clear();
        VoiceManager.INSTANCE.getChangeListeners().clear();
        holdTranscription = null;
    }

    /**
     * Creates WhisperService and answers its binds as the system does. The binder the app gets hands
     * each request to the service as a binder call between processes would: a copy of the message,
     * with the "pcm" descriptor duplicated, so the app closing its end does not close the service's.
     */
    public static ServiceController<WhisperService> whisper(Application app) {
        ServiceController<WhisperService> c = Robolectric.buildService(WhisperService.class).create();
        Messenger service = new Messenger(c.get().onBind(new Intent(app, WhisperService.class)));
        Handler crossing = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message m, long uptimeMillis) {
                Message copy = Message.obtain(m);
                try {
                    ParcelFileDescriptor pcm = m.getData().getParcelable("pcm");
                    if (pcm != null) copy.getData().putParcelable("pcm", pcm.dup());
                    CountDownLatch hold = holdTranscription;
                    if (m.what == 2 && hold != null) {
                        // Delivered once released, as a slow transcription answers late.
                        new Thread(() -> {
                            try {
                                hold.await();
                                service.send(copy);
                            } catch (Exception ignored) {
                                // The app is gone; nobody waits for this answer.
                            }
                        }).start();
                    } else {
                        service.send(copy);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhisperService.class),
                new Messenger(crossing).getBinder());
        return c;
    }

    /** The model where a finished download leaves it; the stand-in library takes any non-empty file. */
    public static File placeModel(Context app) throws IOException {
        File f = new File(new File(app.getFilesDir(), "voice"), "ggml-tiny.en-q5_1.bin");
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // The size the app checks; the bytes are never read by the stand-in.
            r.setLength(32166155L);
        }
        return f;
    }

    /** 16-bit mono PCM: silence, a tone of hz for ms, silence. */
    public static byte[] tone(int rate, int hz, int ms) {
        int quiet = rate / 5;
        int n = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate((quiet * 2 + n) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < quiet; i++) b.putShort((short) 0);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 16000));
        for (int i = 0; i < quiet; i++) b.putShort((short) 0);
        return b.array();
    }

    /** The WAV file a phone sends for the PCM. */
    public static byte[] wav(byte[] pcm, int rate) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        out.write(pcm);
        return out.toByteArray();
    }

    /**
     * What the device's MediaExtractor finds in the voice note the app hands it: one audio track of
     * the WAV's PCM, which the decoder passes on as 16-bit samples.
     */
    public static void decoderReads(byte[] wav) {
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", h.getInt(24), h.getShort(22));
        byte[] pcm = java.util.Arrays.copyOfRange(wav, 44, wav.length);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), f, pcm);
    }

    /** The battery's sticky broadcast, as the system keeps it. */
    public static void battery(Context app, int percent, boolean charging) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS,
                        charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * ParcelFileDescriptor.createPipe as the kernel makes it: Robolectric's stand-in is a plain file,
     * where a reader that is ahead of the writer sees the end. A named pipe blocks the reader instead.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pipes extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = new File(Files.createTempDirectory("pipe").toFile(), "p");
            try {
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            fifo.deleteOnExit();
            fifo.getParentFile().deleteOnExit();
            // The write end opens first (read-write, so it does not wait), then the read end finds a writer.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            return new ParcelFileDescriptor[] {read, write};
        }
    }
}
