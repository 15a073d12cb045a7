/*
 * Immutable snapshot of battery state: charge percent, whether the device is charging, and whether
 * power saving is on. Two snapshots are equal when all three fields match. hashCode mixes the same
 * three fields, so equal snapshots hash alike.
 */
package app.core;

public final class BatteryInfo {
    public final int percent;
    public final boolean charging;
    public final boolean powerSave;

    public BatteryInfo(int percent, boolean charging, boolean powerSave) {
        this.percent = percent;
        this.charging = charging;
        this.powerSave = powerSave;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BatteryInfo)) {
            return false;
        }
        final BatteryInfo that = (BatteryInfo) other;
        if (this.percent != that.percent) {
            return false;
        }
        if (this.charging != that.charging) {
            return false;
        }
        return this.powerSave == that.powerSave;
    }

    @Override
    public final int hashCode() {
        // Computes ((percent * 31 + charging hash) * 31 + powerSave hash). For example, percent
        // 50, charging true (1231) and powerSave false (1237) give (1550 + 1231) * 31 + 1237 =
        // 87448.
        int hash = Integer.hashCode(this.percent) * 31;
        hash = (Boolean.hashCode(this.charging) + hash) * 31;
        return Boolean.hashCode(this.powerSave) + hash;
    }

    @Override
    public final java.lang.String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("BatteryInfo(percent=");
        string.append(this.percent);
        string.append(", charging=");
        string.append(this.charging);
        string.append(", powerSave=");
        string.append(this.powerSave);
        string.append(")");
        return string.toString();
    }
}
