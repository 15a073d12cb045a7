package app.core

import cc.raltador.morsehub.viewer.Model

/**
 * One item of a thread, as Model.buildThreads makes it and the screens show it. dir is "in",
 * "out", "send" (written on this viewer) or "call"; status, tone and actions describe a send's
 * progress (Model.sendStatus); seq is the relay order, null before the relay has it. The fields
 * after seq are filled where the thread is built from richer records (pictures, transcripts, call
 * direction) and keep their defaults otherwise.
 */
data class MessageItem(
    @JvmField val itemId: String,
    @JvmField val dir: String,
    @JvmField val addr: String,
    @JvmField val body: String,
    @JvmField val timestamp: Long,
    @JvmField val src: String?,
    @JvmField val isCode: Boolean,
    @JvmField val status: String,
    @JvmField val tone: String = "",
    @JvmField val actions: List<String> = emptyList(),
    @JvmField val seq: Long? = null,
    @JvmField val outgoing: Boolean = dir == "out" || dir == "send",
    @JvmField val parts: List<Part> = emptyList(),
    @JvmField val label: String? = null,
    @JvmField val summary: String? = null,
    @JvmField val senderName: String? = null,
    @JvmField val fix: String? = null,
    @JvmField val voiceId: String? = null,
    @JvmField val voiceKey: String? = null,
    // Threads are keyed by normalized address (Model.buildThreads), so an item finds its thread.
    @JvmField val threadKey: String = Model.normAddr(addr),
)
