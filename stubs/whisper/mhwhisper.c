/*
 * Stand-in for libmhwhisper.so, the whisper.cpp JNI library that
 * cc.raltador.morsehub.viewer.WhisperJni loads with System.loadLibrary("mhwhisper").
 * The real library and its 31 MiB ggml model cannot be had here, so this one speaks the same
 * three natives and describes the audio it is given instead of recognising words: its length,
 * its level, and one phrase per voiced stretch (a tone with its pitch, or noise). Silence gives
 * a bracketed note, which the app drops as whisper's blank-audio marks are dropped.
 * Built for the JVM (tests and the start command) by build.sh; not shipped.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 320          /* 20 ms frames */
#define VOICED_RMS 0.02    /* -34 dBFS: quieter frames count as silence */
#define GAP_FRAMES 10      /* pauses under 200 ms do not split a stretch */
#define MIN_FRAMES 3       /* stretches under 60 ms are clicks, not sounds */

struct model {
    long bytes;
};

/* A handle for any readable, non-empty file: the stand-in has no weights to check. */
JNIEXPORT jlong JNICALL
Java_cc_raltador_morsehub_viewer_WhisperJni_nativeLoad(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    fseek(f, 0, SEEK_END);
    long bytes = ftell(f);
    fclose(f);
    if (bytes <= 0) return 0;
    struct model *m = malloc(sizeof *m);
    if (m == NULL) return 0;
    m->bytes = bytes;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL
Java_cc_raltador_morsehub_viewer_WhisperJni_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    free((struct model *) (intptr_t) handle);
}

static void append(char *out, size_t cap, const char *fmt, double a, double b) {
    size_t used = strlen(out);
    if (used + 1 < cap) snprintf(out + used, cap - used, fmt, a, b);
}

/* One phrase for samples [from, to): a tone near its zero-crossing pitch, or noise above 3 kHz. */
static void describe(const float *s, long from, long to, char *out, size_t cap, int first) {
    long crossings = 0, firstAt = -1, lastAt = -1;
    for (long i = from + 1; i < to; i++)
        if ((s[i - 1] < 0) != (s[i] < 0)) {
            if (firstAt < 0) firstAt = i;
            lastAt = i;
            crossings++;
        }
    double seconds = (double) (to - from) / RATE;
    /* Half a period between crossings; the quiet frame edges are left out of the span. */
    double hz = crossings > 1 ? (crossings - 1) * (double) RATE / (2.0 * (lastAt - firstAt)) : 0;
    if (!first) append(out, cap, ", ", 0, 0);
    if (hz > 3000) append(out, cap, "noise %.1f s", seconds, 0);
    else append(out, cap, "tone %.0f Hz %.1f s", round(hz / 10) * 10, seconds);
}

/* Text for 16 kHz mono float samples; NULL for a closed handle or no samples. */
JNIEXPORT jstring JNICALL
Java_cc_raltador_morsehub_viewer_WhisperJni_nativeTranscribe(JNIEnv *env, jclass cls, jlong handle,
                                                             jfloatArray samples, jint threads) {
    if (handle == 0 || samples == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, samples);
    if (n <= 0) return NULL;
    jfloat *s = (*env)->GetFloatArrayElements(env, samples, NULL);
    if (s == NULL) return NULL;

    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) s[i] * s[i];
    double rms = sqrt(sum / n);
    double db = rms > 0 ? 20 * log10(rms) : -120;
    double seconds = (double) n / RATE;

    char out[4096];
    out[0] = 0;
    append(out, sizeof out, "%.1f s of audio at %.0f dBFS", seconds, db);

    /* Voiced stretches: runs of loud frames, bridged over short pauses. */
    long frames = (n + FRAME - 1) / FRAME;
    long start = -1, last = -1;
    int count = 0;
    for (long f = 0; f <= frames; f++) {
        int loud = 0;
        if (f < frames) {
            long a = f * FRAME, b = a + FRAME < n ? a + FRAME : n;
            double e = 0;
            for (long i = a; i < b; i++) e += (double) s[i] * s[i];
            loud = sqrt(e / (b - a)) >= VOICED_RMS;
        }
        if (loud) {
            if (start < 0) start = f;
            last = f;
        } else if (start >= 0 && (f == frames || f - last > GAP_FRAMES)) {
            if (last - start + 1 >= MIN_FRAMES) {
                long to = (last + 1) * FRAME < n ? (last + 1) * FRAME : n;
                if (count == 0) append(out, sizeof out, ": ", 0, 0);
                describe(s, start * FRAME, to, out, sizeof out, count == 0);
                count++;
            }
            start = -1;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);

    if (count == 0) {
        /* Nothing voiced: a bracketed note only, like whisper's [BLANK_AUDIO]. */
        char quiet[96];
        snprintf(quiet, sizeof quiet, "[silence, %.1f s]", seconds);
        return (*env)->NewStringUTF(env, quiet);
    }
    return (*env)->NewStringUTF(env, out);
}
