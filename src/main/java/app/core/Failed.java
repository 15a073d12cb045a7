/*
 * Terminal download state naming the DownloadError that stopped it. Two Failed values with the
 * same reason are equal, so setState does not report the same failure twice in a row.
 */
package app.core;

public final class Failed implements DownloadState {
    public final DownloadError reason;

    public Failed(DownloadError reason) {
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failed)) {
            return false;
        }
        return this.reason == ((Failed) other).reason;
    }

    @Override
    public int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public String toString() {
        return "Failed(why=" + this.reason + ")";
    }
}
