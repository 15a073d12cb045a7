/*
 * Four audio actions; ordinals follow declaration order, ENQUEUE first.
 */
package app.core;

public enum AudioAction {
    ENQUEUE,
    LOAD,
    LATER,
    SKIP
}
