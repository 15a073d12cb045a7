package app.core;

/** The session's store (SyncSession.settings); SecureRecordStore is the one implementation. */
public interface ViewerStore {
}
