package app.core;

/** The session's store (SyncSession.store); SecureRecordStore is the one implementation. */
public interface ViewerStore {
}
