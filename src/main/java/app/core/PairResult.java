package app.core;

/**
 * The outcome of a pairing claim, handed to the main thread (MultiTask kind 6): null error when
 * the pairing is stored, else the text to show.
 */
public final class PairResult {
    public final String error;

    public PairResult(String error) {
        this.error = error;
    }
}
