/*
 * Download progress state holding the bytes received so far and the expected total. Value equality
 * lets ModelDownloader.setState skip a notification when progress has not changed.
 */
package app.core;

public final class Downloading implements DownloadState {
    public final long done;
    public final long total;

    public Downloading(long done, long total) {
        this.done = done;
        this.total = total;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Downloading)) {
            return false;
        }
        Downloading downloading = (Downloading) other;
        return this.done == downloading.done && this.total == downloading.total;
    }

    @Override
    public int hashCode() {
        // Combines done times 31 with total, so the hash matches equals, which compares both
        // fields.
        return Long.hashCode(this.total) + (Long.hashCode(this.done) * 31);
    }

    @Override
    public String toString() {
        return "Downloading(done=" + this.done + ", total=" + this.total + ")";
    }
}
