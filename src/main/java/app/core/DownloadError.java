package app.core;

/** Why the voice model download failed; Settings shows it. */
public enum DownloadError {
    BAD_OFFER,
    NETWORK,
    NO_SPACE,
    HASH,
    NO_OFFER,
}
