package app.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import cc.raltador.morsehub.viewer.PowerReceiver
import crypto.TranscriptCodec
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

// Process-wide voice transcription state: one shared transcribe worker and
// model downloader, lazily initialized. Audio downloads are held back on a
// metered network unless the user allowed cellular downloads.
object VoiceManager {
    var started = false
    lateinit var app: Context
    lateinit var modelRef: ModelDownloader
    lateinit var workerRef: TranscribeWorker
    val pauseListeners = CopyOnWriteArrayList<() -> Unit>()
    val changeListeners = CopyOnWriteArrayList<() -> Unit>()
    // Attachment ids already handed to the worker or to a download this
    // session, so a rescan doesn't re-fire the same work.
    @JvmField val queuedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Attachment keys whose ref was already requested this session.
    @JvmField val requestedIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // All scan work runs on this single background thread.
    val executor: ExecutorService =
        Executors.newSingleThreadExecutor(
            ThreadFactory { Thread(it, "mh-voice").apply { isDaemon = true } })

    // Settings last received from the host; starts from the default.
    @JvmField @Volatile var transcription: TranscriptionState = TranscriptionState.DEFAULT
    // attId -> (message id, attachment key) of audio seen by the last scan.
    @JvmField val originById = ConcurrentHashMap<String, Pair<String, String>>()
    // attId -> attachment ref of transcribable audio, for on-demand fetch.
    @JvmField val audioById = ConcurrentHashMap<String, AttachmentRef>()
    @JvmField val blobFetcher: AudioTask = AudioTask.FETCH_BLOB

    // True when the host asked for this key within the last ten minutes.
    fun isRecentlyRequested(key: String): Boolean {
        val requestedAt = transcription.requestedAt[key] ?: return false
        return System.currentTimeMillis() - requestedAt < 600000L
    }

    // Downloads wait while the network is metered and cellular downloads
    // are not allowed.
    fun downloadsBlocked(): Boolean {
        val metered = isMetered(app)
        // The default is false, so a metered network blocks downloads until the user turns this
        // on.
        val cellularAllowed = SecureRecordStore.Companion.get(app).prefs.getBoolean("voice_cell", false)
        return metered && !cellularAllowed
    }

    fun runListeners(powerOnly: Boolean) {
        // The pause listeners are skipped when powerOnly is set; the change
        // listeners always run. A failing listener doesn't stop the others.
        if (!powerOnly) for (fn in pauseListeners) try { fn() } catch (_: Throwable) {}
        for (fn in changeListeners) try { fn() } catch (_: Throwable) {}
    }

    /**
     * Callers may ask before init and get Idle instead of a lateinit failure.
     */
    @JvmStatic fun getState(): DownloadState = if (::modelRef.isInitialized) modelRef.state else Idle.INSTANCE

    // True when the active network is metered; false if it can't be read.
    fun isMetered(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.isActiveNetworkMetered
    } catch (e: Exception) { false }

    @JvmStatic fun submitWork(store: AppState) {
        // Before init there is no worker to feed, so a scan request does nothing.
        if (!::workerRef.isInitialized) return
        // A host doesn't transcribe here, so it never scans.
        if (transcription.mode == "host") return
        try {
            // A rejected submit is dropped. A later call will scan again.
            executor.execute { refreshDownloads(store) }
        } catch (_: Throwable) {}
    }

    // Scans the recent messages for audio: resolved attachments are queued
    // for transcription or downloaded, unresolved ones get their ref fetched.
    @JvmStatic fun refreshDownloads(store: AppState) {
        val refs = HashMap<String, AttachmentRef>()
        val times = HashMap<String, Long>()
        val candidates = ArrayList<Pair<String, Long>>()
        val hostKeys = HashMap<String, String>()
        for (conversation in store.threads) {
            // Only the newest 50 messages of each thread are looked at.
            for (message in conversation.items.takeLast(50)) {
                for (item in message.parts) {
                    val ref = item.ref
                    val attId = ref.id
                    if (ref.extension == "audio") {
                        // A resolved audio attachment without an id is never a candidate.
                        if (ref.isReady() && attId != null) {
                            refs[attId] = ref
                            audioById[attId] = ref
                            val time = message.timestamp
                            times[attId] = time
                            candidates.add(attId to time)
                            val key = ref.parentId
                            if (key != null) {
                                val messageId = message.itemId
                                originById[attId] = messageId to key
                                // Without a refKey there is no host key, so the host-transcript
                                // check below can't match this attachment.
                                hostKeys[attId] = ReceiptAnalyzer.keyOf(messageId, key)
                            }
                        }
                    }
                }
            }
        }
        val unresolved = ArrayList<HeldItem>()
        for (conversation in store.threads) {
            for (message in conversation.items.takeLast(50)) {
                for (item in message.parts) {
                    val ref = item.ref
                    if (ref.extension == "audio" && !ref.isReady()) {
                        val key = ref.parentId
                        if (key != null && ref.encrypt == null && ref.err == null && ref.fetch == null) {
                            unresolved.add(HeldItem(message.itemId, key, message.timestamp))
                        }
                    }
                }
            }
        }
        // While blocked, nothing is requested or added to requestedIds, so these keys are tried
        // again on a later scan.
        val toRequest: List<HeldItem> = if (downloadsBlocked()) {
            emptyList()
        } else {
            // Picks the 8 newest keys not yet requested. A key stays in requestedIds, so later
            // scans skip it.
            unresolved.filter { !requestedIds.contains(it.pid) }
                .sortedByDescending { it.timestamp }
                .take(8)
        }
        for (request in toRequest) {
            // This is marked before the fetch starts, so the rescan from its callback doesn't
            // request it again.
            requestedIds.add(request.pid)
            AttachmentLoader.fetchRef(request.itemId, request.pid) {
                // Rescans with the current connection so the fetched ref is picked up as a
                // candidate.
                submitWork(AttachmentLoader.currentConnection())
            }
        }
        // This is read again because the network may have changed while the refs were requested.
        val blocked = downloadsBlocked()
        var loads = 0
        // Decides for the 50 newest candidates across all threads.
        val decisions = candidates.sortedByDescending { it.second }.take(50).map { (attId, _) ->
            var action = AudioAction.SKIP
            if (!queuedIds.contains(attId)) {
                // Already handled locally, or the host has a transcript for it.
                val handled = if (workerRef.statusOf(attId) == Outcome.NONE) {
                    val hostKey = hostKeys[attId]
                    hostKey != null && transcription.receipts.containsKey(hostKey)
                } else {
                    // Any local status other than None counts as handled, so the attachment is not
                    // redone.
                    true
                }
                if (!handled) {
                    // A cached file is queued for transcription without any download.
                    if (AttachmentLoader.cachedFile(attId) != null) {
                        action = AudioAction.ENQUEUE
                    } else if (store.blobStates[attId] != "expired") {
                        // At most 8 downloads start per scan. The rest are LATER, which isn't
                        // added to queuedIds, so the next scan retries them.
                        if (!blocked && loads < 8) {
                            loads++
                            action = AudioAction.LOAD
                        } else {
                            action = AudioAction.LATER
                        }
                    }
                }
            }
            attId to action
        }
        for ((attId, action) in decisions) {
            val time = times[attId] ?: 0L
            when (action) {
                AudioAction.ENQUEUE -> {
                    // This is marked before handing off so a rescan while the job runs doesn't
                    // fire it again.
                    queuedIds.add(attId)
                    workerRef.enqueue(ClipRef(attId, time))
                }
                AudioAction.LOAD -> {
                    queuedIds.add(attId)
                    val ref = refs[attId]
                    if (ref != null) {
                        AttachmentLoader.download(ref, CacheWriteTask(attId, time))
                    }
                }
                else -> {}
            }
        }
    }

    // Transcript status of an attachment: a recent host request first, then
    // the host's transcript (unless the local one is done), then the local worker.
    fun statusFor(attId: String?, hostKey: String?): Outcome {
        // A recent request shows as Requested even when a transcript exists.
        if (hostKey != null && isRecentlyRequested(hostKey)) {
            return Outcome.REQUESTED
        }
        if (hostKey != null) {
            val entry = transcription.receipts[hostKey]
            if (entry != null) {
                if (attId != null && ::workerRef.isInitialized) {
                    val local = workerRef.statusOf(attId)
                    // A finished local transcript wins over whatever the host reports.
                    if (local is CutOutcome) return local
                }
                return ReceiptAnalyzer.resultOf(entry)
            }
        }
        if (attId == null) return Outcome.NONE
        return if (::workerRef.isInitialized) workerRef.statusOf(attId) else Outcome.NONE
    }

    fun startDownload(ctx: Context) {
        init(ctx)
        val source = SecureRecordStore.Companion.get(ctx).getRelay()
        // The download runs on its own thread so it doesn't hold up the single scan executor.
        Thread({ modelRef.download(source) }, "mh-voice-download").start()
    }

    @Synchronized
    fun init(ctx: Context) {
        // Once modelRef is set, init is done, so repeated calls return at once.
        if (::modelRef.isInitialized) return
        // The application context is kept so this object never holds on to an Activity.
        app = ctx.applicationContext
        val modelDir = File(app.filesDir, "voice")
        modelRef = ModelDownloader(modelDir)
        val cache = TranscriptCache(
            File(app.filesDir, "voice-text"),
            TranscriptCodec(SecureRecordStore.Companion.get(app))
        )
        val worker = TranscribeWorker(cache)
        workerRef = worker
        worker.resultSink = AudioTask.POST_STATE
        // A host doesn't transcribe here; start the worker reset.
        if (transcription.mode == "host") workerRef.reset()
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_BATTERY_OKAY)
            }
            // Power came back: let the worker continue.
            app.registerReceiver(PowerReceiver(), filter)
        } catch (t: Throwable) { ErrorLogger.log("voice receiver", t) }
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(NetworkWatcher(1))
        } catch (t: Throwable) { ErrorLogger.log("voice network", t) }
        // Runs on the cache's own executor.
        cache.executor.execute(ActionRunnable(12, cache))
        modelRef.refreshState()
        // Worker changes run only the change listeners. Model changes run both kinds.
        workerRef.listeners.add { runListeners(true) }
        modelRef.listeners.add { _: Any? -> runListeners(false) }
    }

    fun requestIfNeeded(ctx: Context, store: AppState) {
        init(ctx)
        // Scans only when not hosting and the model is present and ready.
        val currentMode = transcription.mode
        val hasModel = modelRef.state !is Idle
        val ready = modelRef.isReady()
        if (currentMode != "host" && hasModel && ready) submitWork(store)
    }

    @JvmStatic fun applyTranscription(state: TranscriptionState) {
        val previous = transcription.mode
        transcription = state
        val current = transcription.mode
        // If the mode is unchanged, nothing else happens and no listeners run.
        if (previous == current) return
        if (::workerRef.isInitialized) {
            if (current == "host") {
                workerRef.reset()
            } else {
                val worker = workerRef
                // Leaving host mode clears stopped and wakes the worker. A scan follows only if
                // the model is ready.
                worker.stopped = false
                worker.wake()
                if (modelRef.isReady()) {
                    submitWork(AttachmentLoader.currentConnection())
                }
            }
        }
        // Listeners run on every mode change, even before init.
        runListeners(false)
    }
}
