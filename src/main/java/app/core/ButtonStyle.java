/*
 * Lists five button style variants, with no data or behavior of their own.
 */
package app.core;

public enum ButtonStyle {
    PRIMARY,
    OUTLINE,
    PLAIN,
    DESTRUCTIVE,
    ON_BAR
}
