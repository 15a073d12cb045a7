/*
 * Three transcript outcomes, stored as "ok", "ok-cut" and "fail".
 */
package app.core;

public enum TranscriptStatus {
    OK,
    OK_CUT,
    FAILED,
}
