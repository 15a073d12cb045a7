package app.core;

/**
 * Outcome of one fetch of the model. startDownload branches on ordinal(), so the order is fixed:
 * DONE, RESTART, FAILED, NO_SPACE.
 */
public enum DownloadResult {
    DONE,
    RESTART,
    FAILED,
    NO_SPACE,
}
