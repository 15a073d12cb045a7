package cc.raltador.morsehub.viewer

import app.core.MessageItem

/** Grouping scratch for buildThreads. */
class ThreadBucket(val key: String) { val items = mutableListOf<MessageItem>() }
