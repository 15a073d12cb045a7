package picker

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ButtonStyle
import app.core.TextStyle
import app.core.ThemeColors
import app.core.TimeParts
import app.core.ViewFactory

/**
 * One column of the time picker: its label, an up button, the value, a down button. The value
 * view is tagged with the label so syncAll knows which part it shows, and is added to toUpdate.
 * Either button steps the parts, then refreshes every column.
 */
fun stepperColumn(activity: Activity, theme: ThemeColors, toUpdate: ArrayList<TextView>, parts: TimeParts, label: String, up: () -> Any?, down: () -> Any?): LinearLayout {
    val col = LinearLayout(activity)
    col.orientation = LinearLayout.VERTICAL
    col.gravity = Gravity.CENTER_HORIZONTAL
    val caption = ViewFactory.createLabel(activity, label, TextStyle.FOOTNOTE, theme.ink2)
    caption.gravity = Gravity.CENTER
    col.addView(caption)
    val value = ViewFactory.createLabel(activity, "", TextStyle.TITLE, theme.ink, 600)
    value.gravity = Gravity.CENTER
    value.tag = label
    toUpdate.add(value)
    val upButton = ViewFactory.createButton(activity, "\u25B2", ButtonStyle.PLAIN, { up(); syncAll(toUpdate, parts) })
    upButton.contentDescription = "$label Up"
    val downButton = ViewFactory.createButton(activity, "\u25BC", ButtonStyle.PLAIN, { down(); syncAll(toUpdate, parts) })
    downButton.contentDescription = "$label Down"
    col.addView(upButton, LinearLayout.LayoutParams(ViewFactory.getMinTouchSize(activity), ViewFactory.getMinTouchSize(activity)))
    col.addView(value)
    col.addView(downButton, LinearLayout.LayoutParams(ViewFactory.getMinTouchSize(activity), ViewFactory.getMinTouchSize(activity)))
    return col
}

/** Shows parts in every value view: the hour, the minute as two digits, or AM/PM. */
fun syncAll(toUpdate: ArrayList<TextView>, parts: TimeParts) {
    for (v in toUpdate) {
        v.text = when (v.tag) {
            "Hour" -> parts.hour.toString()
            "Minute" -> String.format("%02d", parts.minute)
            else -> if (parts.pm) "PM" else "AM"
        }
    }
}

fun clamp(v: Int, min: Int, max: Int): Int = v.coerceIn(min, max)
