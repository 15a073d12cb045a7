/*
 * Four call kinds as plain enum constants with no extra state.
 */
package app.core;

public enum CallKind {
    CALL,
    DIAL,
    ASK,
    EMERGENCY;
}
