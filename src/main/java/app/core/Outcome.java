package app.core;

/**
 * A voice note's transcript status as the screens show it: CutOutcome once there is text, else
 * one of the marks below, compared by identity.
 */
public interface Outcome {
    /** No transcript, and none on the way. */
    Outcome NONE = new TranscriptMark("None");
    /** Queued or being transcribed on this phone. */
    Outcome PENDING = new TranscriptMark("Pending");
    /** Transcription failed, here or on the host. */
    Outcome FAILED = new TranscriptMark("Failed");
    /** Asked of the host within the last ten minutes. */
    Outcome REQUESTED = new TranscriptMark("Requested");
}
