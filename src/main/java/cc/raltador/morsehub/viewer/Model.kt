package cc.raltador.morsehub.viewer

import app.core.Conversation
import app.core.DecRecord
import app.core.MessageFormatter
import app.core.MessageItem
import app.core.Part
import app.core.ReceiptAnalyzer
import org.json.JSONArray
import org.json.JSONObject

object Model {
    const val PLACEHOLDER = "__THREAD_PLACEHOLDER__"

    class Status(val label: String, val tone: String, val actions: List<String>)

    data class Banner(
        val id: String, val text: String, val level: String,
        val apps: List<String>, val below: String?, val url: String?,
    )

    /** Normalize a phone address to its last 10 digits so equal numbers meet no matter how they're formatted. An address with no digits is returned as given. */
    fun normAddr(addr: String): String {
        val d = addr.filter { it.isDigit() }
        /**
         * Example: "+1 (555) 867-5309" becomes "5558675309". A shorter run, such as a 4-digit
         * short code, is kept whole.
         */
        return if (d.length >= 10) d.takeLast(10) else d.ifEmpty { addr }
    }

    // Words that mark a text as carrying a security code.
    private val CODE_WORDS = Regex(
        """code|otp|verif|passcode|one[- ]time|2fa|login|sign[- ]?in|security|pin\b|token|confirm""",
        RegexOption.IGNORE_CASE
    )

    /** True if a body looks like a security code: it holds a 4-8 digit number and either has a code-ish word or is nothing but that number. */
    fun looksLikeCode(body: String): Boolean {
        // Word boundaries keep a 10-digit phone number in the text from counting as a code.
        val hasNum = Regex("""\b\d{4,8}\b""").containsMatchIn(body)
        if (!hasNum) return false
        // Example: a body of just "482913" counts, with no keyword needed.
        return CODE_WORDS.containsMatchIn(body) || Regex("""^\s*\d{4,8}\s*$""").matches(body)
    }

    /** A US number as 555-867-5309; a 1311 short code or a special number is returned as given. */
    fun formatAddr(addr: String): String {
        val d = addr.filter { it.isDigit() }
        val ten = when {
            // An 11-digit number with a leading 1 has its country code dropped before formatting.
            d.length == 11 && d[0] == '1' -> d.substring(1)
            d.length == 10 -> d
            else -> null
        }
        // Hyphen-format only when the whole address is number-shaped; anything else, such as a number
        // with a name tail, comes back verbatim.
        if (ten != null && Regex("""^[+\d\s().-]+$""").matches(addr)) {
            return "${ten.substring(0, 3)}-${ten.substring(3, 6)}-${ten.substring(6)}"
        }
        return addr
    }

    /** True when a string is shaped like a phone number rather than a name or email. */
    fun looksLikeNumber(s: String): Boolean {
        val d = s.filter { it.isDigit() }
        // Trimmed first, so surrounding spaces do not fail the pattern.
        return d.length in 3..15 && Regex("""^[+\d\s().-]+$""").matches(s.trim())
    }

    /** True for a thread placeholder: a body that is exactly the placeholder token, or a non-positive ts. */
    fun isPlaceholder(body: String, ts: Long): Boolean {
        val p = body.trim() == PLACEHOLDER
        return p || ts <= 0
    }

    /**
     * Assemble the phone's contact-sync parts and return the name map from the highest-generation set
     * that is complete. Every generation's parts are kept, so a partial newer set never discards a
     * complete older one: you keep the last good contact list until a newer one fully lands. A part
     * whose declared part count disagrees with one already recorded for that generation is ignored.
     */
    fun pickContacts(cts: List<DecRecord>): Map<String, String> {
        val gens = HashMap<Int, ContactGen>()
        for (c in cts) {
            val b = c.payload
            if (!b.has("gen") || !b.has("part") || !b.has("parts")) continue
            val g = b.optInt("gen"); val p = b.optInt("part"); val n = b.optInt("parts")
            // A count below 1 must be skipped: ContactGen(0) would pass the completeness check
            // with no parts at all, since 1..0 is empty, and an empty map would then replace the
            // contact list.
            if (n < 1) continue
            // The first part seen for a generation fixes its part count; later parts that declare
            // a different count are dropped below.
            val cg = gens.getOrPut(g) { ContactGen(n) }
            if (cg.parts != n) continue
            // A repeated part number overwrites the earlier copy. A part without items still
            // counts as received. Part numbers outside 1..parts are stored but never read.
            cg.got[p] = b.optJSONArray("items") ?: JSONArray()
        }
        val best = gens.entries
            .filter { (1..it.value.parts).all { p -> it.value.got.containsKey(p) } }
            .maxByOrNull { it.key } ?: return emptyMap()
        val m = HashMap<String, String>()
        for (p in 1..best.value.parts) {
            // Safe: the filter above kept only generations holding every part from 1 to parts.
            val arr = best.value.got[p]!!
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val a = o.optString("addr", ""); val nm = o.optString("name", "").trim()
                // When two entries share a normalized address, the first one, in part order, wins.
                if (a.isNotEmpty() && nm.isNotEmpty()) m.putIfAbsent(normAddr(a), nm)
            }
        }
        return m
    }

    /**
     * Fold read receipts ("rd" records) into a read watermark per address: the highest "upTo"
     * timestamp reported, starting from base.
     */
    fun readMarks(recs: List<DecRecord>, base: Map<String, Long>): Map<String, Long> {
        val m = HashMap(base)
        for (c in recs) {
            if (c.kind != "rd") continue
            if (!c.payload.has("addr") || !c.payload.has("upTo")) continue
            val a = normAddr(c.payload.optString("addr")); val u = c.payload.optLong("upTo")
            val cur = m[a] ?: 0L
            // The watermark only rises, so a late or out-of-order receipt never marks messages
            // unread again.
            if (cur < u) m[a] = u
        }
        return m
    }

    /**
     * Sending status for one record, from the phone statuses received for it. "cap" means the send
     * limit was reached. "sending" holds for about three seconds; past that, unanswered, it reads as
     * waiting for the phone.
     */
    fun sendStatus(state: Int, phase: String?, sts: List<String>, at: Long, now: Long): Status = when {
        // The order of these branches is the precedence: the cap beats everything, cancel beats
        // receipts, and delivered beats failed beats sent.
        phase == "cap" -> Status("Not sent. Send limit reached for now", "problem", listOf("dismiss"))
        state == 2 -> Status("Cancelled", "muted", emptyList())
        "delivered" in sts -> Status("Delivered", "done", emptyList())
        "failed" in sts -> Status("Not sent. The phone could not send it", "problem", emptyList())
        "sent" in sts -> Status("Sent", "done", emptyList())
        state == 1 -> Status("Sent to phone", "done", emptyList())
        phase == "unreachable" -> Status("Phone unreachable", "problem", listOf("retry", "cancel"))
        phase == "waiting" -> Status("Waiting for the phone", "muted", listOf("cancel"))
        // Example: at = 1000 and now = 4000 gives 3000, which reads as waiting. An explicit
        // "sending" phase stays Sending however long it takes.
        phase != "sending" && now - at >= 3000 -> Status("Waiting for the phone", "muted", listOf("cancel"))
        else -> Status("Sending", "muted", emptyList())
    }

    /** Status of an outgoing SMS, derived from phone delivery receipts. */
    fun smsStatus(sts: List<String>): String = when {
        "delivered" in sts -> "Delivered"
        "failed" in sts -> "Not sent"
        "sent" in sts -> "Sent"
        else -> ""
    }

    /** The copy phase for a pending web-send: waiting while the link is open but the phone is off, unreachable once the ack has timed out, otherwise sending. */
    fun sendPhase(open: Boolean, online: Boolean, timedOut: Boolean): String = when {
        open && !online -> "waiting"
        timedOut -> "unreachable"
        else -> "sending"
    }

    /**
     * Resume point for the hello: the store watermark, lowered to one below the smallest positive
     * pending send seq, never below 0.
     */
    fun helloSince(lastSeq: Long, pendingSendSeqs: List<Long>): Long {
        val positive = pendingSendSeqs.filter { it > 0 }
        if (positive.isEmpty()) return lastSeq
        // Example: lastSeq 100 and pending [0, 42, 57] give 41, so send 42 is replayed. The outer
        // max clamps a negative lastSeq to 0.
        return maxOf(0L, minOf(lastSeq, positive.min() - 1))
    }

    /** Newest incoming-or-call timestamp of a thread, or 0 when it has none. */
    fun newestIncoming(c: Conversation): Long =
        c.items.filter { it.dir == "in" || it.dir == "call" }.maxOfOrNull { it.timestamp } ?: 0L

    /**
     * Build conversation threads from decrypted records (send, call, sms, with st delivery statuses).
     * Threads are keyed by normalized addr and sorted newest-first; send status comes from the phone
     * delivery receipts referencing the send's id; unread count = incoming+call items newer than the
     * read watermark, import-session items excluded.
     */
    fun buildThreads(
        recs: List<DecRecord>,
        contacts: Map<String, String>,
        read: Map<String, Long>,
        phases: Map<String, String>,
        now: Long,
    ): List<Conversation> {
        // pass 1: index delivery statuses by the phone-assigned id they reference
        val sts = HashMap<String, MutableList<String>>()
        // A viewer-sent SMS is shown from its `send` record. The phone's mirror of it, an sms with
        // dir "out" and ref = the send's id, is the same message echoed back: render the send record,
        // drop the mirror. Collect the ids to drop here, in pass 1, so a mirror that comes before its
        // send record is dropped too.
        val echo = HashSet<String>()
        // A "pic" record is the phone's later upload of one part of an mms/msend, ref = that item's id.
        val later = HashMap<String, MutableList<JSONObject>>()
        // Statuses and send ids are collected over all records first, so a receipt or mirror that
        // precedes its send in the list still applies.
        for (c in recs) {
            if (c.kind == "st") {
                val ref = c.payload.optString("ref", "")
                if (ref.isNotEmpty()) sts.getOrPut(ref) { mutableListOf() }.add(c.payload.optString("state"))
            }
            if (c.kind == "send") echo.add(c.id)
            if (c.kind == "msend") echo.add(c.id)
            if (c.kind == "pic") later.getOrPut(c.payload.optString("ref", "")) { mutableListOf() }.add(c.payload)
        }

        val buckets = LinkedHashMap<String, ThreadBucket>()
        for (c in recs) {
            val b = c.payload
            val addr = if (b.has("addr") && !b.isNull("addr")) b.opt("addr").toString() else ""
            // The body's ts wins, then the record's at, then 0. An sms whose ts ends up 0 is
            // dropped as a placeholder below.
            val ts = if (b.has("ts")) b.optLong("ts") else (c.timestamp ?: 0L)
            when (c.kind) {
                "send", "msend" -> {
                    val st = sendStatus(c.state, phases[c.id], sts[c.id] ?: emptyList(), c.timestamp ?: ts, now)
                    addItem(buckets, addr, withParts(MessageItem(c.id, "send", addr, b.optString("body", ""), ts, "web", false, st.label, st.tone, st.actions, c.sequence), b, later[c.id]))
                }
                "call" -> addItem(buckets, addr, MessageItem(c.id, "call", addr, "", ts, null, false, "", seq = c.sequence))
                "sms", "mms" -> {
                    val dir = b.optString("dir")
                    // This continue skips to the next record, so an sms with any other dir is
                    // ignored.
                    if (dir != "in" && dir != "out") continue
                    // A viewer-sent SMS came back as a phone echo mirror (ref = its send id): drop it, the
                    // `send` record already shows it with the live status. A phone-originated out has no
                    // matching ref, so it still renders.
                    val ref = b.optString("ref", "")
                    if (dir == "out" && ref.isNotEmpty() && ref in echo) continue
                    val body = b.optString("body", "")
                    if (isPlaceholder(body, ts)) continue
                    val src = b.optString("src", "").ifEmpty { null }
                    val isCode = dir == "in" && looksLikeCode(body)
                    // Only an outgoing SMS carries a receipt; an incoming text has no status.
                    val smsSt = if (dir == "out") smsStatus(sts[c.id] ?: emptyList()) else ""
                    addItem(buckets, addr, withParts(MessageItem(c.id, dir, addr, body, ts, src, isCode, smsSt, seq = c.sequence), b, later[c.id]))
                }
            }
        }

        val threads = ArrayList<Conversation>()
        for (t in buckets.values) {
            // (ts, seq) order; items without a seq sort last among same-ms items.
            t.items.sortWith(compareBy<MessageItem> { it.timestamp }.thenBy { it.seq ?: Long.MAX_VALUE })
            // The thread address comes from the newest non-send item, falling back to the last
            // item. A bucket is never empty, because addItem always adds the item it creates.
            val newest = t.items.lastOrNull { it.dir != "send" } ?: t.items.last()
            val addr = newest.addr
            // Read marks are keyed by normalized address, the same key as the buckets.
            val mark = read[t.key] ?: 0L
            // exclude src:"import" items from the unread count
            val un = t.items.count { (it.dir == "in" || it.dir == "call") && it.src != "import" && it.timestamp > mark }
            threads.add(Conversation(t.key, addr, contacts[t.key], ArrayList(t.items), un, listOf(addr), false, t.items.filter { it.dir == "in" || it.dir == "call" }.maxOfOrNull { it.timestamp } ?: 0L))
        }
        // newest thread first, by its last item's timestamp; the sort is stable
        if (threads.size > 1) threads.sortByDescending { it.items.last().timestamp }
        return threads
    }

    /**
     * An mms/msend item with its attachments ("pics") as parts, indexed as MediaActivity's "part" extra
     * reads them. A "pic" record brings the uploaded copy of a part: it takes the place of the part with
     * the same pid, or is added. The first voice note gives the ids CommandAction's Voice to Text reads
     * (voiceKey as ReceiptAnalyzer keys a transcript), and the label heads the Home preview.
     */
    private fun withParts(m: MessageItem, b: JSONObject, pics: List<JSONObject>?): MessageItem {
        val refs = ArrayList(MessageFormatter.parseAttachments(b.optJSONArray("pics")))
        for (p in pics.orEmpty()) {
            val r = MessageFormatter.parseAttachment(p.optJSONObject("pic")) ?: continue
            val i = refs.indexOfFirst { it.parentId != null && it.parentId == r.parentId }
            if (i >= 0) refs[i] = r else refs.add(r)
        }
        if (refs.isEmpty()) return m
        val voice = refs.firstOrNull { it.extension == "audio" }
        val label = if (refs[0].mime.contains("vcard")) "Contact Card" else MessageFormatter.attachmentLabel(refs[0])
        return m.copy(parts = refs.mapIndexed { i, r -> Part(i, r) }, label = label, voiceId = voice?.id,
            voiceKey = voice?.parentId?.let { ReceiptAnalyzer.keyOf(m.itemId, it) })
    }

    /** Add an item to the thread of its normalized address; items without an address are dropped. */
    private fun addItem(buckets: LinkedHashMap<String, ThreadBucket>, addr: String, item: MessageItem) {
        if (addr.isEmpty()) return
        buckets.getOrPut(normAddr(addr)) { ThreadBucket(normAddr(addr)) }.items.add(item)
    }

    /**
     * The notification title and text for a paired-device wake (pure). Privacy mode, or a missing
     * address, shows only "MorseHub" with "Incoming call" or "New text". Otherwise it shows the name
     * (or the formatted number) and the text, with a code reduced to "Code received".
     */
    fun noteText(kind: String, addr: String?, body: String?, name: String?, privacy: Boolean): Pair<String, String> {
        if (privacy || addr == null) {
            return "MorseHub" to (if (kind == "call") "Incoming call" else "New text")
        }
        val who = name ?: formatAddr(addr)
        if (kind == "call") return who to "Incoming call"
        // Whitespace is collapsed before the code check and before the text is cut to 200
        // characters, so multi-line bodies become one line.
        val flat = (body ?: "").replace(Regex("""\s+"""), " ").trim()
        val line = if (looksLikeCode(flat)) "Code received" else flat.take(200).ifEmpty { "New text" }
        return who to line
    }

    /**
     * Parse a banner, or null when it has no text or id. The url is kept only when it is https and
     * not the apk download link.
     */
    fun parseBanner(j: JSONObject?): Banner? {
        if (j == null) return null
        val text = j.optString("text", "").trim()
        val id = j.optString("id", "")
        if (text.isEmpty() || id.isEmpty()) return null
        // A missing apps list means the banner applies to every app.
        val apps = j.optJSONArray("apps")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
        val u = j.optString("url", "")
        // The query string is cut off first, so a download link with parameters is still rejected.
        val badUrl = !u.startsWith("https://") || u.substringBefore("?").endsWith("/download/morsehub.apk")
        // Any level other than "warn" is treated as "info".
        return Banner(id, text.take(200), if (j.optString("level") == "warn") "warn" else "info", apps, j.optString("below", "").ifEmpty { null }, if (badUrl) null else u)
    }

    /**
     * True when the banner targets this app and, if it has a below bound, this version is older
     * than that bound. Only an info banner can be dismissed; a warn banner keeps showing.
     */
    fun showBanner(b: Banner?, app: String, version: String, dismissed: Set<String>): Boolean {
        if (b == null) return false
        if (b.apps.isNotEmpty() && app !in b.apps) return false
        if (b.below != null && !versionLess(version, b.below)) return false
        return b.level != "info" || b.id !in dismissed
    }

    private fun versionParts(v: String): List<Int> =
        v.trim().split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    fun versionLess(a: String, b: String): Boolean {
        val av = versionParts(a); val bv = versionParts(b)
        // The shorter version is padded with zeros, so "1.2" and "1.2.0" compare equal and neither
        // is less.
        for (i in 0 until maxOf(av.size, bv.size)) {
            val x = av.getOrElse(i) { 0 }; val y = bv.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    /** The phone-app-outdated notice, or null when there is no phone entry or the installed version is not below the latest. Without both versions the notice is shown without them. */
    fun phoneOutdated(j: JSONObject?): String? {
        val p = j?.optJSONObject("phone") ?: return null
        val have = p.optString("have", ""); val latest = p.optString("latest", "")
        val both = have.isNotEmpty() && latest.isNotEmpty()
        // With both versions present, the notice shows only when have is strictly older than
        // latest.
        if (both && !versionLess(have, latest)) return null
        val detail = if (both) " (${have}, newest is ${latest})" else ""
        return "The MorseHub app on your phone is out of date${detail}. Update it on the phone."
    }

    /** The paired-device label, derived from the phone model. Strips unexpected characters and
     *  bounds it to 40 characters. */
    fun deviceLabel(model: String?): String {
        val m = (model ?: "").replace(Regex("[^\\w .,()/-]"), "").trim().take(40)
        return if (m.isEmpty()) "MorseHub Viewer" else "Viewer on $m"
    }
}
