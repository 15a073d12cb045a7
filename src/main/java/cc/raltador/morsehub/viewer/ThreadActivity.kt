package cc.raltador.morsehub.viewer

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.AppState
import app.core.AttachmentOpener
import app.core.AttachmentRef
import app.core.BackgroundTask
import app.core.HubActivity
import app.core.ButtonStyle
import app.core.CallKind
import app.core.CallResultHandler
import app.core.CallUtils
import app.core.CommandAction
import app.core.CallSide
import app.core.CutOutcome
import app.core.DialogBuilder
import app.core.DialogClickListener
import app.core.EditorActionDispatcher
import app.core.FocusListener
import app.core.KeyDispatcher
import app.core.MediaSaver
import app.core.MessageFormatter
import app.core.MessageItem
import app.core.MessageTask
import app.core.OpenMediaAction
import app.core.Outcome
import app.core.Part
import app.core.PlaybackState
import app.core.PreparedImage
import app.core.ReplyTask
import app.core.ResultHandler
import app.core.ResultCallback
import app.core.StickyListView
import app.core.TaskAction
import app.core.TaskRunnable
import app.core.TextChangeListener
import app.core.TextStyle
import app.core.ThreadAdapter
import app.core.ThreadCallable
import app.core.ThreadClickListener
import app.core.ThreadTasks
import app.core.ThreadUiCallback
import app.core.ThumbnailLoader
import app.core.ViewFactory
import app.core.ViewerHub
import app.core.VoiceManager
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * One conversation: its items as bubbles, the compose field with an attached picture, and the
 * actions on each item. The bodies of its listeners are the small classes in app.core; they call
 * back into the statics of the companion and the fields Java reads.
 */
class ThreadActivity : HubActivity() {
    companion object {
        /** Request code of the picture picker (or camera) started by attach(). */
        const val PICK = 42

        @JvmStatic
        fun onSendClick(a: ThreadActivity, v: View) {
            a.send()
        }

        @JvmStatic
        fun onPeopleClick(a: ThreadActivity, v: View) {
            val s = ViewerHub.getStore()
            val c = s.threads.firstOrNull { it.key == a.key } ?: return
            val d = DialogBuilder(a)
            d.title = c.displayName
            // A contact name comes first where one is known, then the number.
            d.message = c.members.joinToString("\n") { m ->
                val n = s.contacts[Model.normAddr(m.toString())]
                if (n != null) "$n · ${Model.formatAddr(m.toString())}" else Model.formatAddr(m.toString())
            }
            d.setNegativeButton("Close", null)
            d.show()
        }

        /** The compose field gets focus: the newest item is brought into view above it. */
        @JvmStatic
        fun onComposeFocusChange(a: ThreadActivity, v: View, has: Boolean) {
            if (has && a.items.isNotEmpty()) a.list.setSelection(a.items.size - 1)
        }

        /** The list gets focus with nothing selected: keys start from the newest item. */
        @JvmStatic
        fun onListFocusChange(a: ThreadActivity, v: View, has: Boolean) {
            if (has && a.list.selectedItemPosition < 0 && a.items.isNotEmpty()) a.list.setSelection(a.items.size - 1)
        }

        /** Posted after a render that added items, once the list has them. */
        @JvmStatic
        fun selectNewest(a: ThreadActivity) {
            if (a.items.isNotEmpty()) a.list.setSelection(a.items.size - 1)
        }

        /** Posted while the thread shows unread items: marks it read on the session's thread. */
        @JvmStatic
        fun markThreadRead(a: ThreadActivity) {
            val s = ViewerHub.getHub() ?: return
            val key = a.key
            ViewerHub.workerHandler.post { s.markRead(key) }
        }

        /** OK in the compose field sends, as the Send button does (keypad phones). */
        @JvmStatic
        fun onKey(a: ThreadActivity, v: View, keyCode: Int, e: KeyEvent): Boolean {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || a.input.text.isBlank() && ViewerHub.pending[a.key] == null) return false
            if (e.action == KeyEvent.ACTION_UP) a.send()
            return true
        }

        @JvmStatic
        fun onEditorAction(a: ThreadActivity, v: TextView, actionId: Int, e: KeyEvent?): Boolean {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false
            a.send()
            return true
        }

        /**
         * Off the UI thread: reads the picked picture (or, with no uri, the camera's photo through
         * src), scales it to at most 1600 px and re-encodes it as JPEG, then attaches it to [key].
         */
        @JvmStatic
        fun onPickedBytes(src: Function0<*>, a: ThreadActivity, uri: Uri?, key: String) {
            val img = try {
                val bytes = if (uri != null) a.contentResolver.openInputStream(uri)!!.use { it.readBytes() } else src.invoke() as ByteArray
                ThumbnailLoader.decodeSampled(1600, bytes)?.let { bmp ->
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    PreparedImage(out.toByteArray(), "image/jpeg", bmp.width, bmp.height, bmp)
                }
            } catch (_: Exception) {
                null
            }
            a.runOnUiThread {
                if (img == null) {
                    a.toast("Can't attach this picture")
                } else {
                    ViewerHub.pending[key] = img
                    a.showAttached()
                    a.refreshSend()
                }
            }
        }

        /** Choice 0 deletes the one item, 1 every record of its thread; the work runs on the session's thread. */
        @JvmStatic
        fun deleteMessageChoice(item: MessageItem, d: DialogInterface, which: Int) {
            val s = ViewerHub.getHub() ?: return
            ViewerHub.workerHandler.post(BackgroundTask(s, if (which == 1) item.threadKey else null, mutableListOf(item.itemId), 3))
        }
    }

    lateinit var key: String
    private var addr: String? = null
    lateinit var input: EditText
    lateinit var list: StickyListView
    @JvmField var items: List<MessageItem> = emptyList()
    @JvmField var sending = false
    @JvmField val main = Handler(Looper.getMainLooper())
    @JvmField val playerTick: Runnable = ThreadTasks(this, 2)
    private lateinit var heading: TextView
    private lateinit var sendButton: Button
    private lateinit var attached: LinearLayout
    private lateinit var attachedImage: ImageView
    private val adapter = ThreadAdapter(this)
    private val onPlayback = ThreadCallable(this, 11)
    // A transcript made on this phone redraws the voice note that shows it.
    private val onVoice: () -> Unit = { runOnUiThread { redraw() } }
    // Blob ids asked for once in this screen, so a failed fetch is not repeated on every redraw.
    private val fetching = HashSet<String>()
    val bigText: Boolean by lazy { ThreadCallable(this, 0).invoke() as Boolean }
    private val bubbleMax: Int by lazy { ThreadCallable(this, 3).invoke() as Int }
    private val compactBig: Boolean by lazy { ThreadCallable(this, 4).invoke() as Boolean }
    private val corner: Int by lazy { ThreadCallable(this, 10).invoke() as Int }
    private val thumbMax: Int by lazy { ThreadCallable(this, 12).invoke() as Int }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (!paired()) {
            finish()
            return
        }
        key = intent.getStringExtra("key") ?: run { finish(); return }
        addr = intent.getStringExtra("addr")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val colors = ViewFactory.getColorScheme(this)
        val root = ViewFactory.createPaddedColumn(this, 0)
        heading = ViewFactory.createTextView(this, Model.formatAddr(addr ?: key), TextStyle.HEADLINE, 600).apply {
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            isFocusable = true
            setOnClickListener(ThreadClickListener(this@ThreadActivity, 1))
        }
        val call = ViewFactory.createIconButton(this, R.drawable.ic_phone, "Call", true, ThreadCallable(this, 6))
        val headerRow = header("", right = listOf(call), titleView = heading)
        // As on the Calls screen: a Back chip where the device is styled as non-touch but still
        // reports a touchscreen.
        if (ViewFactory.isNonTouchDevice(this) && resources.configuration.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH) {
            val back = ViewFactory.createIconButton(this, R.drawable.ic_back, "Back", true, ThreadCallable(this, 9), 4)
            val backParams = LinearLayout.LayoutParams(ViewFactory.iconButtonSize(this), ViewFactory.iconButtonSize(this))
            backParams.rightMargin = ViewFactory.dpToPx(this, 4)
            headerRow.addView(back, 0, backParams)
        }
        root.addView(headerRow)

        list = StickyListView(this)
        listView(list)
        list.isStackFromBottom = true
        // A new item shows even when a status redraw lands before selectNewest's selection is laid out.
        list.transcriptMode = android.widget.AbsListView.TRANSCRIPT_MODE_NORMAL
        list.adapter = adapter
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> items.getOrNull(position)?.let { showActions(it) } }
        list.onFocusChangeListener = FocusListener(this, 1)
        root.addView(list, ViewFactory.params(height = 0, weight = 1f))

        attached = ViewFactory.row(this)
        attached.gravity = Gravity.CENTER_VERTICAL
        attached.setPadding(ViewFactory.dp(this, 12), ViewFactory.dp(this, 6), ViewFactory.dp(this, 12), 0)
        attachedImage = ImageView(this)
        attachedImage.adjustViewBounds = true
        attachedImage.maxHeight = ViewFactory.dp(this, 64)
        attachedImage.contentDescription = "Attached Picture"
        attached.addView(attachedImage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewFactory.dp(this, 64)))
        attached.addView(
            ViewFactory.createButton(this, "Remove", ButtonStyle.PLAIN, ThreadCallable(this, 7)),
            ViewFactory.params(width = LinearLayout.LayoutParams.WRAP_CONTENT, leftMargin = ViewFactory.dp(this, 8)),
        )
        root.addView(attached)

        val bar = ViewFactory.row(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(ViewFactory.dp(this, 4), ViewFactory.dp(this, 6), ViewFactory.dp(this, 8), ViewFactory.dp(this, 8))
        bar.addView(ViewFactory.createIconButton(this, R.drawable.ic_plus, "Attach Picture", true, ThreadCallable(this, 8)))
        input = ViewFactory.createEditText(this, "Text", ViewerHub.getStore().drafts[key] ?: "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEND
            addTextChangedListener(TextChangeListener(this@ThreadActivity, 3))
            setOnEditorActionListener(EditorActionDispatcher(this@ThreadActivity, 2))
            onFocusChangeListener = FocusListener(this@ThreadActivity, 0)
            setOnKeyListener(KeyDispatcher(2, this@ThreadActivity))
        }
        bar.addView(input, ViewFactory.params(width = 0, weight = 1f))
        sendButton = ViewFactory.createButton(this, "Send", ButtonStyle.PRIMARY, ThreadClickListener(this, 0))
        bar.addView(sendButton, ViewFactory.params(width = LinearLayout.LayoutParams.WRAP_CONTENT, leftMargin = ViewFactory.dp(this, 8)))
        root.addView(bar)
        root.setBackgroundColor(colors.canvas)
        setContentView(root)
        showAttached()
        refreshSend()
        input.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        PlaybackState.listeners.add(onPlayback)
        VoiceManager.changeListeners.add(onVoice)
    }

    override fun onPause() {
        TaskAction(PlaybackState.listeners, onPlayback, 6).invoke()
        main.removeCallbacks(playerTick)
        VoiceManager.changeListeners.remove(onVoice)
        if (::input.isInitialized) keepDraft()
        super.onPause()
    }

    /** What the field holds unsent is this thread's draft, kept by the session (Home shows it); blank clears it. */
    fun keepDraft() {
        val s = ViewerHub.getHub() ?: return
        val k = key
        val text = input.text.toString()
        ViewerHub.workerHandler.post {
            val was = if (text.isBlank()) s.drafts.remove(k) else s.drafts.put(k, text)
            if (was != text) s.scheduleRefresh()
        }
    }

    override fun render(s: AppState) {
        if (!paired() || s.lastError != null) {
            finish()
            return
        }
        if (!::list.isInitialized) return
        val c = s.threads.firstOrNull { it.key == key }
        if (c != null) heading.text = c.displayName
        // A contact picked in New Text has no thread yet: its name heads the screen.
        else s.contacts[Model.normAddr(addr ?: key)]?.let { heading.text = it }
        val before = items.size
        items = c?.items ?: emptyList()
        redraw()
        // New voice notes are fetched and turned into text when the model is here.
        VoiceManager.requestIfNeeded(this, s)
        if (items.size > before) list.post(ThreadTasks(this, 0))
        if (c != null && c.unread > 0) main.post(ThreadTasks(this, 1))
    }

    fun redraw() {
        adapter.notifyDataSetChanged()
    }

    /** Send is on when something is typed or a picture is attached, and no send is under way. */
    fun refreshSend() {
        sendButton.isEnabled = !sending && (input.text.isNotBlank() || ViewerHub.pending[key] != null)
    }

    fun showAttached() {
        val img = ViewerHub.pending[key]
        attachedImage.setImageBitmap(img?.bitmap)
        ViewFactory.setVisibleOrGone(attached, img == null)
        // Removing the picture (ThreadCallable 7) turns Send off again when nothing is typed.
        refreshSend()
    }

    /** The typed text, with the attached picture if there is one, through the session; ResultCallback kind 3 gets the outcome. */
    private fun send() {
        if (sending) return
        val text = input.text.toString()
        val img = ViewerHub.pending[key]
        if (text.isBlank() && img == null) return
        val s = ViewerHub.getHub() ?: return toast("Not paired")
        val to = addr ?: key
        val done = ResultCallback(this, img, 3)
        sending = true
        refreshSend()
        if (img != null) {
            ViewerHub.workerHandler.post { s.sendPicture(s.threadRecipients(to), text, img, done) }
        } else {
            ViewerHub.workerHandler.post(ReplyTask(s, to, text, done, 1))
        }
    }

    /** Pick a picture, or take one when the camera may be used; the result comes to onActivityResult. */
    fun attach() {
        val chooser = Intent.createChooser(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), "Attach Picture",
        )
        // With CAMERA declared but not granted, ACTION_IMAGE_CAPTURE would fail, so the camera is
        // offered only with the permission. It writes into cam/, which FilesProvider serves.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            File(MediaSaver.cacheSubdir(this, "cam"), "photo.jpg").delete()
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://morsehub.viewer.files.example/cam/photo.jpg"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }
        try {
            startActivityForResult(chooser, PICK)
        } catch (_: Exception) {
            toast("No app picks pictures")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK || resultCode != RESULT_OK) return
        // A picked picture comes as a uri; the camera leaves its photo in cam/ and no uri.
        ThumbnailLoader.executor.execute(TaskRunnable(ThreadCallable(this, 5), this, data?.data, key))
    }

    /** Storage permission asked by MediaSaver.saveFile (below API 29): the held save goes on. */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 41) MediaSaver.onPermissionResult(this, grantResults)?.let { toast(it) }
    }

    /** The header's call: through the MorseHub phone when that is the route, else from this phone. */
    fun callFromHeader() {
        val to = addr ?: key
        when (CallUtils.pickCallMode(CallUtils.readPhoneState(this), ViewerHub.getStore().callsEnabled)) {
            CallSide.HOST -> {
                val s = ViewerHub.getHub() ?: return toast("Not paired")
                ViewerHub.workerHandler.post(MessageTask(s, to, CallResultHandler(this, CallUtils.needsHostCallTip(this), 1)))
            }
            CallSide.HERE -> callHere(to)
            else -> toast("Can't call this number")
        }
    }

    /** Calls [address] from this phone: a call with the permission, else the dialer. */
    fun callHere(address: String) {
        val kind = when {
            MessageFormatter.emergencyNumberOf(address) != null -> CallKind.EMERGENCY
            checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED -> CallKind.CALL
            else -> CallKind.DIAL
        }
        CallUtils.placeCall(this, address, kind)?.let { toast(it) }
    }

    fun copy(item: MessageItem) {
        TaskAction(this, CutOutcome(item.body, false), 4).invoke()
    }

    fun confirmDelete(item: MessageItem) {
        val d = DialogBuilder(this)
        d.title = "Delete?"
        d.setItems(arrayOf("Delete This Text", "Delete Whole Conversation"), DialogClickListener(5, item))
        d.setNegativeButton("Cancel", null)
        d.show()
    }

    /** Fetches the blob, then hands the bytes to AttachmentOpener kind [kind] (ResultHandler toasts a failure). */
    private fun fetch(ref: AttachmentRef, kind: Int) {
        ViewerHub.fetchBlob(ref, ResultHandler(this, ref, AttachmentOpener(this, ref, kind)))
    }

    fun save(ref: AttachmentRef) = fetch(ref, 2)

    fun openWith(ref: AttachmentRef) = fetch(ref, 1)

    fun openMedia(item: MessageItem, part: Part) {
        startActivity(
            Intent(this, MediaActivity::class.java)
                .putExtra(MediaActivity.EXTRA_REC, item.itemId)
                .putExtra(MediaActivity.EXTRA_PART, part.index),
        )
    }

    /** What can be done with one item, as a list; each entry runs one of the existing actions. */
    private fun showActions(item: MessageItem) {
        val acts = ArrayList<Pair<String, () -> Any?>>()
        for (part in item.parts) {
            val ref = part.ref
            when {
                // A contact card has no media kind of its own (getExtension says "pic").
                ref.mime?.contains("vcard") == true -> acts.add("Contact Card" to { fetch(ref, 3) })
                // Audio plays here; MediaActivity shows only pictures and videos.
                ref.extension == "audio" -> {
                    acts.add((if (PlaybackState.isPlaying(ref.id)) "Pause" else "Play") to { fetch(ref, 0) })
                    acts.add("Save" to { save(ref) })
                    acts.add("Open With" to { openWith(ref) })
                }
                else -> acts.add("Open ${MessageFormatter.attachmentLabel(ref)}" to OpenMediaAction(this, item, part, 0))
            }
        }
        if ("retry" in item.actions) acts.add("Retry" to CommandAction(item, this, 0))
        if ("cancel" in item.actions) acts.add("Cancel Send" to CommandAction(item, this, 1))
        if (item.dir == "call") {
            acts.add("Call Back" to CommandAction(item, this, 3))
            acts.add("Call from This Phone" to CommandAction(item, this, 2))
        }
        if (item.fix != null) acts.add("Fix in Settings" to CommandAction(item, this, 4))
        if (item.body.isNotBlank()) acts.add("Copy" to CommandAction(item, this, 5))
        val heard = transcript(item)
        if (heard is CutOutcome) acts.add("Copy Transcript" to { TaskAction(this, heard, 4).invoke() })
        if (item.voiceId != null) acts.add("Voice to Text" to CommandAction(item, this, 7))
        acts.add("Delete" to CommandAction(item, this, 6))
        val d = DialogBuilder(this)
        d.setItems(acts.map { it.first }.toTypedArray(), DialogInterface.OnClickListener { _, which -> acts[which].second.invoke() })
        d.setNegativeButton("Cancel", null)
        d.show()
    }

    /** One item: its bubble (text, then each attachment) and a line with the time and send status. */
    fun bubble(position: Int, convertView: View?): View {
        val item = items[position]
        val ui = ViewFactory.getColorScheme(this)
        val row = convertView as? LinearLayout ?: LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        row.removeAllViews()
        row.gravity = if (item.outgoing) Gravity.END else Gravity.START
        row.setPadding(ViewFactory.dp(this, 12), ViewFactory.dp(this, 3), ViewFactory.dp(this, 12), ViewFactory.dp(this, 3))
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.background = ViewFactory.roundRect(if (item.outgoing) ui.primary else ui.card, corner.toFloat())
        val ink = if (item.outgoing) ui.onPrimary else ui.ink
        val style = if (compactBig) TextStyle.SUBHEAD else TextStyle.BODY
        val lines = ArrayList<String>()
        if (item.dir == "call") lines.add(if (item.outgoing) "Outgoing Call" else "Incoming Call")
        if (item.body.isNotBlank()) lines.add(item.body)
        for (line in lines) box.addView(bubbleText(line, style, ink))
        for (part in item.parts) box.addView(partView(part, style, ink))
        val heard = transcript(item)
        val said = when {
            heard is CutOutcome -> if (heard.cut) heard.text + " …" else heard.text
            heard === Outcome.PENDING -> "Turning into text…"
            heard === Outcome.REQUESTED -> "Asked the phone for text"
            heard === Outcome.FAILED -> "Couldn't turn into text"
            else -> null
        }
        if (said != null) box.addView(bubbleText(said, style, ink))
        row.addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val meta = ViewFactory.formatRelativeDate(item.timestamp) + if (item.status.isNotEmpty()) " · ${item.status}" else ""
        val foot = ViewFactory.text(this, meta, TextStyle.CAPTION, if (item.tone == "problem") ui.bad else ui.ink3)
        foot.setPadding(ViewFactory.dp(this, 4), ViewFactory.dp(this, 2), ViewFactory.dp(this, 4), 0)
        row.addView(foot)
        return row
    }

    /** A voice note's text as VoiceManager has it (the phone's or this phone's); null for other items. */
    private fun transcript(item: MessageItem): Outcome? =
        if (item.voiceId == null && item.voiceKey == null) null else VoiceManager.statusFor(item.voiceId, item.voiceKey)

    private fun bubbleText(text: String, style: TextStyle, color: Int): TextView {
        val tv = ViewFactory.text(this, text, style, color)
        tv.maxWidth = bubbleMax
        TaskAction(tv, this, 3).invoke()
        return tv
    }

    /**
     * A picture or video shows its thumbnail once loaded: the blob is fetched (a redraw follows),
     * then ThumbnailLoader scales it (another redraw). Other kinds show their label; audio adds
     * where playback is.
     */
    private fun partView(part: Part, style: TextStyle, color: Int): View {
        val ref = part.ref
        val id = ref.id
        val kind = ref.extension
        if (kind == "audio" || id == null || ref.mime?.contains("vcard") == true) {
            val label = if (ref.mime?.contains("vcard") == true) "Contact Card" else MessageFormatter.attachmentLabel(ref)
            val pos = if (id != null && PlaybackState.isPlaying(id)) runCatching { PlaybackState.player?.currentPosition }.getOrNull() else null
            return bubbleText(if (pos != null) "$label · ${ViewFactory.formatDuration(pos)}" else label, style, color)
        }
        val bmp = ThumbnailLoader.bitmapCache.get(id) as? Bitmap
        if (bmp == null) {
            val bytes = ViewerHub.getBlob(id)
            if (bytes != null) ThumbnailLoader.load(id, kind, bytes, thumbMax, ThreadCallable(this, 1))
            else if (ref.isReady && fetching.add(id)) ViewerHub.fetchBlob(ref, ThreadUiCallback(this, 3))
            return bubbleText(MessageFormatter.attachmentLabel(ref), style, color)
        }
        val image = ImageView(this)
        image.setImageBitmap(bmp)
        image.adjustViewBounds = true
        image.maxWidth = thumbMax
        image.maxHeight = thumbMax
        image.contentDescription = MessageFormatter.attachmentLabel(ref)
        image.setPadding(ViewFactory.dp(this, 4), ViewFactory.dp(this, 4), ViewFactory.dp(this, 4), ViewFactory.dp(this, 4))
        return image
    }
}
