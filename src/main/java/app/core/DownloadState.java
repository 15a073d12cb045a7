package app.core;

/**
 * The voice model's download state: Idle, Downloading, Downloaded
 * or Failed.
 */
public interface DownloadState {
}
