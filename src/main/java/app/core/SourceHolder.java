package app.core;

/**
 * TranscriptLookup holding one Transcript.
 */
public final class SourceHolder implements TranscriptLookup {
    public final Transcript source;

    public SourceHolder(Transcript source) {
        this.source = source;
    }
}
