package cc.raltador.morsehub.viewer

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.core.AppState
import app.core.HubActivity
import app.core.Recipient
import app.core.EditorActionDispatcher
import app.core.KeyDispatcher
import app.core.ComposeRow
import app.core.MessageFormatter
import app.core.MessageRowAdapter
import app.core.KeyComparator
import app.core.TextChangeListener
import app.core.ViewFactory
import app.core.ViewerHub
import app.lists.Matching

/**
 * New-text screen: a To field plus a filtered list of existing conversations and saved contacts.
 * Contacts are only searched once something is typed, and a typed number is offered as its own row.
 * Picking a row opens its thread.
 */
class ComposeActivity : HubActivity() {
    companion object {
        const val EXTRA_FIRST = "first"
        /** Down time of the key press that launched this screen; its remaining events are swallowed. */
        const val EXTRA_DOWN = "downTime"

        @JvmStatic
        fun onEditorAction(a: ComposeActivity, v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // The IME action opens the first row that is not the count row. It returns true even when
            // there is none, so the action never reaches the field.
            a.rows.firstOrNull { !it.header }?.let(a::pick); return true
        }

        /**
         * Digit keys from a keypad (a device without touch, or a numeric keyboard) are typed straight
         * into the To field; all other keys go on to the field as usual.
         */
        @JvmStatic
        fun onKey(a: ComposeActivity, v: View?, keyCode: Int, event: KeyEvent): Boolean {
            with(a) {
                val noTouch = resources.configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH
                val hasPhysicalKeyboard = noTouch ||
                    (event.keyCharacterMap?.keyboardType == KeyCharacterMap.NUMERIC)
                // Keys pressed with Alt/Ctrl/Meta are left alone.
                val hasModifier = event.isAltPressed || event.isCtrlPressed || event.isMetaPressed
                val digit = if (hasPhysicalKeyboard && !hasModifier && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                    '0' + (keyCode - KeyEvent.KEYCODE_0)
                } else null
                if (digit != null) {
                    // Consume every event of the key; only the first down types the digit.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) typeDigit(digit)
                    // Also consuming the up and repeat events keeps the field from inserting the digit a
                    // second time.
                    return true
                }
                return false  // let other keys reach the focused field
            }
        }
    }

    private val adapter = MessageRowAdapter(this)
    private lateinit var to: EditText
    private lateinit var list: ListView
    var rows = listOf<ComposeRow>()
    private var swallowDown = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, which turns off swallowing in dispatchKeyEvent.
        swallowDown = intent.getLongExtra(EXTRA_DOWN, 0L)
        val g = ViewFactory
        if (ViewFactory.isNonTouchDevice(this)) window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        val pad = ViewFactory.getScreenPadding(this)
        val root = ViewFactory.createPaddedColumn(this, 0)

        root.addView(header("New Text"))

        to = ViewFactory.createEditText(this, "Name or Number", "").apply {
            // Devices without touch get a phone keypad layout; others get plain text with
            // suggestions turned off.
            inputType = if (resources.configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
                InputType.TYPE_CLASS_PHONE
            else
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_NEXT
            addTextChangedListener(TextChangeListener(this@ComposeActivity, 0))
            setOnEditorActionListener(EditorActionDispatcher(this@ComposeActivity, 0))
            setOnKeyListener(KeyDispatcher(0, this@ComposeActivity))
        }
        root.addView(
            to, ViewFactory.createLinearParams(
                g,
                0f,
                ViewFactory.dpToPx(this, 8),
                ViewFactory.dpToPx(this, pad),
                ViewFactory.dpToPx(this, pad),
                ViewFactory.dpToPx(this, 8),
                7
            )
        )
        root.addView(ViewFactory.createDivider(this))

        list = listView().apply {
            adapter = this@ComposeActivity.adapter
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                rows.getOrNull(position)?.let { pick(it) }
            }
        }
        root.addView(list, ViewFactory.createLinearParams(g, 1f, 0, 0, 0, 0, 121))

        setContentView(root)
        // Put the cursor after the seeded text so further typing appends to it.
        intent.getStringExtra(EXTRA_FIRST)?.let { seed -> to.setText(seed); to.setSelection(seed.length) }
        to.requestFocus()
    }

    override fun render(s: AppState) {
        if (!paired() || s.lastError != null) {
            finish()
            return
        }
        // render can arrive before onCreate has built the To field; skip the refresh until it
        // exists.
        if (::to.isInitialized) refresh()
    }

    fun refresh() {
        val q = to.text.toString().trim()
        val store = ViewerHub.getStore()
        val convoIndex = store.threads.associateBy { it.key }
        val conversations = store.threads.map { Recipient(it.key, it.addr, it.name, it.group) }
        val conversationKeys = conversations.map { it.key }.toHashSet()
        // Numbers that already have a conversation are dropped here, so each address appears once,
        // as its conversation.
        val contacts = store.contacts
            .filterKeys { it !in conversationKeys }
            .map { (phone, name) -> Recipient(phone, phone, name, false) }
            .sortedWith(KeyComparator(4))

        // Conversations are scored first, so on a shared key the conversation row wins over the
        // contact row.
        val seen = hashSetOf<String>()
        // A null score means no match. Matches are then sorted and capped at 40 rows.
        val matches = buildList {
            for (c in conversations) {
                val s = Matching.matchScore(q, c) ?: continue
                if (seen.add(c.key)) add(Pair(s, c))
            }
            // An empty query lists every conversation with a score, but contacts only show up once
            // something is typed.
            if (q.isNotBlank()) for (c in contacts) {
                val s = Matching.matchScore(q, c) ?: continue
                if (seen.add(c.key)) add(Pair(s, c))
            }
        }.sortedWith(KeyComparator(8)).take(40).map { it.second }

        val convoRows = matches.map { conversation ->
            val thread = convoIndex[conversation.key]
            // A key with no thread came from contacts: its title is the saved name or, without
            // one, the formatted number.
            if (thread != null) {
                val title = thread.getDisplayName()
                // Group rows show a member count and named threads show their number; any other
                // thread gets no subtitle.
                val subtitle = when {
                    thread.group -> "${thread.members.size} people"
                    thread.name != null -> Model.formatAddr(thread.addr)
                    else -> null
                }
                ComposeRow(title, subtitle, thread.key, thread.addr, thread.name, false, false)
            } else ComposeRow(
                conversation.label ?: Model.formatAddr(conversation.key),
                Model.formatAddr(conversation.key),
                conversation.key,
                conversation.address,
                conversation.label,
                false,
                false
            )
        }

        val addr = Model.normAddr(q)
        // A non-null refusal keeps the typed row even when a listed row already has that
        // address.
        val refusal = MessageFormatter.textBlockReason(q)
        // Offer the typed number unless a listed row already has its address.
        val typedTitle = when {
            Matching.containsDigit(q) -> "Text ${Model.formatAddr(q)}"
            else -> null
        }?.takeIf { refusal != null || convoRows.none { row -> row.key == addr } }
        val typedRow = typedTitle?.let {
            val label = refusal ?: "New Number"
            // A typed row with a refusal is titled with the query's digits only, e.g. "(555)
            // 12-34" becomes "5551234".
            val title = if (refusal != null) q.filter { it.isDigit() } else it
            ComposeRow(title, label, addr, q, null, refusal != null, false)
        }

        // The count row is a header, so pick ignores it. Its count covers listed rows only, not
        // the typed row.
        val countRow = if (q.isNotEmpty()) {
            val n = convoRows.size
            val countLabel = when (n) {
                0 -> "No Matches"
                1 -> "1 Match"
                else -> "$n Matches"
            }
            ComposeRow(countLabel, null, "", "", null, false, true)
        } else null

        val allRows = run {
            // With 7 or more digits the typed number goes first, e.g. "555-1234" has 7 digits.
            // Shorter input puts it last, below the matches.
            val digitCount = q.count { ch -> ch in '0'..'9' }
            if (typedRow != null && digitCount >= 7) listOfNotNull(typedRow, countRow) + convoRows
            else listOfNotNull(countRow) + convoRows + listOfNotNull(typedRow)
        }

        rows = allRows
        adapter.notifyDataSetChanged()
    }

    private fun pick(row: ComposeRow) {
        if (row.header) return
        val addr = row.address
        // An address that yields a refusal has it shown as a toast, and the screen stays open.
        val refusal = MessageFormatter.textBlockReason(addr)
        if (refusal != null) {
            toast(refusal); return
        }
        startActivity(Intent(this, ThreadActivity::class.java).putExtra("key", row.key).putExtra("addr", addr))
        // Finish so that Back from the thread does not return to this screen.
        finish()
    }

    /** Put the keyed digit in place of the To field's selection and move the cursor after it. */
    private fun typeDigit(c: Char) {
        // selectionStart and selectionEnd are -1 when there is no selection, so clamp them to 0.
        val start = maxOf(to.selectionStart, 0)
        val end = maxOf(to.selectionEnd, 0)
        // The selection can run backwards, e.g. 5..2. It is replaced as 2..5, and the cursor lands
        // at 3.
        to.text.replace(minOf(start, end), maxOf(start, end), c.toString())
        to.setSelection(minOf(start, end) + 1)
    }

    /**
     * Swallow the remaining events of the key press that launched this screen, matched by its
     * down time. A down time of 0 disables this.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (swallowDown != 0L && e.downTime == swallowDown) return true
        return super.dispatchKeyEvent(e)
    }

    /**
     * On devices without touch or with d-pad navigation, Back first clears a non-empty To field
     * instead of leaving the screen.
     */
    override fun onBackPressed() {
        val cfg = resources.configuration
        val keypadNav = cfg.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ||
            cfg.navigation == Configuration.NAVIGATION_DPAD
        // Back can arrive before the field exists; in that case it always leaves the screen.
        if (::to.isInitialized && keypadNav && to.text.isNotEmpty()) {
            to.setText(""); return
        }
        super.onBackPressed()
    }
}
