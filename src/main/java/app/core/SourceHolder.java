package app.core;

/**
 * Tag holding one Transcript.
 */
public final class SourceHolder implements Tag {
    public final Transcript source;

    public SourceHolder(Transcript source) {
        this.source = source;
    }
}
