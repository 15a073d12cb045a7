/*
 * Base for the app's hub screens: while resumed it re-renders from the shared app state whenever
 * that state changes, and it stops listening on pause. It builds the shared header row and list
 * view, and turns connection state into a status label and tone. It draws its own popup menu from
 * the options menu, tracked in menuShown, and lets the hardware Menu key open and close it. Call
 * and end-call keys become call actions: the key-down decides whether the key is taken, and the
 * key-up acts on it. armOk and dispatchKeyEvent share okGuard to block OK presses for a second on
 * an end or decline target.
 */
package app.core

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import cc.raltador.morsehub.viewer.R
import cc.raltador.morsehub.viewer.ViewerService
import kotlin.jvm.internal.Ref

abstract class HubActivity : BaseActivity() {
    /**
     * Undoes the VoiceManager pause registration made in onResume; it is null while paused.
     */
    private var voiceStop: (() -> Unit)? = null
    var menuAnchor: android.view.View? = null
    /**
     * The popup shown right now, or null; openMenu sets it, and closeMenu or the dismiss callback
     * clear it.
     */
    var menuShown: PopupHolder? = null
        private set

    private val stateListener: () -> Unit = {
        runOnUiThread {
            // The runnable can run after the activity has begun to finish, so it renders only
            // while the activity is alive.
            if (!isFinishing && !isDestroyed) render(ViewerHub.getStore())
        }
    }

    /**
     * Called with the current store on every resume and on every hub state change while resumed.
     */
    abstract fun render(state: AppState)

    fun toast(s: String) {
        NoteBanner.post(this, s)
    }

    fun paired(): Boolean = SecureRecordStore.Companion.get(this).isPaired()

    /**
     * Holds the armed OK target tag and the elapsed-realtime moment until which OK on that target
     * is ignored.
     */
    private val okGuard = CachedValue()
    /**
     * Call or end-call key codes whose key-down this activity consumed, so that only their
     * matching key-up acts.
     */
    private val takenCallKeys = HashSet<Int>()

    /**
     * Only "end" and "decline" arm the guard, for one second; any other target clears it. For
     * example, arming at 5000 ms blocks OK on that target until 6000 ms.
     */
    fun armOk(target: String?) {
        val t = android.os.SystemClock.elapsedRealtime()
        if (target == "end" || target == "decline") {
            okGuard.text = target
            okGuard.timestamp = t + 1000L
        } else {
            okGuard.text = null
        }
    }

    // Swallows OK/Enter presses on the armed target for a short time after it was armed
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val keyCode = e.keyCode
        val target = okTarget()
        val now = SystemClock.elapsedRealtime()
        // All three checks must hold: the focused view's tag equals the armed text, the key is
        // centre, Enter or numpad Enter, and the window has not expired.
        if (target != null && target == okGuard.text &&
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
            now < okGuard.timestamp
        ) {
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * The target is the String tag of the view that has focus; a missing or non-String tag gives
     * null.
     */
    open fun okTarget(): String? =
        window?.decorView?.findFocus()?.getTag() as? String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewerHub.initialize(this)
    }

    override fun onResume() {
        super.onResume()
        VoiceManager.init(this)
        // This same lambda instance is what voiceStop removes later, so a voice pause closes any
        // open menu only while this screen is resumed.
        val cancel: () -> Unit = { closeMenu() }

        val pauseListeners = VoiceManager.pauseListeners
        pauseListeners.add(cancel)
        voiceStop = { pauseListeners.remove(cancel) }

        // The listener is added before the render below, so a change that arrives during resume
        // still triggers a later render.
        ViewerHub.listeners.add(stateListener)
        ViewerHub.initialize(this)

        // Both hub calls run on the worker handler, not on the UI thread.
        ViewerHub.getHub()?.let { hub -> ViewerHub.workerHandler.post { hub.comeOnline() } }

        ViewerService.startIfEnabled(this)

        ViewerHub.getHub()?.let { hub -> ViewerHub.workerHandler.post { hub.checkUpdates() } }
        render(ViewerHub.getStore())
    }

    override fun onPause() {
        closeMenu()
        ViewerHub.listeners.remove(stateListener)
        // Runs the removal set up in onResume, then drops it so it cannot run twice.
        voiceStop?.invoke()
        voiceStop = null
        super.onPause()
    }

    fun header(title: String, right: List<android.view.View> = emptyList(), titleView: android.view.View? = null): android.widget.LinearLayout {
        // Non-touch devices get 16 px of spacing, touch devices 4.
        val spacing = if (ViewFactory.isNonTouchDevice(this)) 16 else 4
        val row = ViewFactory.createToolbar(this, spacing, 8)
        
        // Back chip
        if (!ViewFactory.isNonTouchDevice(this)) {
            // The back button appears only on touch devices.
            val backChip = ViewFactory.createIconButton(this, R.drawable.ic_back, "Back", true, { finish() }, spacing = 4)
            val params = android.widget.LinearLayout.LayoutParams(ViewFactory.getMinTouchSize(this), ViewFactory.getMinTouchSize(this))
            params.rightMargin = ViewFactory.dpToPx(this, 4)
            row.addView(backChip, params)
        }

        // Title
        val head = titleView ?: ViewFactory.createTextView(this, title, TextStyle.HEADLINE, 600).apply {
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        // Width 0 with weight 1 makes the title fill the space left over, which pushes the
        // right-hand chips to the end of the row.
        row.addView(head, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Right chips
        for (r in right) {
            // Each right-hand view gets a square of the minimum touch size.
            val params = android.widget.LinearLayout.LayoutParams(ViewFactory.getMinTouchSize(this), ViewFactory.getMinTouchSize(this))
            params.leftMargin = ViewFactory.dpToPx(this, 4)
            row.addView(r, params)
        }

        return row
    }

    fun listView(view: android.widget.ListView = android.widget.ListView(this)): android.widget.ListView {
        val listView = view
        listView.selector = ViewFactory.createChipBackground(this, 0)
        listView.isFocusable = true
        // With itemsCanFocus off, d-pad focus goes to whole rows and draws the chip selector, not
        // to views inside a row.
        listView.itemsCanFocus = false
        listView.isDrawSelectorOnTop = false
        listView.divider = null
        listView.dividerHeight = 0
        listView.cacheColorHint = Color.TRANSPARENT
        listView.setBackgroundColor(ViewFactory.getColorScheme(this).canvas)
        listView.isVerticalScrollBarEnabled = true
        listView.setPadding(0, ViewFactory.dpToPx(this, 4), 0, ViewFactory.dpToPx(this, 16))
        // Turning off clipToPadding lets rows scroll into the top and bottom padding.
        listView.clipToPadding = false
        return listView
    }

    /**
     * True only with no error, an "open" connection and the phone online.
     */
    fun statusOk(s: AppState): Boolean = s.lastError == null && s.connection == "open" && s.phoneOnline

    fun statusLabel(s: AppState) = statusText(s)

    fun statusText(s: AppState): String {
        // The checks run in priority order and the first match wins: an error always reads
        // "Paused", even when the connection is down.
        if (s.lastError != null) return "Paused"
        if (s.networkLost && s.connection != "open") return "No Network"
        if (s.connection == "connecting") return "Connecting"
        if (s.connection != "open") return "Offline · Retrying"
        // With the connection open and the phone offline, a lastSeen above 0 adds a day label;
        // otherwise the text stops at "Offline".
        if (!s.phoneOnline) return "MorseHub Phone Offline" + if (s.lastSeen > 0L) ", last seen ${ViewFactory.formatDayLabel(s.lastSeen, System.currentTimeMillis())}" else ""
        return if (!s.live) "Syncing" else "Connected"
    }

    fun statusTone(s: AppState): String {
        if (s.lastError != null) return "plain"
        if (s.networkLost && s.connection != "open") return "bad"
        if (s.connection == "open" && s.phoneOnline) return "ok"
        // For example, a "connecting" connection with live false gives "plain". An open connection
        // with the phone offline fails this test and gives "bad".
        if ((s.connection != "open" || s.phoneOnline) && !s.live) return "plain"
        return "bad"
    }

    fun popupMenu(anchor: android.view.View) {
        // A set menuAnchor always wins over the view that was passed in.
        openMenu(menuAnchor ?: anchor)
    }

    fun closeMenu() {
        menuShown?.popupWindow?.dismiss()
        menuShown = null
    }

    /**
     * Any open popup is dismissed first, so at most one is ever shown.
     */
    fun openMenu(anchor: android.view.View? = menuAnchor) {
        closeMenu()
        val v = anchor ?: return
        
        // The PopupMenu is never shown; it only supplies a Menu that the activity's own
        // options-menu callbacks fill.
        val popup = PopupMenu(this, v)
        val menu = popup.menu
        onCreateOptionsMenu(menu)
        onPrepareOptionsMenu(menu)
        
        val config = resources.configuration
        // On d-pad or no-touch devices, focus is forced out of touch mode on the focused view,
        // else the first list, else the root view.
        if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH || config.navigation == Configuration.NAVIGATION_DPAD) {
            (window.decorView.findFocus() ?: findListView(window.decorView) ?: window.decorView).requestFocusFromTouch()
        }

        // Disabled or null items give false. An enabled item closes the menu before its handler
        // runs, and the options menu is invalidated only when the handler reports it handled the
        // item.
        val pick = { menuItem: MenuItem? ->
            menuItem?.let {
                if (it.isEnabled) {
                    closeMenu()
                    val handled = onOptionsItemSelected(it)
                    if (handled) invalidateOptionsMenu()
                    handled
                } else false
            } ?: false
        }

        val visibleItems = mutableListOf<MenuItem>()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.isVisible) visibleItems.add(item)
        }
        // With nothing visible, no popup appears and menuShown stays null from the closeMenu call
        // above.
        if (visibleItems.isEmpty()) return

        // The holder exists before the PopupWindow is created, so the row listeners built in the
        // loop can reach the window set into it later.
        val popupRef = Ref.ObjectRef<PopupWindow>()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            minimumWidth = ViewFactory.dpToPx(this@HubActivity, 176)
            setPadding(ViewFactory.dpToPx(this@HubActivity, 4), ViewFactory.dpToPx(this@HubActivity, 4), ViewFactory.dpToPx(this@HubActivity, 4), ViewFactory.dpToPx(this@HubActivity, 4))
        }
        
        val rows = mutableListOf<android.view.View>()
        var dividerAdded = false
        for (item in visibleItems) {
            val isDestructive = item.groupId == 99
            // One divider goes before the first group-99 item, and only if rows came before it.
            // For example, items A, B(99), C(99) give A, divider, B, C.
            if (isDestructive && !dividerAdded && rows.isNotEmpty()) {
                dividerAdded = true
                val divider = android.view.View(this).apply { setBackgroundColor(ViewFactory.getColorScheme(this@HubActivity).line) }
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { setMargins(ViewFactory.dpToPx(this@HubActivity, 14), ViewFactory.dpToPx(this@HubActivity, 4), ViewFactory.dpToPx(this@HubActivity, 14), ViewFactory.dpToPx(this@HubActivity, 4)) }
                container.addView(divider, lp)
            }
            
            val row = TextView(this).apply {
                text = item.title
                ViewFactory.applyTextRoleDefault(this, TextStyle.BODY)
                val textColors = if (isDestructive) {
                    ColorStateList.valueOf(ViewFactory.getColorScheme(this@HubActivity).bad)
                } else {
                    val mode = Appearance.readChoice(this@HubActivity)
                    val current = if (Appearance.isDarkMode(Build.VERSION.SDK_INT, mode, Appearance.isSystemDark(this@HubActivity))) {
                        // The dark and light schemes are built the first time they are needed and
                        // kept in ViewFactory.
                        ViewFactory.darkScheme ?: ThemeColors(this@HubActivity, true).also { ViewFactory.darkScheme = it }
                    } else {
                        ViewFactory.lightScheme ?: ThemeColors(this@HubActivity, false).also { ViewFactory.lightScheme = it }
                    }
                    // Pressed, focused and selected rows use onPrimary, and all other rows use
                    // ink.
                    ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_pressed),
                            intArrayOf(android.R.attr.state_focused),
                            intArrayOf(android.R.attr.state_selected),
                            intArrayOf()
                        ),
                        intArrayOf(current.onPrimary, current.onPrimary, current.onPrimary, current.ink)
                    )
                }
                setTextColor(textColors)
                gravity = android.view.Gravity.CENTER_VERTICAL
                // A font scale of 1.5 or more allows two lines per row.
                maxLines = if (resources.configuration.fontScale >= 1.5f) 2 else 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                minHeight = ViewFactory.dpToPx(this@HubActivity, 48)
                setMinimumHeight(ViewFactory.dpToPx(this@HubActivity, 48))
                setPadding(ViewFactory.dpToPx(this@HubActivity, 14), 0, ViewFactory.dpToPx(this@HubActivity, 14), 0)
                background = if (isDestructive) {
                    val focusFill = ViewFactory.getColorScheme(this@HubActivity).badWash
                    val focusBorder = ViewFactory.getColorScheme(this@HubActivity).bad
                    val normal = BorderedBoxDrawable(focusFill, focusBorder, ViewFactory.scaleDp(this@HubActivity, 2f), 0, 0, ViewFactory.scaleDp(this@HubActivity, 3f), 0, 0)
                    ViewFactory.createStateDrawable(null, normal, normal)
                } else {
                    val focusFill = ViewFactory.getColorScheme(this@HubActivity).primary
                    val focusBorder = ViewFactory.getColorScheme(this@HubActivity).onPrimary
                    val normal = BorderedBoxDrawable(focusFill, focusBorder, ViewFactory.scaleDp(this@HubActivity, 2f), 0, 0, ViewFactory.scaleDp(this@HubActivity, 3f), 0, 0)
                    ViewFactory.createStateDrawable(null, normal, normal)
                }
                isFocusable = true
                isClickable = true
                isEnabled = item.isEnabled
                // Disabled rows stay focusable but are dimmed to 45% opacity.
                alpha = if (item.isEnabled) 1f else 0.45f
                setOnClickListener(PopupPickListener(popupRef, pick, item))
                setOnKeyListener(KeyDispatcher(1, popupRef))
            }
            rows.add(row)
            container.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val displayMetrics = resources.displayMetrics
        // For example, a 1080 px screen at 2x density leaves 1080 − 16 × 2 = 1048 px.
        val maxWidth = displayMetrics.widthPixels - ViewFactory.dpToPx(this, 8) * 2
        val widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(maxWidth, android.view.View.MeasureSpec.AT_MOST)
        val heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        container.measure(widthSpec, heightSpec)
        
        val wWidth = kotlin.math.min(maxWidth, container.measuredWidth)
        val rect = android.graphics.Rect()
        v.getWindowVisibleDisplayFrame(rect)
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        // An empty visible frame falls back to the full display height, and the upward space is
        // then measured from 0.
        val bottom = if (rect.bottom > rect.top) rect.bottom else displayMetrics.heightPixels
        val below = bottom - (loc[1] + v.height) - ViewFactory.dpToPx(this, 8)
        val top = rect.top
        val above = loc[1] - (if (rect.bottom <= rect.top) 0 else top) - ViewFactory.dpToPx(this, 8)
        // The popup opens upward only when it does not fit below and there is more room above than
        // below.
        val drop = if (container.measuredHeight > below && above > below) -1 else 1
        val avail = if (drop < 0) above else below
        // The content scrolls when it is taller than the chosen space and that space is more than
        // 48 dp; the window then takes exactly that height.
        val scrollable = container.measuredHeight > avail && avail > ViewFactory.dpToPx(this, 48)
        
        val finalView = if (scrollable) android.widget.ScrollView(this).apply {
            isFocusable = false
            addView(container)
        } else container
        
        val popupWindow = PopupWindow(finalView, wWidth, if (scrollable) avail else ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupRef.element = popupWindow
        popupWindow.setBackgroundDrawable(
            ViewFactory.createRoundedDrawableWithDefaults(
                ViewFactory.getColorScheme(this).card,
                ViewFactory.scaleDp(this, 12f),
                ViewFactory.dpToPx(this, 1),
                ViewFactory.getColorScheme(this).line
            )
        )
        popupWindow.elevation = ViewFactory.scaleDp(this, 2f)
        popupWindow.isOutsideTouchable = true
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        
        val contentH = if (scrollable) avail else container.measuredHeight
        // Upward placement moves the window from below the anchor to above it. For example,
        // content 300 px tall on a 60 px anchor gives −360.
        val yOff = if (drop < 0) -(contentH + v.height) else 0
        // The popup's end edge lines up with the anchor.
        popupWindow.showAsDropDown(v, -ViewFactory.dpToPx(this, 8), yOff, android.view.Gravity.END)
        
        // The first enabled row takes focus; on d-pad or no-touch devices this also leaves touch
        // mode.
        rows.firstOrNull { it.isEnabled }?.let { 
            if (resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH && resources.configuration.navigation != Configuration.NAVIGATION_DPAD) {
                it.requestFocus()
            } else {
                it.requestFocusFromTouch()
            }
        }
        
        val holder = PopupHolder(popupWindow, rows, visibleItems)
        menuShown = holder
        
        // The activity window keeps its own focus while the popup is open, so a focused list here
        // has its selector hidden to avoid a second highlight.
        val selectedView = window.decorView.findFocus() as? AbsListView
        val originalSelector = selectedView?.selector
        selectedView?.let {
            it.selector = android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)
            it.invalidate()
        }
        
        // The dismiss callback runs however the popup closes: a pick, an outside touch, a key or
        // closeMenu.
        popupWindow.setOnDismissListener {
            restoreSelector(selectedView, originalSelector, this, holder)
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Menu key-downs are consumed; the menu is toggled on key-up instead.
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && menuAnchor != null) return true
        if (keyCode == android.view.KeyEvent.KEYCODE_CALL || keyCode == android.view.KeyEvent.KEYCODE_ENDCALL) {
            // If the audio service is missing or throws, the mode counts as normal.
            val mode = try { (getSystemService(AudioManager::class.java))?.mode ?: AudioManager.MODE_NORMAL } catch (e: Exception) { AudioManager.MODE_NORMAL }
            val callState = PhoneCallUtil.callState
            // While a local call rings or is active, call keys go to the system and are not
            // mapped.
            if (mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || callState == "ringing" || callState == "offhook") {
                return super.onKeyDown(keyCode, event)
            }
        }
        
        val svc = ViewerHub.getStore()
        // A call key is taken when the call offers a matching action. A call press on a ringing
        // call with no pickupRing is also taken.
        if (callAction(keyCode, svc) != null || (keyCode == android.view.KeyEvent.KEYCODE_CALL && svc.call?.state == "ringing" && svc.pickupRing == null)) {
            // Only the first down of a press is recorded; repeats are consumed without being
            // recorded again.
            if (event.repeatCount == 0) takenCallKeys.add(keyCode)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent): Boolean {
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && menuAnchor != null) {
            if (!event.isCanceled()) {
                // An uncanceled key-up toggles the menu; a canceled one does nothing but is still
                // consumed.
                if (menuShown == null) openMenu() else closeMenu()
            }
            return true
        }
        // remove returns true only for a key whose key-down was taken, so an unmatched key-up
        // falls through.
        if (takenCallKeys.remove(keyCode)) {
            if (!event.isCanceled()) {
                val svc = ViewerHub.getStore()
                val action = callAction(keyCode, svc)
                if (action != null) {
                    // The action is sent only when none is already pending. The action is looked
                    // up again, so a state change since key-down can leave nothing to send.
                    if (svc.pendingAction == null) ViewerHub.sendCallAction(action)
                } else if (keyCode == android.view.KeyEvent.KEYCODE_CALL && svc.call?.state == "ringing" && svc.pickupRing == null) {
                    toast("Answer on MorseHub phone")
                }
            }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun findListView(v: android.view.View): android.view.View? {
        // The search is depth-first in child order and returns the first AbsListView found, the
        // root included.
        if (v is AbsListView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val child = findListView(v.getChildAt(i))
                if (child != null) return child
            }
        }
        return null
    }

    private fun callAction(keyCode: Int, svc: AppState): String? {
        val actions = svc.call?.actions?.map { it.name } ?: emptyList()
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_CALL -> if (actions.contains("pickup")) "pickup" else null
            // End-call prefers "decline" over "end"; for example, actions [end, decline] give
            // "decline".
            android.view.KeyEvent.KEYCODE_ENDCALL -> if (actions.contains("decline")) "decline" else if (actions.contains("end")) "end" else null
            else -> null
        }
    }

    companion object {
        fun restoreSelector(list: AbsListView?, selector: android.graphics.drawable.Drawable?, activity: HubActivity, holder: PopupHolder?) {
            if (list != null && selector != null) { list.selector = selector; list.invalidate() }
            // The holder is cleared only if it is still the current one, so dismissing an older
            // popup cannot clear a newer one.
            if (activity.menuShown === holder) activity.menuShown = null
        }
    }
}
