/*
 * Java bindings for the mhwhisper native library: a guarded one-time library load, a rule for
 * choosing decode thread counts, and static native methods that work on the long model handle
 * nativeLoad returns.
 */
package cc.raltador.morsehub.viewer;

public final class WhisperJni {
    public static final WhisperJni INSTANCE = new WhisperJni();
    private static volatile Boolean loaded;

    private WhisperJni() {
    }

    // Loads the native library once and caches the outcome
    public final synchronized boolean available() {
        boolean result;
        Boolean cached = loaded;
        if (cached != null) {
            result = cached.booleanValue();
        } else {
            boolean ok = false;
            try {
                System.loadLibrary("mhwhisper");
                ok = true;
            } catch (Throwable ignored) {
            }
            loaded = ok;
            result = ok;
        }
        return result;
    }

    // Leaves one core free, at most four threads
    public final int threadCount(int cores) {
        // For example, 8 cores gives 4 threads, 3 cores gives 2, and 2 or fewer gives 1.
        return cores > 2 ? Math.min(4, cores - 1) : 1;
    }

    public static final native long nativeLoad(String path);

    public static final native String nativeTranscribe(long handle, float[] samples, int threads);

    public static final native String nativeTranscribeOpts(long handle, float[] samples, int threads, int strategy, int maxLength, String language, float temperature);

    public static final native void nativeFree(long handle);
}
