/*
 * Lets the user edit a weekly pickup schedule made of named plans, each with up to four time
 * windows, and assign a plan or "Off All Day" to each of the seven weekdays. load() copies the
 * plans and day assignments from the store into local lists, the editing methods change only those
 * lists and set dirty, and draw() rebuilds the whole screen from them after each structural
 * change. save() validates the lists, records the revision seen at that moment, and posts a
 * SchedulePoster to the worker handler. render() then waits until the store reports that the
 * change has finished, and either reloads, finishes or shows the status.
 */
package cc.raltador.morsehub.viewer

import app.core.AppState
import app.core.HubActivity
import app.core.ButtonStyle
import app.core.DialogBuilder
import app.core.DispatchFunction
import app.core.Plan
import app.core.SchedulePoster
import app.core.ScheduleAction
import app.core.ScheduleItemAction
import app.core.PickupSchedule
import app.core.ScheduleWindowLambda
import app.core.SnapScrollView
import app.core.TextChangeListener
import app.core.TextStyle
import app.core.TimeInputView
import app.core.VerticalLayout
import app.core.ViewFactory
import app.core.ViewerHub
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Switches between two screens with the editing field: the day and plan lists when it is -1, and
 * one plan's editor otherwise.
 */
class ScheduleActivity : HubActivity() {
    /**
     * Snapshot rev taken at load time; save() passes it to SchedulePoster as the previous value.
     */
    private var base = 0L
    /**
     * Store revision taken at load and again when save starts. render() compares it with the
     * current revision to detect a newer schedule.
     */
    private var lastRevision = 0
    @JvmField val plans = ArrayList<Plan>()
    private val days = ArrayList<String?>()
    /**
     * Whenever this is 0 or more it must be a valid index into plans, because draw() and the
     * editing methods index plans with it.
     */
    @JvmField var editing = -1             // -1 = day list, otherwise index of the plan being edited
    /**
     * Set by every local edit and cleared by load() and the discard paths. Back shows the discard
     * dialog only while this is true.
     */
    @JvmField var dirty = false
    /**
     * Set by save() and cleared in render() once the store no longer reports a change in progress.
     */
    @JvmField var saving = false
    /**
     * Start and end inputs of the plan editor. Rebuilt by each draw() and read by focusedTime().
     */
    private val boxes = ArrayList<Pair<View, View>>()
    private lateinit var holder: VerticalLayout
    private lateinit var scroll: SnapScrollView
    private lateinit var bar: LinearLayout
    /**
     * Points only at the label created by the latest draw(), so messages set later land on the
     * visible screen.
     */
    @JvmField var errLine: TextView? = null
    private var nameField: EditText? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        holder = VerticalLayout(this).apply { setBackgroundColor(ViewFactory.getColorScheme(this@ScheduleActivity).canvas) }
        bar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = SnapScrollView(this).apply { setBackgroundColor(ViewFactory.getColorScheme(this@ScheduleActivity).canvas); addView(holder) }
        setContentView(ViewFactory.createPaddedColumn(this, 0).apply {
            addView(bar)
            // Height 0 with weight 1 lets the scroll view fill whatever space the title bar
            // leaves.
            addView(scroll, ViewFactory.createLinearParams(height = 0, weight = 1f))
        })
        // load() must run before draw(), which reads plans and days.
        load()
        draw()
    }

    private fun load() {
        val pickup = ViewerHub.getStore().pickup
        // Falls back to the default schedule when there is no pickup state or snapshot yet.
        val schedule = pickup?.snapshot?.schedule ?: PickupSchedule.DEFAULT_SCHEDULE
        plans.clear(); plans += schedule.plans
        days.clear(); days += schedule.days
        base = pickup?.snapshot?.rev ?: 0L
        lastRevision = pickup?.revision ?: 0
        dirty = false
        editing = -1
    }

    /**
     * Acts only on the first state after a save in which the change is no longer in progress.
     * Losing pairing or pickup state closes the screen.
     */
    override fun render(s: AppState) {
        if (!paired()) { finish(); return }
        val pickup = s.pickup ?: return finish()
        if (!saving || pickup.changing) return
        saving = false
        // The stored schedule moved on during the save, so the local edits are replaced by the
        // store copy and the status is shown.
        if (pickup.revision != lastRevision) {
            load()
            draw()
            errLine?.run { text = pickup.status; visibility = View.VISIBLE }
            return
        }
        when (val status = pickup.status) {
            "Changed on MorseHub phone" -> { dirty = false; finish() }
            else -> if (status.isNotEmpty()) errLine?.run { text = status; visibility = View.VISIBLE }
        }
    }

    /**
     * The call key is consumed so that it does nothing on this screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = if (keyCode == KeyEvent.KEYCODE_CALL) true else super.onKeyDown(keyCode, event)

    override fun onBackPressed() {
        val editing = this.editing
        // Leaving a plan editor only returns to the list and focuses that plan's row. Its edits
        // stay, and dirty is unchanged.
        if (editing >= 0) { this.editing = -1; draw("plan$editing"); return }
        if (!dirty) { super.onBackPressed(); return }
        val builder = DialogBuilder(this)
        builder.message = "Discard Changes?"
        builder.preferPositive = true
        builder.setPositiveButton("Discard") { _, _ -> dirty = false; finish() }
        builder.setNegativeButton("Keep Editing", null)
        builder.show()
    }

    /**
     * Clears and rebuilds both the title bar and the body. focus is a view tag. If it is null or
     * matches no view, focus goes to day0 on the list screen, to the name field for an unnamed
     * plan, and otherwise to the first start time.
     */
    fun draw(focus: String? = null) {
        holder.removeAllViews(); bar.removeAllViews()
        boxes.clear(); nameField = null
        val colors = ViewFactory.getColorScheme(this)
        val side = ViewFactory.horizontalPadding(this)
        val wrap = VerticalLayout(this)
        wrap.setPadding(ViewFactory.dpToPx(this, side), ViewFactory.dpToPx(this, 12), ViewFactory.dpToPx(this, side), ViewFactory.dpToPx(this, 24))
        if (editing >= 0) {
            val plan = plans[editing]
            bar.addView(ViewFactory.createTitleBar(this, plan.name.takeIf { it.isNotBlank() } ?: "New Schedule", ScheduleAction(this, 5)))
            wrap.addView(ViewFactory.vLabel(this, "Name", TextStyle.SUBHEAD, colors.ink2, 600))
            nameField = ViewFactory.vEdit(this, "", plan.name).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                // Plan names are capped at 24 characters.
                filters = arrayOf(InputFilter.LengthFilter(24))
                contentDescription = "Name"
                tag = "name"
                addTextChangedListener(TextChangeListener(this@ScheduleActivity, 2))
            }
            wrap.addView(nameField, ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 6)))
            plan.windows.forEachIndexed { i, w -> wrap.addView(timeRow(i, w), ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 12))) }
            wrap.addView(ViewFactory.vLabel(this, "Up to 4 times a day", TextStyle.FOOTNOTE, colors.ink3), ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 10)))
            // The Add Time button is omitted once a plan has four windows, the same limit
            // addTime() enforces.
            if (plan.windows.size < 4) wrap.addView(ViewFactory.vButton(this, "Add Time") { addTime() }.apply { tag = "add" }, ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 10)))
            addErr(wrap)
            wrap.addView(ViewFactory.vButton(this, "Save", ButtonStyle.PRIMARY) { save() }.apply { tag = "save" }, ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 14)))
        } else {
            bar.addView(ViewFactory.createTitleBar(this, "Edit Schedule", ScheduleAction(this, 1)))
            wrap.addView(section("Days"))
            val dayWrap = ViewFactory.vGroup(this)
            (0 until 7).forEach { d ->
                val id = days[d]
                // A day that is null, or whose id matches no plan, shows "Off All Day". A plan
                // with a blank name gives an empty text, and the status view is then hidden.
                val name = id?.let { pid -> plans.find { it.planId == pid }?.name } ?: "Off All Day"
                val row = ViewFactory.createListItemSimple(this, PickupSchedule.WEEKDAYS[d], chevron = true, onClick = ScheduleItemAction(this, d, 0))
                row.statusView.text = name
                row.statusView.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
                row.root.contentDescription = "${PickupSchedule.WEEKDAYS[d]}: $name"; row.root.tag = "day$d"
                dayWrap.addView(row.root)
            }
            wrap.addView(dayWrap)
            wrap.addView(section("Schedules"), ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 16)))
            val planWrap = ViewFactory.vGroup(this)
            plans.forEachIndexed { i, p ->
                val row = ViewFactory.createListItemSimple(this, p.name.ifBlank { "New Schedule" }, chevron = true, onClick = ScheduleItemAction(this, i, 1))
                ViewFactory.setSecondary(row, summary(p)); row.root.contentDescription = "${p.name}: ${summary(p)}"; row.root.tag = "plan$i"
                planWrap.addView(row.root)
            }
            // At most eight plans; the New Schedule row disappears at that count.
            if (plans.size < 8) planWrap.addView(ViewFactory.createListItemSimple(this, "New Schedule", onClick = ScheduleAction(this, 2)).root.apply {
                tag = "new"; contentDescription = "New Schedule"
            })
            wrap.addView(planWrap)
            addErr(wrap)
            wrap.addView(ViewFactory.vButton(this, "Save", ButtonStyle.PRIMARY) { save() }.apply { tag = "save" }, ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 14)))
            wrap.addView(ViewFactory.vButton(this, "Cancel", onClick = ScheduleAction(this, 4)), ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 8)))
        }
        holder.addView(wrap)
        (focus?.let { holder.findViewWithTag<View>(it) } ?: if (editing < 0) holder.findViewWithTag<View>("day0") else if (plans[editing].name.isBlank()) nameField else holder.findViewWithTag<View>("from0") ?: nameField)?.requestFocus()
    }

    /**
     * For example, two windows give their two formatWindow strings joined by ", ".
     */
    private fun summary(plan: Plan) = plan.windows.joinToString(", ") { PickupSchedule.formatWindow(it.first, it.second) }

    private fun section(text: String) = ViewFactory.sectionLabel(this, text).apply { setPadding(ViewFactory.dpToPx(this@ScheduleActivity, 14), 0, 0, ViewFactory.dpToPx(this@ScheduleActivity, 8)) }

    private fun addErr(layout: LinearLayout) {
        val label = ViewFactory.vLabel(this, "", TextStyle.SUBHEAD, ViewFactory.getColorScheme(this).danger, 600)
        label.setPadding(ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 10), 0)
        label.visibility = View.GONE
        // Assertive live region, so accessibility services announce an error as soon as its text
        // is set.
        label.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        errLine = label
        layout.addView(label)
    }

    private fun timeRow(i: Int, w: Pair<Int, Int>): View {
        val row = ViewFactory.vRow(this)
        ViewFactory.wide(this)
        row.addView(ViewFactory.vLabel(this, "Start", TextStyle.SUBHEAD, ViewFactory.getColorScheme(this).ink2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = ViewFactory.dpToPx(this@ScheduleActivity, 6) })
        val first = TimeInputView(this, false, w.first, ScheduleWindowLambda(this, i, 0))
        first.tag = "from$i"
        row.addView(first, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(ViewFactory.vLabel(this, "End", TextStyle.SUBHEAD, ViewFactory.getColorScheme(this).ink2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = ViewFactory.dpToPx(this@ScheduleActivity, 6); rightMargin = ViewFactory.dpToPx(this@ScheduleActivity, 6) })
        val last = TimeInputView(this, true, w.second, ScheduleWindowLambda(this, i, 1))
        last.tag = "to$i"
        row.addView(last, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // A pair is added for each window in order, so its position in boxes equals the window
        // index that focusedTime() returns.
        boxes += Pair(first, last)
        // Devices with a touchscreen get an inline remove button; others use the options menu
        if (resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH) {
            val opts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            opts.addView(row)
            // A window can only be removed while the plan keeps at least one other window.
            if (plans[editing].windows.size > 1) opts.addView(ViewFactory.vButton(this, "Remove Time", ButtonStyle.PLAIN, onClick = ScheduleItemAction(this, i, 2)), ViewFactory.createLinearParams(topMargin = ViewFactory.dpToPx(this, 6)))
            return opts
        }
        return row
    }

    fun addTime() {
        if (editing < 0 || plans[editing].windows.size >= 4) return
        // The new window comes from suggestWindow, which is given the existing windows. Focus then
        // moves to its start field, for example "from2" when two windows existed before.
        plans[editing] = Plan.copy(plans[editing], null, plans[editing].windows + PickupSchedule.suggestWindow(plans[editing].windows), 2)
        dirty = true; draw("from${plans[editing].windows.size - 1}")
    }

    fun removeTime(index: Int) {
        if (editing < 0) return
        val ws = plans[editing].windows.toMutableList()
        if (index !in ws.indices) return
        ws.removeAt(index)
        plans[editing] = Plan.copy(plans[editing], null, ws, 2)
        dirty = true
        // Focus stays at the same position or moves to the new last window. For example, removing
        // index 2 of three windows leaves two, so minOf(2, 1) focuses "from1". An index of -1 from
        // focusedTime() is rejected above.
        draw(if (ws.isEmpty()) "add" else "from${minOf(index, ws.size - 1)}")
    }

    /**
     * A null from or to keeps that side unchanged. No redraw happens here, so the input views keep
     * their state while the user types. Only the error line is hidden.
     */
    fun setTime(index: Int, from: Int?, to: Int?) {
        if (editing < 0) return
        val ws = plans[editing].windows.toMutableList()
        if (index !in ws.indices) return
        val w = ws[index]
        ws[index] = Pair(from ?: w.first, to ?: w.second)
        plans[editing] = Plan.copy(plans[editing], null, ws, 2)
        dirty = true
        errLine?.visibility = View.GONE
    }

    fun pickDay(index: Int) {
        // One entry for each plan in list order, followed by "Off All Day" at index plans.size.
        val names = ArrayList<CharSequence>().apply {
            addAll(plans.map { it.name.takeIf(String::isNotBlank) ?: "New Schedule" })
            add("Off All Day")
        }
        val day = days[index]
        // Preselects the day's current plan. A missing or unknown id preselects "Off All Day".
        val pos = if (day == null) plans.size else plans.indexOfFirst { it.planId == day }.takeIf { it >= 0 } ?: plans.size
        val builder = DialogBuilder(this)
        builder.title = PickupSchedule.WEEKDAYS[index]
        builder.items = names.toTypedArray()
        builder.listener = DialogInterface.OnClickListener { dialog, which ->
            val id = if (which >= plans.size) null else plans[which].planId
            // dirty is set only when the choice actually changes the day.
            if (days[index] != id) { days[index] = id; dirty = true }
            dialog.dismiss()
            draw("day$index")
        }
        builder.checkedItem = pos
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    fun newPlan() {
        val used = plans.mapTo(HashSet()) { it.planId }
        // Picks the first unused letter from a to z, then the first unused pair from "aa" to "zz",
        // and finally "x" followed by the plan count. For example, existing ids a and b give "c".
        val planId = ('a'..'z').map(Char::toString).firstOrNull { it !in used } ?: ('a'..'z').asSequence().mapNotNull { a -> ('a'..'z').map { b -> "$a$b" }.firstOrNull { it !in used } }.firstOrNull() ?: "x${plans.size}"
        plans += Plan(planId, "", listOf(PickupSchedule.suggestWindow(emptyList())))
        // A new plan opens straight into its editor with one suggested window.
        dirty = true; editing = plans.size - 1; draw()
    }

    fun save() {
        val state = ViewerHub.getStore().pickup
        // Refuses to save while a change is running or while a lock reason is set, and shows the
        // reason as a toast.
        if (state?.changing == true) return toast("Changing on MorseHub phone")
        state?.lockReason?.let { return toast(it) }
        PickupSchedule.validatePlans(plans)?.let { err ->
            if (editing != err.planIndex) { editing = err.planIndex; draw() }
            errLine?.run { text = err.message; visibility = View.VISIBLE }
            // The field tag is built from the error's field and window index, for example "to1"
            // for the end of the second window.
            when (err.field) { "name" -> nameField; "add" -> holder.findViewWithTag<View>("add"); else -> holder.findViewWithTag<View>("${err.field}${err.windowIndex}") }?.requestFocus()
            return toast(err.message)
        }
        // lastRevision is taken from the current state, so render() can tell whether the store
        // changed while the post was running.
        saving = true; lastRevision = state?.revision ?: 0
        // Copies of the lists are posted, so later local edits do not change the data handed to
        // SchedulePoster.
        val ps = plans.toList()
        val ds = days.toList()
        val previous = base
        val done = DispatchFunction(5, this)
        val snapshot = JSONObject().put("plans", PickupSchedule.plansToJson(ps)).put("days", PickupSchedule.daysToJson(ds)).put("on", false).toString()
        val hub = ViewerHub.getHub()
        // Without a hub the poster is skipped, and done is called directly with null.
        if (hub != null) ViewerHub.workerHandler.post(SchedulePoster(ps, ds, hub, previous, done)) else done(null)
    }

    /**
     * Returns copies of the current plans and days.
     */
    internal fun edited() = plans.toList() to days.toList()

    private fun focusedTime(): Int {
        val focused = window.decorView.findFocus()
        // Compares by identity with each stored start and end input. It returns -1 when no time
        // field has focus.
        for ((i, b) in boxes.withIndex()) if (b.first === focused || b.second === focused) return i
        return -1
    }

    override fun onCreateOptionsMenu(m: Menu): Boolean {
        m.clear()
        // The clear() call lets this also serve as onPrepareOptionsMenu. Remove Time appears only
        // while a time field of a plan with more than one window has focus.
        if (editing >= 0 && focusedTime() >= 0 && plans[editing].windows.size > 1) m.add(0, 2, 0, "Remove Time")
        m.add(0, 1, 1, "Save")
        return true
    }

    /**
     * Rebuilt each time the menu opens, so Remove Time follows the current focus.
     */
    override fun onPrepareOptionsMenu(m: Menu): Boolean = onCreateOptionsMenu(m)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        1 -> { save(); true }
        // Any other item id is consumed without action.
        2 -> { removeTime(focusedTime()); true }
        else -> true
    }

    companion object {
        // "Discard" of the Discard Changes? dialog (DialogClickListener kind 4).
        @JvmStatic
        fun discardChanges(activity: ScheduleActivity, dialog: DialogInterface, which: Int) {
            // Same effect as the Discard button that onBackPressed sets up.
            activity.dirty = false
            activity.finish()
        }
    }
}
