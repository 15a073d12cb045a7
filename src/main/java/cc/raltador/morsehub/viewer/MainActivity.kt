/*
 * Builds and refreshes the home screen of the paired viewer. The screen has a header with title,
 * status icon and New Text and More buttons, an optional trial line, and a paused overlay. Below
 * them is a ListView whose header views hold call rows and banners, whose adapter rows are
 * conversations and whose footer is the empty state. onCreate sends an unpaired device to
 * PairActivity and otherwise builds the views once; each later render call updates the status
 * icon, switches between overlay and list, and runs syncHeads before swapping rows and drafts into
 * the adapter. syncHeads rebuilds header views only when a signature string of the call and
 * banners changes. setHeads, pickFirst and keepPlace share keepAt, toTop and wantFirst to keep the
 * selection steady across those swaps, and the last two run again after each layout.
 */
package cc.raltador.morsehub.viewer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import app.core.DialogClickListener
import app.core.Appearance
import app.core.AppState
import app.core.ReceiptAnalyzer
import app.core.HubActivity
import app.core.ButtonStyle
import app.core.ClickHandler
import app.core.Conversation
import app.core.DeviceTask
import app.core.DialogBuilder
import app.core.DispatchFunction
import app.core.CutOutcome
import app.core.ActivityAction
import app.core.LinkOrHideAction
import app.core.ListItem
import app.core.MainActivityRunner
import app.core.MessageFormatter
import app.core.MessageItem
import app.core.NamedView
import app.core.Outcome
import app.core.ProjectionFunction
import app.core.RowAdapter
import app.core.RowHolder
import app.core.StatusIconDrawable
import app.core.TaskAction
import app.core.TaskRunner
import app.core.TextStyle
import app.core.ThemeColors
import app.core.VoiceManager
import app.core.UpdatePromptAction
import app.core.ViewFactory
import app.core.ViewerHub
import app.lists.CommonUtils

// The viewer home: thread list, connection status, trial notice and banner heads.
class MainActivity : HubActivity() {

    /**
     * Item ids of the options menu, as onCreateOptionsMenu adds them and onOptionsItemSelected
     * reads them.
     */
    companion object {
        const val M_NEW = 1
        const val M_READ = 2
        const val M_SETTINGS = 3
        const val M_CALLS = 4

        // Asks the system to stop battery optimizations for this app.
        fun requestIgnoreBatteryOptimizations(activity: Activity) {
            // Asked once after pairing: a Home recreated later (appearance change) asks no more.
            activity.intent.removeExtra("justPaired")
            // Any exception is swallowed so the caller never fails, including a null PowerManager
            // hitting !! or no activity able to handle the settings intent.
            try {
                val power = activity.getSystemService(PowerManager::class.java)!!
                // An app already exempt gets no prompt.
                if (power.isIgnoringBatteryOptimizations(activity.packageName)) {
                    return
                }
                // The package: URI names this app, so the system dialog asks about this app only.
                activity.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + activity.packageName)),
                )
            } catch (_: Exception) {
            }
        }

        // Try Again takes focus (posted from render).
        @JvmStatic
        fun focusPausedRetry(a: MainActivity) {
            a.pausedRetry.requestFocus()
        }

        // The list takes focus unless focus is already in it (posted from onResume).
        @JvmStatic
        fun focusListOnResume(a: MainActivity) {
            with(a) {
                // Skipped while the paused overlay is up, because render keeps wasPaused true and
                // the list hidden then.
                if (!wasPaused && list.visibility == View.VISIBLE) {
                    // Focus already on a list row or on a ListView is left alone, so a selection
                    // restored by setHeads or pickFirst is not reset; focus resting on the list's
                    // parent does not count and the list takes it.
                    if (currentFocus != null && currentFocus != list.parent &&
                        (list.hasFocus() || currentFocus is ListView)
                    ) {
                        return
                    }
                    list.requestFocus()
                }
            }
        }

        // "Pair Again" confirmed: the pairing is dropped, then PairActivity opens (ActivityAction 5).
        @JvmStatic
        fun onPairAgainConfirmed(a: MainActivity, d: DialogInterface, which: Int) {
            ViewerHub.unpair(ActivityAction(a, 5))
        }
    }

    /**
     * Set on the first paired onResume, so the notification and battery prompts are tried once per
     * activity instance.
     */
    private var asked = false
    private lateinit var empty: LinearLayout
    private lateinit var emptyTitle: TextView
    private lateinit var emptyBody: TextView
    /**
     * Guards the global layout listener in render so it is added only once.
     */
    private var firstHooked = false
    /**
     * First call action name last seen by syncHeads; a change re-arms the OK key target.
     */
    private var lastCallAct: String? = null
    private lateinit var list: ListView
    private lateinit var pausedBody: TextView
    private lateinit var pausedBox: LinearLayout
    private lateinit var pausedHow: TextView
    private lateinit var pausedRetry: Button
    private lateinit var pausedScroll: ScrollView
    private lateinit var pausedTitle: TextView
    private lateinit var status: ImageView
    /**
     * Set by setHeads when the list sat at the top; keepPlace then scrolls to position 0 instead
     * of restoring a row.
     */
    private var toTop = false
    private lateinit var trial: TextView
    /**
     * When true, bannerItems leaves out the update offer whatever the saved preference says.
     */
    @JvmField var updateHidden = false
    private var wasPaused = false
    /**
     * Conversations shown after the heads: list position p maps to rows[p - heads.size].
     */
    @JvmField var rows: List<Conversation> = emptyList()
    @JvmField var drafts: Map<String, String> = emptyMap()
    /**
     * Avatar size in dp, read once from an ActivityAction on first use; newRow uses it for the
     * avatar box and the divider inset.
     */
    val avatarDp: Int by lazy { ActivityAction(this, 0).invoke() as Int }
    private val avatarGapDp: Int by lazy { ActivityAction(this, 1).invoke() as Int }
    private val adapter = RowAdapter(this)
    /**
     * Header items in list order; their count is the list position of the first conversation.
     */
    private var heads: List<NamedView> = emptyList()
    /**
     * Views passed to addHeaderView, kept so the next swap can remove them and pickFirst can add
     * up their heights.
     */
    private val headViews = ArrayList<View>()
    /**
     * Signature of the heads now shown; an equal signature skips the rebuild.
     */
    private var headSig = ""
    /**
     * True until pickFirst has selected the first conversation once.
     */
    private var wantFirst = true
    /**
     * List position to restore after a head swap, or -1 when none is pending.
     */
    private var keepAt = -1

    /**
     * Reports whether notifications are enabled; if the lookup or call throws it reports allowed,
     * so no Alerts Off banner appears on failure.
     */
    private fun alertsAllowed(): Boolean {
        var allowed = true
        try {
            allowed = getSystemService(android.app.NotificationManager::class.java)!!.areNotificationsEnabled()
        } catch (_: Exception) {
        }
        return allowed
    }

    /**
     * On Android 13 and later without POST_NOTIFICATIONS, asks for it with request code 1 and the
     * battery prompt follows from onRequestPermissionsResult; otherwise a fresh pairing goes
     * straight to the battery prompt.
     */
    private fun askNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        } else if (intent.getBooleanExtra("justPaired", false)) {
            requestIgnoreBatteryOptimizations(this)
        }
    }

    // The Home banner stack, at most three items, in order of severity.
    private fun bannerItems(e: AppState): List<ListItem> =
        listOfNotNull(
            e.keystoreInvalid.let { lost ->
                val pairAgain = if (lost) ActivityAction(this, 4) else null
                // With the keystore lost, both key banners become warnings with a Pair Again
                // button; otherwise they have no button and no action.
                val pairLabel = if (lost) "Pair Again" else null
                // Waiting for a key outranks locked older texts, so at most one of the two
                // appears.
                if (e.waitingForKey) ListItem(
                    "waitingKey", "Waiting for Key", "MorseHub phone is sharing it",
                    pairLabel, lost, pairAgain,
                )
                else if (e.lockedCount > 0) ListItem(
                    "olderLocked", "Older Texts Locked", "Waiting for key from MorseHub phone",
                    pairLabel, lost, pairAgain,
                ) else null
            },
            if (e.storageFull) ListItem("storageFull", "Storage Full", "Free space on this phone", null, true, null) else null,
            if (!alertsAllowed()) ListItem(
                "alertsOff", "Alerts Off", "New texts won't alert you", "Turn On", true, ActivityAction(this, 2),
            ) else null,
            e.health?.style?.let { d -> ListItem("health:${d.matrix}", d.versionCache as String, null, "Fix", true, TaskAction(this, d, 0)) },
            e.switchText?.let { s -> ListItem("phoneSwitched", s, "Texts and pairing stay", "Dismiss", false, DeviceTask.dismissSwitch) },
            e.phoneNotice?.let { ListItem("outdated", it.substringBefore('\n'), it.substringAfter('\n', "").takeIf(String::isNotEmpty), null, true, null) },
            // A linked notice opens its link; a plain one that is not a warning can be hidden.
            e.banner?.let { msg ->
                val warn = msg.level == "warn"
                // Example: a notice with a url gets Open and a link action; a warn notice without
                // one gets no button and no action; any other plain notice gets Hide.
                val act = when {
                    msg.url != null -> LinkOrHideAction(this, msg, 0)
                    warn -> null
                    else -> LinkOrHideAction(this, msg, 1)
                }
                // The message id is in the banner id, so a different notice changes the heads
                // signature and forces a rebuild.
                ListItem("notice:${msg.id}", msg.text, null, msg.url?.let { "Open" } ?: if (warn) null else "Hide", warn, act)
            },
            run {
                // The update offer is last, so when three earlier banners are present take(3)
                // drops it; take(3) keeps the first three entries left after listOfNotNull removes
                // the absent ones.
                val update = if (updateHidden) null else e.updateOffer
                val onHidden = ActivityAction(this, 3)
                val prefs = getSharedPreferences("viewer_ui", MODE_PRIVATE)
                // Shown unless the user hid this exact version; a newer version shows again
                // because the stored upd_hidden value no longer matches.
                if (update != null && prefs.getString("upd_hidden", null) != update.version) {
                    ListItem(
                        "update:${update.version}", "Update Available", "MorseHub Client ${update.version}", "Update", false,
                        UpdatePromptAction(this, update, prefs, onHidden),
                    )
                } else {
                    null
                }
            },
        ).take(3)

    /**
     * Asks before pairing again; the positive button goes to DialogClickListener(2, this) and
     * Cancel only closes the dialog.
     */
    fun confirmPairAgain() {
        val dialog = DialogBuilder(this)
        dialog.title = "Pair This Phone Again?"
        dialog.message = "Erases texts on this phone\nYou need a new code"
        dialog.preferPositive = true
        dialog.setPositiveButton("Pair Again", DialogClickListener(2, this))
        dialog.setNegativeButton("Cancel", null)
        dialog.show()
    }

    // Restores the remembered row after the heads above the list changed.
    private fun keepPlace() {
        // Nothing pending, or the list has not been laid out yet; the global layout listener calls
        // this again after layout.
        if (keepAt < 0 || list.height == 0) {
            return
        }
        if (toTop) {
            // toPair-style one-shot: toTop is cleared so the jump to the top happens once per head
            // swap.
            toTop = false
            list.setSelectionFromTop(0, 0)
            return
        }
        val at = keepAt
        keepAt = -1
        // The remembered row may be gone after new data, in which case the pending place is simply
        // dropped.
        if (at >= list.count) {
            return
        }
        // Only a row that is on screen can be restored; its current top offset keeps it at the
        // same pixel height.
        val child = list.getChildAt(at - list.firstVisiblePosition) ?: return
        list.setSelectionFromTop(at, child.top)
    }

    /**
     * Builds one conversation row and returns a RowHolder, which is also stored in the root's tag
     * so the holder can be read back from the view.
     */
    fun newRow(): RowHolder {
        val ui = ViewFactory.theme(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val body = ViewFactory.row(this)
        body.setPadding(ViewFactory.dp(this, 14), ViewFactory.dp(this, 12), ViewFactory.dp(this, 14), ViewFactory.dp(this, 12))
        // Compact screens get a 64dp minimum row height, others 72dp.
        body.minimumHeight = ViewFactory.dp(this, if (ViewFactory.isCompact(this)) 64 else 72)
        val avatar = FrameLayout(this)
        val avatarParams = LinearLayout.LayoutParams(ViewFactory.dp(this, avatarDp), ViewFactory.dp(this, avatarDp))
        avatarParams.rightMargin = ViewFactory.dp(this, avatarGapDp)
        body.addView(avatar, avatarParams)
        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL
        val top = ViewFactory.row(this)
        val name = ViewFactory.text(this, "", TextStyle.HEADLINE)
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.setPacks(false)
        val time = ViewFactory.text(this, "", TextStyle.CAPTION, ui.secondaryText)
        // The name takes the leftover width with weight 1, so a long name ellipsizes before the
        // time is squeezed.
        top.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val timeParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        timeParams.leftMargin = ViewFactory.dp(this, 8)
        top.addView(time, timeParams)
        texts.addView(top)
        val bottom = ViewFactory.row(this)
        bottom.gravity = Gravity.TOP
        val snippet = ViewFactory.text(this, "", TextStyle.SUBHEAD, ui.bodyText)
        snippet.maxLines = 2
        snippet.ellipsize = TextUtils.TruncateAt.END
        snippet.setPacks(false)
        val meta = ViewFactory.text(this, "", TextStyle.CAPTION, ui.secondaryText)
        val badge = ViewFactory.boldText(this, "", TextStyle.CAPTION, ui.badgeText)
        badge.gravity = Gravity.CENTER
        badge.background = ViewFactory.roundRect(ui.badgeFill, ViewFactory.dpF(this, 4f))
        badge.setPadding(ViewFactory.dp(this, 6), 0, ViewFactory.dp(this, 6), 0)
        badge.minWidth = ViewFactory.dp(this, 20)
        badge.minimumWidth = ViewFactory.dp(this, 20)
        badge.minHeight = ViewFactory.dp(this, 20)
        badge.minimumHeight = ViewFactory.dp(this, 20)
        badge.includeFontPadding = false
        // The snippet likewise takes the leftover width, leaving meta and badge at their natural
        // size on the right.
        bottom.addView(snippet, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val metaParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        metaParams.leftMargin = ViewFactory.dp(this, 8)
        metaParams.topMargin = ViewFactory.dp(this, 2)
        bottom.addView(meta, metaParams)
        val badgeParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        badgeParams.leftMargin = ViewFactory.dp(this, 8)
        badgeParams.topMargin = ViewFactory.dp(this, 1)
        bottom.addView(badge, badgeParams)
        texts.addView(bottom, ViewFactory.params(topMargin = ViewFactory.dp(this, 2)))
        body.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(body)
        val divider = ViewFactory.divider(this)
        val dividerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        // The divider starts under the texts: avatar width plus the 14dp body padding plus the
        // gap; with a 40dp avatar and a 12dp gap it is inset 66dp.
        dividerParams.leftMargin = ViewFactory.dp(this, avatarDp + 14 + avatarGapDp)
        dividerParams.rightMargin = ViewFactory.dp(this, 14)
        root.addView(divider, dividerParams)
        val holder = RowHolder(root, avatar, name, time, meta, snippet, badge, divider)
        root.tag = holder
        return holder
    }

    /**
     * Opens this app's notification settings; if no activity can start, the failure is ignored.
     */
    fun openAlertSettings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            )
        } catch (_: Exception) {
        }
    }

    private fun openThread(row: Conversation) {
        // ThreadActivity gets the conversation's key and addr as extras.
        startActivity(Intent(this, ThreadActivity::class.java).putExtra("key", row.key).putExtra("addr", row.addr))
    }

    // Selects the first conversation below the heads once the list has been laid out.
    private fun pickFirst() {
        // Waits until a first pick is wanted, there is at least one conversation, the list is laid
        // out and it holds more than the heads; render and the layout listener keep calling until
        // all hold.
        if (!wantFirst || rows.isEmpty() || list.height == 0 || list.count <= heads.size) {
            return
        }
        wantFirst = false
        val at = heads.size
        // If the first row is on screen its current top is kept; otherwise the top is the summed
        // height of the head views, which puts the row just below them.
        val child = list.getChildAt(at - list.firstVisiblePosition)
        var top = 0
        if (child != null) {
            top = child.top
        } else {
            for (view in headViews) {
                top += view.height
            }
        }
        list.setSelectionFromTop(at, top)
    }

    /**
     * Checks run in order: calls, codes under privacy, a ready summary, then the body with an
     * optional audio transcript; incoming items are prefixed with the sender's first word, others
     * with You.
     */
    fun preview(item: MessageItem): String {
        if (item.dir == "call") {
            return if (item.outgoing) "Outgoing Call" else "Incoming Call"
        }
        // With privacy on, a code's body never appears in the list.
        if (item.isCode && ViewerHub.isPrivacyOn()) {
            return "Code Received"
        }
        if (item.summary != null) {
            // Example: senderName "Alex Example" splits to "Alex", giving "Alex: " before the
            // summary; a null senderName gives no prefix.
            val who = if (item.dir == "in") item.senderName?.split(' ', ',')?.get(0)?.let { "$it: " } ?: "" else "You: "
            return who + item.summary
        }
        // Runs of whitespace, newlines included, collapse to one space so the two-line snippet is
        // not broken up.
        var text = Regex("\\s+").replace(item.body, " ").trim()
        // An audio-only message shows the transcript of its first transcribed clip.
        var heard: String? = null
        if (text.isEmpty()) {
            for (part in item.parts) {
                val attachment = part.ref
                val key = attachment.parentId?.let { ReceiptAnalyzer.keyOf(item.itemId, it) }
                if (attachment.extension == "audio") {
                    val url = attachment.id
                    // A clip with neither an id nor a parent-derived key cannot be looked up and
                    // is skipped.
                    if (url == null && key == null) {
                        continue
                    }
                    var state = VoiceManager.statusFor(url, key)
                    // A missing or waiting transcript can still have the host's finished one, whose
                    // state is used instead.
                    if ((state == Outcome.NONE || state == Outcome.PENDING) && key != null) {
                        val job = VoiceManager.transcription.receipts[key]
                        if (job != null) {
                            state = ReceiptAnalyzer.resultOf(job)
                        }
                    }
                    // The first clip with non-blank transcript text wins; later clips are not
                    // checked.
                    if (state is CutOutcome && !state.text.isBlank()) {
                        heard = Regex("\\s+").replace(state.text, " ").trim()
                        break
                    }
                }
            }
        }
        if (text.isEmpty()) {
            // Example: an empty body, a null label and transcript "see you" give "Audio: see you";
            // with no transcript the result is the label, or empty text.
            text = if (heard != null) "${item.label ?: "Audio"}: $heard" else item.label ?: ""
        } else {
            val label = item.label
            if (label != null) {
                text = "$label: $text"
            }
        }
        return if (item.dir == "in") {
            (item.senderName?.split(' ', ',')?.get(0)?.let { "$it: " } ?: "") + text
        } else {
            "You: $text"
        }
    }

    // Swaps the list's header views, keeping the selection on the same head or row.
    private fun setHeads(heads: List<NamedView>, headSig: String) {
        // An equal signature means nothing changed, so the current selection stays as is.
        if (headSig == this.headSig) {
            return
        }
        this.headSig = headSig
        val oldCount = this.heads.size
        // The selection is read before the old views are removed, and selectedId names the head it
        // was on, if any.
        var selected = list.selectedItemPosition
        val selectedId = this.heads.getOrNull(selected)?.id
        // atTop holds when the first visible position is inside the old heads (or is 0 when there
        // were none) and the first child is not scrolled up.
        val atTop = list.firstVisiblePosition < maxOf(1, oldCount) && (list.getChildAt(0)?.top ?: 0) >= 0
        for (view in headViews) {
            list.removeHeaderView(view)
        }
        headViews.clear()
        for (head in heads) {
            list.addHeaderView(head.view, null, head.action != null)
            headViews.add(head.view)
        }
        this.heads = heads
        // No selection is treated as the first row after the old heads.
        val none = selected < 0
        if (none) {
            selected = oldCount
        }
        // Example: 2 old heads, 3 new, selection 5 (row 3) moves to 6; a selected head moves to
        // its id's new place, or to the first row when that head is gone.
        val target = when {
            none -> heads.size
            selected >= oldCount -> heads.size + (selected - oldCount)
            selectedId != null ->
                if (heads.any { it.id == selectedId }) heads.indexOfFirst { it.id == selectedId } else heads.size
            else -> heads.size
        }
        // If the list sat at the top and the target is a row, keepPlace handles it after layout
        // and scrolls back to the top.
        if (atTop && target >= heads.size) {
            keepAt = target
            toTop = true
            return
        }
        // The selection is moved only when the list has focus or nothing was selected.
        if (!list.hasFocus() && !none) {
            return
        }
        list.setSelection(target)
    }

    /**
     * Turns the call and banners into header views, rebuilding only when their signature changes,
     * then passes them to setHeads.
     */
    private fun syncHeads(e: AppState) {
        val metrics = resources.displayMetrics
        // Compact means under 320dp wide or under 480dp tall.
        val compact = (metrics.widthPixels / metrics.density).toInt() < 320 ||
            metrics.heightPixels / metrics.density < 480f
        val banners = bannerItems(e)
        val call = e.call
        val mode = if (compact) "c" else "w"
        val pickup = e.pickupRing
        val callSig = if (call == null) {
            ""
        } else {
            // The call part holds every field that shows on screen, the pending action included,
            // so a busy label change also rebuilds.
            listOf(
                call.state, call.label, call.detail,
                call.actions.joinToString(transform = ProjectionFunction.ofCallAction),
                e.pendingAction, pickup?.caseName,
            ).joinToString("|")
        }
        // The layout mode leads the signature, so switching between compact and wide rebuilds; the
        // signature always holds "#", so it never equals the empty one render sets while paused.
        val sig = mode + "#" + callSig + "#" + banners.joinToString("~", transform = ProjectionFunction.ofBanner)
        if (sig == headSig) {
            return
        }
        val newHeads = ArrayList<NamedView>()
        if (call != null) {
            // Theme colors are cached in ViewFactory per mode and created on first need.
            val ui = if (Appearance.isDarkMode(Build.VERSION.SDK_INT, Appearance.readChoice(this), Appearance.isSystemDark(this))) {
                ViewFactory.darkTheme ?: ThemeColors(this, true).also { ViewFactory.darkTheme = it }
            } else {
                ViewFactory.lightTheme ?: ThemeColors(this, false).also { ViewFactory.lightTheme = it }
            }
            val state = call.state
            var label = call.label
            // Example: active "On call with Alex" becomes "On Call · Alex"; a ringing call whose
            // pickupRing case is not quiet gets a Personal Call prefix.
            if (state == "active" && label.startsWith("On call with ")) {
                label = "On Call \u00b7 " + label.removePrefix("On call with ")
            } else if (state == "ringing" && pickup != null && pickup.caseName != "quiet") {
                label = "Personal Call \u00b7 $label"
            }
            val actions = call.actions
            // On a small screen the first call action sits on the call row itself.
            val main = if (compact) actions.firstOrNull() else null
            val rest = if (main != null) actions.drop(1) else actions
            val callRows = ArrayList<NamedView>()
            val pending = e.pendingAction
            // While an action is pending its busy label shows in place of the normal one.
            val mainLabel = if (main != null) (if (pending == main.name) main.busyLabel else main.label) else null
            // An end action on the call row uses the warning color.
            val mainTint = if (main != null && main.name == "end") ui.warnColor else ui.iconTint
            val callRow = CommonUtils.createTitleRow(this, R.drawable.ic_phone, ui.iconTint, label, call.detail, mainLabel, mainTint, 1)
            callRow.tag = "call"
            val busy = DeviceTask.noOp0
            // While any action is pending every call row's tap runs the busy no-op, so a second
            // action cannot start.
            val mainAction: (() -> Any?)? = if (main != null) (if (pending == null) TaskAction(pending, main, 1) else busy) else null
            callRows.add(NamedView("call", callRow, mainAction))
            for (action in rest) {
                val text = if (pending == action.name) action.busyLabel else action.label
                val tint = ui.iconTint
                val row = CommonUtils.createTitleRow(this, R.drawable.ic_phone, tint, text, null, null, tint, 1)
                row.tag = action.name
                val onTap: () -> Any? = if (pending == null) TaskAction(pending, action, 1) else busy
                callRows.add(NamedView("call:${action.name}", row, onTap))
            }
            newHeads += callRows
        }
        for (b in banners) {
            val ui = if (Appearance.isDarkMode(Build.VERSION.SDK_INT, Appearance.readChoice(this), Appearance.isSystemDark(this))) {
                ViewFactory.darkTheme ?: ThemeColors(this, true).also { ViewFactory.darkTheme = it }
            } else {
                ViewFactory.lightTheme ?: ThemeColors(this, false).also { ViewFactory.lightTheme = it }
            }
            val warn = b.warning
            val icon = if (warn) R.drawable.ic_warning else R.drawable.ic_mark
            val tint = if (warn) ui.warnColor else ui.iconTint
            // Compact heads drop the subtitle and keep to one line.
            val detail = if (compact) null else b.subtitle
            val action = b.action
            // The banner's detail text is the button label, shown only when the banner has an
            // action.
            val actionLabel = if (action != null) b.detail else null
            val lines = if (compact) 1 else 2
            val row = CommonUtils.createTitleRow(this, icon, tint, b.title, detail, actionLabel, ui.iconTint, lines)
            row.tag = b.id
            // Banner head ids start with "notice:", so okTarget never treats them as call heads.
            newHeads.add(NamedView("notice:${b.id}", row, action))
        }
        setHeads(newHeads, sig)
        // The OK key target follows the first call action; armOk runs only when it changes,
        // including when the call ends and it becomes null.
        val act = call?.actions?.firstOrNull()?.name
        if (act != lastCallAct) {
            lastCallAct = act
            armOk(okTarget())
        }
    }

    /**
     * Opens pairing with an optional reason and finishes this screen so Back does not return to
     * it.
     */
    private fun toPair(why: String?) {
        val intent = Intent(this, PairActivity::class.java)
        if (why != null) {
            intent.putExtra("why", why)
        }
        startActivity(intent)
        finish()
    }

    /**
     * With the list focused on a call head, OK maps to a call action: the main call row gives the
     * store's first action if the row has a tap action, a call:name row gives name, and any other
     * position gives null; without list focus the base class decides.
     */
    override fun okTarget(): String? {
        if (this::list.isInitialized && list.hasFocus()) {
            val head = heads.getOrNull(list.selectedItemPosition) ?: return null
            val id = head.id
            return if (id == "call" && head.action != null) {
                ViewerHub.getStore().call?.actions?.firstOrNull()?.name
            } else if (id.startsWith("call:")) {
                id.removePrefix("call:")
            } else {
                null
            }
        }
        return super.okTarget()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The grant result is not read; after the notification prompt, a fresh pairing moves on to
        // the battery prompt.
        if (intent.getBooleanExtra("justPaired", false)) requestIgnoreBatteryOptimizations(this)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Unpaired: pairing opens and this finishes before any view is built, which is why render,
        // onResume and okTarget check paired() or isInitialized.
        if (!paired()) {
            return toPair(null)
        }

        val ui = ViewFactory.theme(this)
        val s = ViewFactory.sideInset(this)
        val boxed = ViewFactory.column(this, 0)
        val compact = ViewFactory.isCompact(this)

        val header = ViewFactory.headerRow(this, gravity = Gravity.CENTER_VERTICAL, bottomDp = if (compact) 0 else 8)

        header.addView(
            ViewFactory.titleView(this, true, !compact, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = ViewFactory.dp(this@MainActivity, 4) },
        )
        val statusAction = DispatchFunction(4, this)
        val statusIcon = ImageView(this)
        statusIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        // Padding centres a 22dp icon in a button-sized square, (button size minus 22dp) / 2 on
        // each side.
        val statusPad = (ViewFactory.buttonSize(this) - ViewFactory.dp(this, 22)) / 2 // ~22dp mark
        statusIcon.setPadding(statusPad, statusPad, statusPad, statusPad)
        val ring = ViewFactory.focusColors(this)
        statusIcon.background = ViewFactory.ringBackground(null, ring, ring)
        statusIcon.isFocusable = true
        statusIcon.isClickable = true
        statusIcon.layoutParams = ViewGroup.LayoutParams(ViewFactory.buttonSize(this), ViewFactory.buttonSize(this))
        statusIcon.setOnClickListener(ClickHandler(statusAction, statusIcon, 2))
        status = statusIcon
        header.addView(statusIcon, LinearLayout.LayoutParams(ViewFactory.buttonSize(this), ViewFactory.buttonSize(this)))

        header.addView(
            ViewFactory.iconButton(this, R.drawable.ic_plus, "New Text", true, ActivityAction(this, 7)),
            LinearLayout.LayoutParams(ViewFactory.buttonSize(this), ViewFactory.buttonSize(this)).apply { leftMargin = ViewFactory.dp(this@MainActivity, if (compact) 0 else 4) },
        )

        header.addView(
            ViewFactory.iconButton(this, R.drawable.ic_more, "More", true, DeviceTask.noOp2).also {
                // This listener replaces the button's no-op action, so a click opens the popup
                // menu.
                it.setOnClickListener { _ -> popupMenu(it) }
            },
            LinearLayout.LayoutParams(ViewFactory.buttonSize(this), ViewFactory.buttonSize(this)).apply { leftMargin = ViewFactory.dp(this@MainActivity, if (compact) 0 else 4) },
        )

        boxed.addView(header)
        menuAnchor = header

        trial = ViewFactory.text(this, "", TextStyle.FOOTNOTE, ui.secondaryText)
        trial.setPadding(ViewFactory.dp(this, s + 10), ViewFactory.dp(this, 8), ViewFactory.dp(this, s), 0)
        // Hidden until render finds a trial plan with an end time.
        ViewFactory.setGone(trial, true)
        boxed.addView(trial)

        // Paused overlay: replaces the list while the link is paused.
        pausedBox = LinearLayout(this)
        pausedBox.orientation = LinearLayout.VERTICAL
        pausedBox.setPadding(ViewFactory.dp(this, s), ViewFactory.dp(this, 16), ViewFactory.dp(this, s), ViewFactory.dp(this, 24))
        pausedTitle = ViewFactory.text(this, "", TextStyle.TITLE)
        pausedBox.addView(pausedTitle)
        pausedBody = ViewFactory.text(this, "", TextStyle.BODY, ui.bodyText)
        pausedBox.addView(pausedBody, ViewFactory.params(topMargin = ViewFactory.dp(this, 10)))
        pausedHow = ViewFactory.boldText(this, "", TextStyle.BODY, ui.accent)
        pausedBox.addView(pausedHow, ViewFactory.params(topMargin = ViewFactory.dp(this, 10)))
        pausedRetry = ViewFactory.button(this, "Try Again", ButtonStyle.PRIMARY, ActivityAction(this, 6))
        pausedBox.addView(pausedRetry, ViewFactory.params(topMargin = ViewFactory.dp(this, 16)))
        pausedBox.addView(
            ViewFactory.text(this, "Retries every 10 minutes", TextStyle.FOOTNOTE, ui.secondaryText),
            ViewFactory.params(topMargin = ViewFactory.dp(this, 10)),
        )
        pausedScroll = ScrollView(this)
        pausedScroll.visibility = View.GONE
        pausedScroll.isFillViewport = true
        pausedScroll.addView(pausedBox)
        // The overlay and the list each take the leftover height with weight 1; render shows only
        // one at a time.
        boxed.addView(pausedScroll, ViewFactory.params(weight = 1f, height = 0))

        empty = LinearLayout(this)
        empty.orientation = LinearLayout.VERTICAL
        empty.gravity = Gravity.CENTER_HORIZONTAL
        empty.setPadding(ViewFactory.dp(this, 24), ViewFactory.dp(this, 40), ViewFactory.dp(this, 24), ViewFactory.dp(this, 16))
        empty.visibility = View.GONE
        empty.addView(ViewFactory.icon(this, R.drawable.ic_mark, 40, ui.secondaryText), LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)))
        emptyTitle = ViewFactory.text(this, "No Texts Yet", TextStyle.HEADLINE)
        emptyTitle.gravity = Gravity.CENTER
        empty.addView(emptyTitle, ViewFactory.params(topMargin = ViewFactory.dp(this, 14)))
        emptyBody = ViewFactory.text(this, "New texts show up here", TextStyle.SUBHEAD, ui.bodyText)
        emptyBody.gravity = Gravity.CENTER
        empty.addView(emptyBody, ViewFactory.params(topMargin = ViewFactory.dp(this, 4)))
        // Phones with hardware keys get a hint about the menu key.
        var menuKey = false
        if (ViewFactory.hasKeypad(this)) {
            var hasMenu = false
            try {
                // Lookup failures are swallowed; without a menu key, a soft-left key also counts.
                hasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU)
            } catch (_: Throwable) {
            }
            var hasSoftLeft = false
            if (!hasMenu) {
                try {
                    hasSoftLeft = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SOFT_LEFT)
                } catch (_: Throwable) {
                }
            }
            menuKey = hasMenu || hasSoftLeft
        }
        if (menuKey) {
            val menuTip: TextView =
                ViewFactory.text(
                    this, "Menu key: New Text, Settings", TextStyle.CAPTION, ui.secondaryText,
                )
            menuTip.gravity = Gravity.CENTER
            empty.addView(
                menuTip,
                ViewFactory.params(topMargin = ViewFactory.dp(this, 16)),
            )
        }

        list = listView()

        // The empty state is a footer, so it scrolls with the heads above it.
        list.addFooterView(FrameLayout(this).apply { addView(empty, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }, null, false)
        list.adapter = adapter
        // Positions below heads.size run the head's action, which may be null; others map to rows,
        // and getOrNull ignores the footer position.
        list.setOnItemClickListener { _, _, position, _ ->
            if (position < heads.size) {
                heads[position].action?.invoke()
            } else {
                rows.getOrNull(position - heads.size)?.let { openThread(it) }
            }
        }
        list.isFocusedByDefault = true
        boxed.addView(list, ViewFactory.params(weight = 1f, height = 0))

        setContentView(boxed)
        list.requestFocus()
    }

    /**
     * Items appear as New Text, Mark All Read, Calls, Settings; the ids do not follow that order.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, M_NEW, 0, "New Text")
        menu.add(0, M_READ, 1, "Mark All Read")
        menu.add(0, M_CALLS, 2, "Calls")
        menu.add(0, M_SETTINGS, 3, "Settings")
        return true
    }

    // A digit, star or hash pressed on the list starts a new text with that character.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Digits start a new text only while the list shows and no menu is open.
        if (this::list.isInitialized && list.visibility == View.VISIBLE && menuShown == null) {
            var first: Char? = null
            // Only the first press outside touch mode counts, so key repeats do not open several
            // compose screens.
            if (event.repeatCount == 0 && !list.isInTouchMode) {
                first = when {
                    // KEYCODE_0..KEYCODE_9 are 7..16; adding 41 gives '0'..'9' (48..57).
                    keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> (keyCode + 41).toChar()
                    keyCode == KeyEvent.KEYCODE_STAR -> '*'
                    keyCode == KeyEvent.KEYCODE_POUND -> '#'
                    else -> null
                }
            }
            if (first != null) {
                startActivity(
                    Intent(this, ComposeActivity::class.java).putExtra(ComposeActivity.EXTRA_FIRST, first.toString())
                        .putExtra(ComposeActivity.EXTRA_DOWN, event.downTime),
                )
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            M_NEW -> startActivity(Intent(this, ComposeActivity::class.java))
            M_CALLS -> startActivity(Intent(this, CallsActivity::class.java))
            // Mark All Read is posted to the worker handler only when a hub exists; otherwise
            // nothing happens.
            M_READ -> ViewerHub.getHub()?.let { ViewerHub.workerHandler.post(TaskRunner(it, 27)) }
            M_SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Returns true for every item, known id or not.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Unpaired: onCreate or render has already started pairing.
        if (!paired()) {
            return
        }
        // asked makes the prompts run once per instance, not on every resume.
        if (!asked) {
            asked = true
            askNotifications()
        }
        if (this::list.isInitialized) {
            // Posted so the focus check runs after pending layout work.
            list.post(MainActivityRunner(this, 1))
        }
    }

    override fun render(s: AppState) {
        if (!paired()) {
            // Example: unpairReason "removed" shows "This phone was removed" on the pairing
            // screen; any other reason passes no text.
            val why = when (s.unpairReason) {
                "removed" -> "This phone was removed"
                "deleted" -> "This account was deleted"
                else -> null
            }
            toPair(why)
            return
        }
        // onCreate returned early, so no views exist to update.
        if (!this::list.isInitialized) {
            return
        }
        // New voice notes are fetched and turned into text when the model is here.
        VoiceManager.requestIfNeeded(this, s)
        val ok = statusOk(s)
        val label = statusLabel(s)
        val ui = ViewFactory.theme(this)
        val current = status.drawable as? StatusIconDrawable
        // The drawable is replaced only when the ok state flips; the spoken label is updated on
        // every render.
        if (current == null || current.checkMark != ok) {
            val color = if (ok) ui.okColor else ui.badColor
            status.setImageDrawable(StatusIconDrawable(ok, ui.ringColor, color, ViewFactory.dp(this, 22)))
        }
        status.contentDescription = label

        // A non-null lastError means paused; an empty code is passed on as null.
        val pausedCode = s.lastError
        ViewFactory.setGone(pausedScroll, pausedCode == null)
        if (pausedCode != null) {
            val text = MessageFormatter.pausedText(pausedCode.takeIf { it.isNotEmpty() })
            pausedTitle.text = text.first
            pausedBody.text = text.second
            pausedHow.text = text.third
            listOf(trial, list).forEach { v -> v.visibility = View.GONE }
            // Heads are cleared with an empty signature, so the first syncHeads after the pause
            // always rebuilds them.
            setHeads(emptyList(), "")
            // Focus moves to Try Again only on the first paused render, and again from a posted
            // runner after layout.
            if (!wasPaused) {
                pausedRetry.requestFocus()
                pausedRetry.post(MainActivityRunner(this, 0))
            }
            wasPaused = true
            return
        }
        // Leaving the pause shows the list and gives it focus; the trial line is set again below.
        if (wasPaused) {
            wasPaused = false
            ViewFactory.setGone(list, false)
            list.requestFocus()
        }

        val now = System.currentTimeMillis()
        val plan = s.plan
        var trialText: String? = null
        if (plan != null && plan.kind == "trial") {
            val end = plan.endsAt
            if (end != null) {
                // Whole days left, rounded up.
                val days = maxOf(0L, (end - now + 86399999L) / 86400000L)
                trialText = if (days <= 1L) "Free trial: last day" else "Free trial: $days days left"
            }
        }
        trial.text = trialText ?: ""
        ViewFactory.setGone(trial, trialText == null)

        // Heads are synced before the adapter is notified, so setHeads reads the old selection
        // against the old heads.
        syncHeads(s)
        rows = s.threads
        drafts = s.drafts
        adapter.notifyDataSetChanged()
        // The listener is added once and runs pickFirst and keepPlace after every layout; both
        // return early when nothing is pending.
        if (wantFirst && !firstHooked) {
            firstHooked = true
            list.viewTreeObserver.addOnGlobalLayoutListener {
                pickFirst()
                keepPlace()
            }
        }
        pickFirst()
        val none = rows.isEmpty()
        // With no rows and no live link, the empty footer says texts are on their way instead of
        // saying there are none.
        if (none && !s.live) {
            emptyTitle.text = "Getting Texts"
            emptyBody.text = "They appear when MorseHub phone answers"
        } else {
            emptyTitle.text = "No Texts Yet"
            emptyBody.text = "New texts show up here"
        }
        // The empty footer shows only when there are no rows, below any heads.
        ViewFactory.setGone(empty, !none)
    }
}
