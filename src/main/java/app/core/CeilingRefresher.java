/*
 * Restarts a SyncSession's connection on each run by closing it and connecting again. Before that,
 * it saves keepalive values for the current network type, but only when the session came up no
 * more than 20 seconds ago and the device is not plugged in.
 */
package app.core;

import android.os.SystemClock;

public final class CeilingRefresher implements Runnable {
    public final SyncSession session;
    public final long upSince;

    public CeilingRefresher(SyncSession session, long upSince) {
        this.session = session;
        this.upSince = upSince;
    }

    @Override
    public final void run() {
        SyncSession s = this.session;
        long upSince = this.upSince;
        boolean upTimeOk = SystemClock.elapsedRealtime() - upSince <= 20000L;
        s.keepaliveDeadline = 0L;
        // Record the keepalive ceiling for the current network type, unless plugged in.
        if (upTimeOk && !ViewFactory.isPluggedIn()) {
            String net = ViewFactory.getNetworkType();
            long interval = s.getKeepAliveInterval();
            SecureRecordStore prefs = s.store;
            prefs.putLong("ceil_".concat(net), interval);
            prefs.putLong("ceilAt_".concat(net), System.currentTimeMillis());
            // The derived keepalive is two thirds of the ceiling, with a floor of 2 minutes. A
            // 300000 ms ceiling gives 200000, while a 150000 ms ceiling gives 100000, which is
            // raised to 120000.
            prefs.putLong("ka_".concat(net), Math.max(120000L, (long) (interval / 1.5)));
        }
        s.close();
        s.connect();
    }
}
