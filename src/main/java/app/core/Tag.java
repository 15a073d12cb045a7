package app.core;

/**
 * Marker interface that declares no methods.
 */
public interface Tag {
    /** No transcript file for the id: a definite miss. */
    Tag MISS = new TranscriptMark("Miss");
    /** The file is being read in the background. */
    Tag PENDING = new TranscriptMark("Pending");
}
