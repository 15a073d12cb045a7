/*
 * Holds three strings in public final fields fixed at construction, with no equality or hashing of
 * its own.
 */
package app.core;

public final class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
