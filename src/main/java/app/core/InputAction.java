/*
 * Three input outcomes, SEND, SWALLOW and PASS, in ordinal order.
 */
package app.core;

public enum InputAction {
    SEND,
    SWALLOW,
    PASS
}
