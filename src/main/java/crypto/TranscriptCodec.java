package crypto;

import app.core.SecureRecordStore;

/** The store whose key seals TranscriptCache's files (its encrypt and decrypt). */
public final class TranscriptCodec {
    public final SecureRecordStore store;

    public TranscriptCodec(SecureRecordStore store) {
        this.store = store;
    }
}
