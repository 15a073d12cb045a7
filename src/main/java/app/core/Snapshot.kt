package app.core

import model.HandInfo
import model.SetupInfo
import model.VerifyInfo

/**
 * The host phone's Pick Up Calls state from its newest valid "pku" record
 * (PickupSchedule.parseState): revision, time zone, the setup of the phone that picks up, a
 * running number check and test call, the hand switch, the weekly schedule, whether pickup is
 * wanted now and by what ("hand", "sched", "none"), the next switch time, the forwarding state and
 * the reason it is held.
 */
class Snapshot(
    @JvmField val rev: Long,
    @JvmField val timeZone: String,
    @JvmField val setup: SetupInfo?,
    @JvmField val verify: VerifyInfo?,
    @JvmField val test: StatusInfo?,
    @JvmField val hand: HandInfo?,
    @JvmField val schedule: Schedule,
    @JvmField val want: Boolean,
    @JvmField val by: String,
    @JvmField val next: Long?,
    @JvmField val forward: String,
    @JvmField val hold: String?,
)
