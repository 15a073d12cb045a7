/*
 * Returns the process-wide SecureRecordStore, reading the shared instance once without a lock and
 * creating it only inside this provider's lock when still absent.
 */
package app.core;

import android.content.Context;

/** The one SecureRecordStore of the process, made on first use (SecureRecordStore.Companion.get). */
public final class StoreProvider {
    public final SecureRecordStore get(Context ctx) {
        SecureRecordStore store = SecureRecordStore.instance;
        if (store == null) {
            synchronized (this) {
                // Read again under the lock, since another thread may have created the store
                // between the first check and entering this block.
                store = SecureRecordStore.instance;
                if (store == null) {
                    // Built from the application context, so the long-lived store does not keep
                    // the caller's Activity alive.
                    store = new SecureRecordStore(ctx.getApplicationContext());
                    SecureRecordStore.instance = store;
                }
            }
        }
        return store;
    }
}
