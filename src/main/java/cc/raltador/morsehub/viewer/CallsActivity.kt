/*
 * Shows the paired MorseHub phone's call log as a list and lets the user call back, open the
 * conversation, or ask the phone to place a call. onCreate builds the header, an empty-state
 * footer and the list, and render turns each AppState into grouped ListRow entries held in rows,
 * which the adapter reads. The options menu acts on pendingRow or, failing that, the selected row,
 * and onPrepareOptionsMenu hides the items that row can't use. placeCall chooses between calling
 * on this device, calling through the phone, or showing a toast. A call that waits on the
 * permission dialog is finished in onRequestPermissionsResult from pendingNumber.
 */
package cc.raltador.morsehub.viewer

import app.core.ActionRunnable
import app.core.AppState
import app.core.HubActivity
import app.core.CallKind
import app.core.CallLogAdapter
import app.core.CallPermissionAction
import app.core.CallUtils
import app.core.CallLogText
import app.core.CallSide
import app.core.CallRoute
import app.core.CallCheck
import app.core.ItemClickHandler
import app.core.ItemLongClickHandler
import app.core.ListRow
import app.core.MenuAnchorListener
import app.core.MessageFormatter
import app.core.MessageTask
import app.core.StateFlags
import app.core.TextStyle
import app.core.ThemeColors
import app.core.ViewFactory
import app.core.ViewerHub

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView

/**
 * The MorseHub phone's call log. Consecutive calls from the same caller with the
 * same type and description are grouped into one row.
 */
class CallsActivity : HubActivity() {
    /**
     * Set in onCreate; render returns early until it is set, so a render that arrives before the
     * views exist does nothing.
     */
    lateinit var list: ListView
    /**
     * Empty-state view, shown only while rows is empty; it sits in a list footer, so it scrolls
     * with the list.
     */
    lateinit var empty: LinearLayout
    /**
     * Grouped rows from the last render, looked up by the list's selected position when no
     * pendingRow is set.
     */
    @JvmField var rows: List<ListRow> = emptyList()
    /**
     * Phone state, read the first time placeCall or onPrepareOptionsMenu needs it and then reused
     * for the life of the activity.
     */
    private var phoneLine: StateFlags? = null

    /** The row the options menu acts on; the selected row is used when this is null. */
    var pendingRow: ListRow? = null

    /** The number waiting for the call permission result. */
    @JvmField var pendingNumber: String? = null

    val theme: ThemeColors by lazy { ViewFactory.getColorScheme(this) }
    /**
     * Avatar size in dp: 32 on devices ViewFactory treats as non-touch, otherwise 40.
     */
    val avatarDp: Int by lazy { if (ViewFactory.isNonTouchDevice(this)) 32 else 40 }
    val compact: Boolean by lazy { ViewFactory.isNonTouchDevice(this) }
    // For CallLogAdapter: the gap after the avatar in dp, and whether a row wraps its subtitle
    // and puts the date under it (not on compact key phones).
    @JvmField val avatarGapDp: Lazy<Int> = lazy { if (ViewFactory.isSmallScreen(this)) 10 else 12 }
    @JvmField val expandedRows: Lazy<Boolean> = lazy { !compact }
    private val callAdapter = CallLogAdapter(this)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // An unpaired viewer closes before any view is built, and list then stays uninitialised,
        // so render also does nothing.
        if (!paired()) {
            finish()
            return
        }
        val colors = ViewFactory.getColorScheme(this)
        val root = ViewFactory.createPaddedColumn(this, 0)
        val titles = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                ViewFactory.label(this@CallsActivity, "Calls", TextStyle.HEADLINE, 600).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
            )
            addView(
                ViewFactory.label(this@CallsActivity, "MorseHub phone calls", TextStyle.CAPTION, 400).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
            )
        }
        val headerRow = header("Calls", titleView = titles)
        // The back button is added only when ViewFactory treats the device as non-touch yet the
        // hardware reports a touchscreen; index 0 puts it before the titles.
        if (ViewFactory.isNonTouchDevice(this) && resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH) {
            val back = ViewFactory.createIconButton(this, R.drawable.ic_back, "Back", true, { finish() }, 4)
            val backParams = LinearLayout.LayoutParams(ViewFactory.iconButtonSize(this), ViewFactory.iconButtonSize(this))
            backParams.rightMargin = ViewFactory.dpToPx(this, 4)
            headerRow.addView(back, 0, backParams)
        }
        root.addView(headerRow)
        menuAnchor = headerRow

        empty = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ViewFactory.dpToPx(this@CallsActivity, 24), ViewFactory.dpToPx(this@CallsActivity, 40), ViewFactory.dpToPx(this@CallsActivity, 24), ViewFactory.dpToPx(this@CallsActivity, 16))
            visibility = View.GONE
            addView(
                ViewFactory.createIcon(
                    this@CallsActivity, R.drawable.ic_phone, 40, colors.ink3,
                ),
                LinearLayout.LayoutParams(ViewFactory.dpToPx(this@CallsActivity, 40), ViewFactory.dpToPx(this@CallsActivity, 40)),
            )
        }
        empty.addView(
            ViewFactory.text(this, "No calls yet", TextStyle.HEADLINE).apply {
                gravity = Gravity.CENTER
            },
            ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 14)),
        )
        empty.addView(
            ViewFactory.text(this, "Calls on the MorseHub phone show here", TextStyle.SUBHEAD, colors.ink2).apply {
                gravity = Gravity.CENTER
            },
            ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 4)),
        )

        // The empty state is a footer with isSelectable false, so key focus never lands on it.
        list = listView().apply {
            addFooterView(
                FrameLayout(this@CallsActivity).apply { addView(empty, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)) },
                null,
                false,
            )
            adapter = callAdapter
            onItemClickListener = ItemClickHandler(this@CallsActivity, 0)
            onItemLongClickListener = ItemLongClickHandler(this@CallsActivity)
            onItemSelectedListener = MenuAnchorListener(this@CallsActivity, headerRow)
            isFocusedByDefault = true
        }
        root.addView(list, ViewFactory.params(height = 0, weight = 1f))
        setContentView(root)
        list.requestFocus()
        if (ViewFactory.isNonTouchDevice(this)) list.post(ActionRunnable(2, this))
    }

    /** A row's call availability, or null when the row has no number. */
    private fun eligibilityOf(row: ListRow): CallCheck? {
        val store = ViewerHub.getStore()
        // Only the address and three store flags feed the check; the connection counts as up only
        // when it equals "open".
        return if (row.entry.addr == null) null else MessageFormatter.checkCall(row.entry.addr, store.callsEnabled, store.phoneOnline, store.connection == "open")
    }

    /**
     * Calls [row]'s number from this device or through the MorseHub phone, or
     * shows a toast when the number can't be called.
     */
    private fun placeCall(row: ListRow) {
        if (phoneLine == null) phoneLine = CallUtils.readPhoneState(this)
        val side = CallUtils.pickCallMode(phoneLine!!, ViewerHub.getStore().callsEnabled)
        val banner = eligibilityOf(row)
        // No address gives NOT_CALLABLE with "No Caller ID". A null target gives NONE with no
        // message, so the toast falls back to "Can't call this number". An enabled target with a
        // label gives NONE and toasts that label. Otherwise the route is HOST when the target's
        // value is CallSide.HOST, else HERE.
        val (route, errMsg) = if (row.entry.addr == null) {
            CallRoute.NOT_CALLABLE to "No Caller ID"
        } else {
            val target = CallUtils.resolveCallTarget(side, row.entry.addr, banner)
            when {
                target == null -> CallRoute.NONE to null
                target.label != null && target.enabled -> CallRoute.NONE to target.label
                target.value == CallSide.HOST -> CallRoute.HOST to null
                else -> CallRoute.HERE to null
            }
        }
        when (route) {
            CallRoute.HOST -> {
                val addr = row.entry.addr!!
                // needsHostCallTip decides whether the tip toast follows a successful request.
                placeHostCall(addr, CallUtils.needsHostCallTip(this))
            }

            CallRoute.HERE -> {
                val addr = row.entry.addr!!
                val emergency = MessageFormatter.emergencyNumberOf(addr) != null
                val perm = checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
                // A failed preference read counts as never asked, so the user gets the prompt
                // rather than a plain dial.
                val asked = try {
                    getSharedPreferences("viewer", MODE_PRIVATE).getBoolean("call_asked", false)
                } catch (ignored: Exception) {
                    false
                }
                // Order matters: an emergency number wins even when permission is granted, and
                // without permission the user is prompted once and is only dialled after that. For
                // example, permission denied with call_asked true gives DIAL.
                val kind = when {
                    emergency -> CallKind.EMERGENCY
                    perm -> CallKind.CALL
                    !asked -> CallKind.ASK
                    else -> CallKind.DIAL
                }
                if (kind == CallKind.ASK) {
                    // No call starts here; the two actions carry the same number, with 0 and 1 as
                    // their argument.
                    CallUtils.showCallPrompt(this,
                        CallPermissionAction(this, addr, 0),
                        CallPermissionAction(this, addr, 1))
                } else {
                    startCall(addr, kind)
                }
            }

            CallRoute.NOT_CALLABLE, CallRoute.NONE -> toast(errMsg ?: "Can't call this number")
        }
    }

    /** Asks the MorseHub phone to call [addr]; the result is reported back as a toast. */
    private fun placeHostCall(addr: String, showTip: Boolean) {
        // An error always shows a toast. The tip shows only on success when showTip is set, and is
        // then recorded with markHostCallTold.
        val onResult: (String?) -> Unit = { err ->
            if (err != null) {
                toast(err)
            } else if (showTip) {
                toast("Open the MorseHub phone app to place the call (allow this device when asked)")
                CallUtils.markHostCallTold(this)
            }
        }
        val session = ViewerHub.getHub()
        if (session != null) {
            // MessageTask is posted to ViewerHub's worker handler, so the request does not run
            // inside this call.
            ViewerHub.workerHandler.post(MessageTask(session, addr, onResult))
        } else {
            onResult(null)
        }
    }

    /** Places [num]'s call as [kind], showing any error. */
    private fun startCall(num: String, kind: CallKind) {
        // CallUtils.placeCall returns an error message or null; only a message produces a toast.
        CallUtils.placeCall(this, num, kind)?.let { toast(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids are the companion constants, which onPrepareOptionsMenu and
        // onOptionsItemSelected look up; the order values 0 to 2 keep the items in this sequence.
        menu.add(0, MENU_CALL, 0, "Call Back")
        menu.add(0, MENU_OPEN_CHAT, 1, "Open Conversation")
        menu.add(0, MENU_CALL_FROM_PHONE, 2, "Call from MorseHub Phone")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // pendingRow is cleared before acting, so a row set for one menu is not reused by a later
        // one; with no row at all, the selection is still reported as handled.
        val row = pendingRow ?: rows.getOrNull(list.selectedItemPosition)
        pendingRow = null
        row ?: return true
        when (item.itemId) {
            MENU_CALL -> placeCall(row)
            // The thread is keyed by the normalised address, and the addr extra falls back to that
            // key when the raw address is null.
            MENU_OPEN_CHAT ->
                row.entry.normalizedAddr()?.let {
                    startActivity(
                        Intent(this, ThreadActivity::class.java)
                            .putExtra("key", it)
                            .putExtra("addr", row.entry.addr ?: it),
                    )
                }
            // Passes showTip as true, so a successful request through this item always shows the
            // tip.
            MENU_CALL_FROM_PHONE -> row.entry.addr?.let { addr ->
                placeHostCall(addr, true)
            }
        }
        return true
    }

    private companion object {
        const val MENU_CALL = 1

        const val MENU_OPEN_CHAT = 2

        const val MENU_CALL_FROM_PHONE = 3
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val row = pendingRow ?: rows.getOrNull(list.selectedItemPosition)
        val addr = row?.entry?.addr
        // Call Back needs a raw address and Open Conversation needs a normalised one, matching
        // what onOptionsItemSelected uses.
        menu.findItem(MENU_CALL)?.isVisible = row != null && addr != null
        menu.findItem(MENU_OPEN_CHAT)?.isVisible = (row?.entry?.normalizedAddr() != null)
        val callFromPhone = menu.findItem(MENU_CALL_FROM_PHONE)
        if (callFromPhone != null) {
            var visible = false
            // Shown only when the address looks like a phone number, this device is the chosen
            // side, and the check exists without needing the host; for example, a side of HOST
            // hides the item.
            if (row != null && addr != null && Model.looksLikeNumber(addr)) {
                if (phoneLine == null) phoneLine = CallUtils.readPhoneState(this)
                val side = CallUtils.pickCallMode(phoneLine!!, ViewerHub.getStore().callsEnabled)
                val banner = eligibilityOf(row)
                if (side == CallSide.HERE && banner != null && !banner.needsHost) visible = true
            }
            callFromPhone.isVisible = visible
        }
        return true
    }

    /** Places the held call once the permission dialog answers: directly when
     * granted, otherwise as a dial. */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 31 is handled here; any other result is ignored.
        if (requestCode != 31) return
        val addr = pendingNumber ?: return
        // Cleared before calling, so a repeated result can't place the call twice; an empty
        // grantResults counts as denied and falls back to dialling.
        pendingNumber = null
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        startCall(addr, if (granted) CallKind.CALL else CallKind.DIAL)
    }

    override fun onPause() {
        // A pending row is dropped on pause, so later menus fall back to the selected row.
        pendingRow = null
        super.onPause()
    }

    override fun render(s: AppState) {
        // The error and pairing check comes before the list check, so even a render during setup
        // finishes the screen.
        if (!paired() || s.lastError != null) {
            finish()
            return
        }
        if (!::list.isInitialized) return
        val m = mutableListOf<ListRow>()
        var i = 0
        // The cap is 200 rows, not 200 entries, so a grouped list can cover more than 200 log
        // entries.
        while (i < s.callLog.size && m.size < 200) {
            val c = s.callLog[i]
            var j = 1
            // Entries without a normalised address never group, so j stays 1. Otherwise, following
            // entries join while the address, type and describeCall text all match; for example,
            // three matching calls in a row give j = 3.
            if (c.normalizedAddr() != null) {
                while (i + j < s.callLog.size &&
                    s.callLog[i + j].normalizedAddr() == c.normalizedAddr() &&
                    s.callLog[i + j].type == c.type &&
                    CallLogText.describeCall(s.callLog[i + j]) == CallLogText.describeCall(c)
                ) {
                    j++
                }
            }
            val number = c.normalizedAddr()
            // The name comes from the contact for the decoded number, then the entry name, then
            // the formatted raw number, then "No Caller ID".
            val name = number?.let { s.contacts[it] } ?: c.name
                ?: c.addr?.let { Model.formatAddr(it) } ?: "No Caller ID"
            val duration = c.duration
            // Duration is shown only for single-call rows with a positive duration; for example,
            // 125 seconds becomes 120 before formatting, while 45 stays 45.
            val durationText = if (j <= 1 && duration > 0) {
                // Past a minute, the duration is shown in whole minutes.
                val aligned = if (duration >= 60) duration - (duration % 60) else duration
                CallLogText.formatDuration(aligned)
            } else ""
            // For example, a group of 3 gives the describeCall text followed by " (3)" and no
            // duration.
            val subtitle = CallLogText.describeCall(c) +
                (if (durationText.isNotEmpty()) ", $durationText" else "") +
                (if (j > 1) " ($j)" else "")
            val hostable = c.addr != null && Model.looksLikeNumber(c.addr)
            m.add(ListRow(c, j, name, subtitle, hostable))
            // Skipping j entries moves past the whole group, so the next row starts at the first
            // entry that didn't match.
            i += j
        }
        rows = m
        callAdapter.notifyDataSetChanged()
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // On key navigation with nothing selected, the first row is selected; in touch mode the
        // selection is left empty.
        if (rows.isNotEmpty() && list.selectedItemPosition < 0 && !list.isInTouchMode)
            list.setSelection(0)
    }
}
