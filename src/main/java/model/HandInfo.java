package model;

/** Pick Up Calls switched by hand; until is when the schedule takes over again (epoch ms), or null. */
public final class HandInfo {
    public final Long until;

    public HandInfo(Long until) {
        this.until = until;
    }
}
