/*
 * Holds a session, the socket being watched and the time it was armed. When run, it always clears
 * the session's watchdog slot; for a stalled socket it also resets the connection fields and then
 * either refreshes or schedules a reconnect.
 */
package app.core;

import okhttp3.WebSocket;

// Drops the socket if nothing arrived on it since the watchdog was armed.
public final class WatchdogReset implements Runnable {
    public final SyncSession session;
    public final WebSocket socket;
    public final long armedAt;

    public WatchdogReset(SyncSession session, WebSocket socket, long armedAt) {
        this.session = session;
        this.socket = socket;
        this.armedAt = armedAt;
    }

    @Override
    public final void run() {
        SyncSession session = this.session;
        WebSocket socket = this.socket;
        session.watchdogTask = null;
        WebSocket current = session.socket;
        // A replaced socket, or any message at or after armedAt, leaves everything as it is. For
        // example, armed at 1000 with the last message at 1000 keeps the socket.
        if (current == socket && session.lastMessageAt < armedAt) {
            session.connectGen++;
            if (current != null) {
                current.cancel();
            }
            session.socket = null;
            session.socketOpen = false;
            session.socketReady = false;
            session.connectionState = "off";
            session.publishState();
            if (session.active) {
                session.refresh();
            } else {
                session.retryCount = 0;
                session.scheduleReconnect();
            }
        }
    }
}
