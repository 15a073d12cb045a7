package app.core;

/**
 * The voice model's download state: NullCallback (idle), Downloading, DefaultCallback
 * (downloaded) or Failed.
 */
public interface DownloadState {
}
