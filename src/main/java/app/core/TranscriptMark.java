package app.core;

/**
 * One of the shared transcript marks (Outcome.NONE, TranscriptLookup.MISS …): a status without text, told
 * apart by identity and printed by its name.
 */
public final class TranscriptMark implements Outcome, TranscriptLookup {
    public final String name;

    public TranscriptMark(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
