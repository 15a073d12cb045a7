package cc.raltador.morsehub.viewer

/** Grouping scratch for buildThreads. */
class ThreadBucket(val key: String) { val items = mutableListOf<Item>() }
