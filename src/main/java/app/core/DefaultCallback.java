package app.core;

public final class DefaultCallback implements ModelState {
    /**
     * Single shared instance; the class declares no members of its own.
     */
    public static final DefaultCallback INSTANCE = new DefaultCallback();
}
