/*
 * Immutable pair of strings. The three-argument constructor exists only to take a leading argument
 * that it then discards.
 */
package app.core;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    // The first argument is not stored.
    public StringPair(String ignored, String first, String second) {
        this.first = first;
        this.second = second;
    }
}
