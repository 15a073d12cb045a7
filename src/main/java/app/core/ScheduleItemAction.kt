/*
 * Runs one schedule-screen action on invoke, picked by kind: 0 picks day arg, 1 sets editing to
 * arg and redraws, any other value removes time arg.
 */
package app.core

import cc.raltador.morsehub.viewer.ScheduleActivity
import kotlin.jvm.internal.Lambda

class ScheduleItemAction(val activity: ScheduleActivity, val arg: Int, val kind: Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.pickDay(arg)
            1 -> {
                activity.editing = arg
                activity.draw()
            }
            else -> activity.removeTime(arg)
        }
    }
}
