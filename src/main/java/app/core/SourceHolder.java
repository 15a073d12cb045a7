/*
 * Keeps one transcript in a final field that is set at construction and never replaced.
 */
package app.core;

/**
 * TranscriptLookup holding one Transcript.
 */
public final class SourceHolder implements TranscriptLookup {
    public final Transcript transcript;

    public SourceHolder(Transcript transcript) {
        this.transcript = transcript;
    }
}
