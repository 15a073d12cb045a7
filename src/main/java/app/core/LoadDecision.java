package app.core;

/**
 * Declaration order fixes ordinal(); reordering changes those values.
 */
public enum LoadDecision {
    ENQUEUE,
    LOAD,
    LATER,
    SKIP
}
