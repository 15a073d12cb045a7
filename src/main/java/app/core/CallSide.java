/*
 * Three call sides as constants, with NONE for neither side.
 */
package app.core;

public enum CallSide {
    HERE,
    HOST,
    NONE;
}
