package app.core;

/**
 * What TranscriptCache.load answers: a hit (SourceHolder), MISS or PENDING.
 */
public interface TranscriptLookup {
    /** No transcript file for the id: a definite miss. */
    TranscriptLookup MISS = new TranscriptMark("Miss");
    /** The file is being read in the background. */
    TranscriptLookup PENDING = new TranscriptMark("Pending");
}
