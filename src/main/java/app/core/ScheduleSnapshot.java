package app.core;

/**
 * What the Pick Up Calls screens show (AppState.pickup), built by PickupSchedule.buildStatus from
 * the newest "pku" state and the session's connection and request state.
 */
public final class ScheduleSnapshot {
    // The parsed record; null when the MorseHub phone has sent none.
    public final Snapshot snapshot;
    // The setup is this device's own.
    public final boolean thisPhone;
    // Summary under the "Pick Up Calls" switch.
    public final String pickupSummary;
    public final boolean pickupOn;
    public final boolean scheduleOn;
    // Why nothing can be changed now (offline, no key), or null.
    public final String lockReason;
    // Why pickup can't be turned on (not set up, carrier untested), or null.
    public final String enableLockReason;
    // A request is on its way to the MorseHub phone.
    public final boolean changing;
    // The line under the settings; never null, "" for none.
    public final String status;
    public final String callsGoText;
    public final boolean betaAvailable;
    public final String helpText;
    // Grows when the schedule was changed elsewhere, so an open editor reloads it.
    public final int revision;
    // The pickup phone's name, or "another phone".
    public final String name;
    // The number check ran out, so a new code can be asked for.
    public final boolean codeExpired;
    // The notice that calls are now picked up here (Cancel and OK under it), or null.
    public final String forwardText;

    public ScheduleSnapshot(Snapshot snapshot, boolean thisPhone, String pickupSummary, boolean pickupOn,
                            boolean scheduleOn, String lockReason, String enableLockReason, boolean changing,
                            String status, String callsGoText, boolean betaAvailable, String helpText,
                            int revision, String name, boolean codeExpired, String forwardText) {
        this.snapshot = snapshot;
        this.thisPhone = thisPhone;
        this.pickupSummary = pickupSummary;
        this.pickupOn = pickupOn;
        this.scheduleOn = scheduleOn;
        this.lockReason = lockReason;
        this.enableLockReason = enableLockReason;
        this.changing = changing;
        this.status = status;
        this.callsGoText = callsGoText;
        this.betaAvailable = betaAvailable;
        this.helpText = helpText;
        this.revision = revision;
        this.name = name;
        this.codeExpired = codeExpired;
        this.forwardText = forwardText;
    }
}
