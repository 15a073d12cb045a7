/*
 * Validates, parses, encodes and phrases a pickup schedule made of plans of minute-of-day windows,
 * with one plan (or none) for each of the seven weekdays. parseState filters and orders records,
 * then folds them into a Snapshot through parseRecord and its nested parsers, and any bad required
 * field drops the whole record. parseSchedule runs validateSchedule, so stored schedules meet the
 * same limits as edits. buildStatus turns a Snapshot plus connection flags into the
 * ScheduleSnapshot shown on screen, with stateLine and messageFor supplying the text. Edits go the
 * other way: validatePlans reports editor errors, plansToJson and daysToJson encode them, and
 * buildSignedRequest wraps an operation for PairingCrypto.
 */
package app.core

import app.lists.CommonUtils
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import model.HandInfo
import model.PlanError
import model.SetupInfo
import model.VerifyInfo
import org.json.JSONArray
import org.json.JSONObject

internal object PickupSchedule {
    /**
     * Up to four leading digits, then at most three dot-separated groups of up to six digits;
     * "12.3.4" matches and "1.2.3.4.5" does not.
     */
    val VERSION_PATTERN = Regex("^\\d{1,4}(\\.\\d{1,6}){0,3}$")
    /**
     * Ten digits where the first and fourth digits are 2 to 9, so "2125551234" passes and
     * "1125551234" fails.
     */
    val US_PHONE_PATTERN = Regex("^[2-9]\\d{2}[2-9]\\d{6}$")
    val E164_PATTERN = Regex("^\\+?\\d{3,15}$")
    /**
     * Plan ids are 1 to 8 lowercase letters or digits; both parsing and validateSchedule enforce
     * this.
     */
    val PLAN_ID_PATTERN = Regex("^[a-z0-9]{1,8}$")
    val LOCK_REASONS = setOf("service", "noticket", "noring")
    val FORWARD_STATES = setOf("off", "on", "turning_on", "turning_off", "unsure")
    val HOLD_REASONS = setOf("away", "signal", "carrier", "flap", "perm", "call", "test", "read")
    val CARRIER_STATES = setOf("supported", "beta", "beta_ok", "beta_failed")
    val PICKUP_OPS = setOf(
        "hand", "sched_on", "sched", "forget", "setup", "seen",
        "rename", "beta", "beta_seen"
    )
    val SEND_FAILURES = setOf("role", "scope", "pkreq", "offline", "phone_old", "rate")
    val PLAN_FAILURES = setOf(
        "role", "scope", "offline", "phone_old", "who", "cap", "noself"
    )
    private val RETRY_BLOCKED_REASONS = listOf(
        "sealed", "stale", "bad", "who", "nosetup", "carrier", "changed", "busy", "num", "cap", "perm",
        "tok", "service"
    )
    val WEEKDAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    /**
     * Schedule is off, with one plan "a" covering minutes 480 to 1020 (8:00 AM to 5:00 PM). The
     * day list follows WEEKDAYS order, so Monday to Friday use "a" and the weekend has no plan.
     */
    val DEFAULT_SCHEDULE = Schedule(
        false, listOf(Plan("a", "Weekdays", listOf(480 to 1020))),
        listOf("a", "a", "a", "a", "a", null, null)
    )

    /**
     * Returns the first problem found, or null. Plans are checked one by one, then names are
     * compared across plans. The window index is -1 when the error concerns the whole plan; the
     * last string is the field the error belongs to.
     */
    @JvmStatic
    fun validatePlans(plans: List<Plan>): PlanError? {
        plans.forEachIndexed { planIndex, plan ->
            if (cleanName(24, plan.name) == null) {
                return PlanError(planIndex, -1, "Name this schedule", "name")
            }
            val windows = plan.windows
            if (windows.isEmpty()) {
                return PlanError(planIndex, -1, "Add at least one time", "add")
            }
            windows.forEachIndexed { windowIndex, (startTime, endTime) ->
                if (startTime >= endTime) {
                    return PlanError(planIndex, windowIndex, "End must be after start", "to")
                }
            }
            // Sorted by start, keeping each window's original position for the error
            val sorted = windows.withIndex().sortedBy { it.value.first }
            for (index in 1 until sorted.size) {
                // Only true overlaps fail here; touching windows such as (480,600) and (600,720)
                // pass this check.
                if (sorted[index].value.first < sorted[index - 1].value.second) {
                    return PlanError(planIndex, sorted[index].index, "Times overlap", "from")
                }
            }
            // The limit counts windows after touching ones are joined, so five entries with one
            // touching pair still pass; the error points at the plan's last window.
            if (mergeWindows(windows).size > 4) {
                return PlanError(planIndex, windows.size - 1, "Up to 4 times a day", "from")
            }
        }
        val names = HashMap<String, Int>()
        plans.forEachIndexed { index, plan ->
            val key = (cleanName(24, plan.name) ?: "").lowercase(Locale.ROOT)
            if (names.put(key, index) != null) {
                return PlanError(index, -1, "Another schedule has this name", "name")
            }
        }
        return null
    }

    @JvmStatic
    fun cleanName(maxLength: Int, value: String): String? {
        // Control characters are removed anywhere in the string before trimming, so "\tHome\n"
        // becomes "Home". The length limit applies to the cleaned text.
        val cleaned = value.filterNot(Char::isISOControl).trim()
        return if (cleaned.isEmpty() || cleaned.length > maxLength) null else cleaned
    }

    @JvmStatic
    fun daysToJson(days: List<String?>): JSONArray {
        val array = JSONArray()
        // Days without a plan are written as JSON null, so the array keeps one slot per weekday in
        // order.
        days.forEach { array.put(it ?: JSONObject.NULL) }
        return array
    }

    // Joins windows where one ends exactly when the next starts
    @JvmStatic
    fun mergeWindows(windows: List<Pair<Int, Int>>): ArrayList<Pair<Int, Int>> {
        val merged = ArrayList<Pair<Int, Int>>()
        // Sorting first lets input order vary: [(600,720),(480,600)] gives [(480,720)].
        // Overlapping windows that don't touch exactly stay as separate entries.
        for (window in windows.sortedBy { it.first }) {
            val last = merged.lastOrNull()
            if (last != null && last.second == window.first) {
                merged[merged.size - 1] = last.first to window.second
                continue
            }
            merged.add(window)
        }
        return merged
    }

    private fun parseRecord(value: JSONObject?): Snapshot? {
        // Only version 1 records are read, and their revision must be at least 1.
        if (value == null || value.optInt("v") != 1) return null
        val rev = MessageFormatter.optLong("rev", value)?.takeIf { it >= 1 } ?: return null
        val zone = MessageFormatter.optString("tz", value) ?: return null
        val sched = parseSchedule(value.optJSONObject("sched")) ?: return null
        val forward = MessageFormatter.optString("fwd", value)?.takeIf { it in FORWARD_STATES } ?: return null
        val by = MessageFormatter.optString("by", value)?.takeIf { it in setOf("hand", "sched", "none") } ?: return null
        // A missing or JSON-null setup is allowed, but a setup object that fails parseSetup
        // rejects the whole record.
        val setup = if (value.isNull("setup") || !value.has("setup")) null
            else parseSetup(value.optJSONObject("setup")) ?: return null
        // verify and test are optional in the same way: absent gives null, present but invalid
        // drops the record.
        val verify = value.optJSONObject("verify")?.let { parseVerify(it) ?: return null }
        val test = value.optJSONObject("test")?.let { parseTest(it) ?: return null }
        val handObj = value.optJSONObject("hand")
        val hand = handObj?.let { obj ->
            obj.optBoolean("on")
            HandInfo(MessageFormatter.optLong("until", obj))
        }
        MessageFormatter.optLong("ts", value)
        val want = value.optBoolean("want")
        val next = MessageFormatter.optLong("next", value)
        // An unknown hold reason becomes null instead of rejecting the record.
        val hold = MessageFormatter.optString("hold", value)?.takeIf { it in HOLD_REASONS }
        MessageFormatter.optLong("at", value)
        MessageFormatter.optLong("away", value)
        return Snapshot(
            rev = rev, timeZone = zone, setup = setup, verify = verify, test = test, hand = hand,
            schedule = sched, want = want, by = by, next = next, forward = forward, hold = hold
        )
    }

    private fun parseSetup(value: JSONObject?): SetupInfo? {
        value ?: return null
        val bid = MessageFormatter.optString("bid", value) ?: return null
        val name = cleanName(30, MessageFormatter.optString("name", value) ?: "") ?: return null
        val num = MessageFormatter.optString("num", value)?.takeIf { US_PHONE_PATTERN.matches(it) } ?: return null
        // Unlike num, a missing or malformed personal number only leaves self null.
        val self = MessageFormatter.optString("self", value)?.takeIf { US_PHONE_PATTERN.matches(it) }
        // The original number is only checked, not kept
        MessageFormatter.optString("orig", value)?.takeIf {
            it == "none" || it == "unknown" || E164_PATTERN.matches(it)
        } ?: return null
        // A carrier object with a known state is required. A blank carrier name falls back to
        // "your carrier", and a missing id becomes empty.
        val carrier = value.optJSONObject("carrier")?.let { carrier ->
            val state = MessageFormatter.optString("st", carrier)?.takeIf { it in CARRIER_STATES } ?: return@let null
            StatusInfo(
                MessageFormatter.optString("id", carrier).orEmpty(),
                MessageFormatter.optString("name", carrier)?.takeIf { it.isNotBlank() } ?: "your carrier", state
            )
        } ?: return null
        return SetupInfo(bid, name, num, self, carrier)
    }

    private fun parseVerify(value: JSONObject): VerifyInfo? {
        val state = MessageFormatter.optString("st", value)
            ?.takeIf { it == "calling" || it == "failed" || it == "text" } ?: return null
        val token = MessageFormatter.optString("tok", value).orEmpty()
        val number = MessageFormatter.optString("num", value).orEmpty()
        MessageFormatter.optLong("until", value)
        return VerifyInfo(state, token, number, MessageFormatter.optString("err", value))
    }

    private fun parseTest(value: JSONObject): StatusInfo? {
        val state = MessageFormatter.optString("st", value)?.takeIf { it in setOf("ready", "ok", "failed") } ?: return null
        MessageFormatter.optLong("until", value)
        return StatusInfo(state, MessageFormatter.optString("err", value))
    }

    private fun parseSchedule(value: JSONObject?): Schedule? {
        value ?: return null
        val planArray = value.optJSONArray("plans") ?: return null
        val dayArray = value.optJSONArray("days") ?: return null
        // Lengths are checked before any plan is parsed: 1 to 8 plans and exactly 7 day slots.
        if (planArray.length() !in 1..8 || dayArray.length() != 7) return null
        val plans = (0 until planArray.length()).map {
            parsePlan(planArray.optJSONObject(it)) ?: return null
        }
        // Day ids that match no plan are not caught here; validateSchedule's "day" rule rejects
        // them below.
        val days = (0 until 7).map { if (dayArray.isNull(it)) null else dayArray.optString(it) }
        // Parsed schedules must pass the same rules as edits, including the 4096-byte limit;
        // otherwise parsing yields null and the record is dropped.
        return Schedule(value.optBoolean("on"), plans, days).takeIf { validateSchedule(it) == null }
    }

    private fun parsePlan(value: JSONObject?): Plan? {
        value ?: return null
        return Plan(
            MessageFormatter.optString("id", value)?.takeIf { PLAN_ID_PATTERN.matches(it) } ?: return null,
            cleanName(24, MessageFormatter.optString("name", value) ?: "") ?: return null,
            parseWindows(value.optJSONArray("win") ?: return null) ?: return null
        )
    }

    private fun parseWindows(array: JSONArray): List<Pair<Int, Int>>? {
        return (0 until array.length()).map {
            // Each window must be a two-element array of numbers. toInt truncates, so 480.9 reads
            // as 480, and range and order checks are left to validateSchedule.
            val window = array.optJSONArray(it) ?: return null
            if (window.length() != 2) return null
            (window.opt(0) as? Number)?.toInt()?.let { startTime ->
                (window.opt(1) as? Number)?.toInt()?.let { endTime -> startTime to endTime }
            } ?: return null
        }
    }

    /**
     * Writes the id, name and win shape that parsePlan reads, with each window as a two-number
     * array.
     */
    @JvmStatic
    fun plansToJson(plans: List<Plan>): JSONArray =
        JSONArray(plans.map { plan ->
            JSONObject().put("id", plan.planId).put("name", plan.name)
                .put("win", JSONArray(plan.windows.map { JSONArray(listOf(it.first, it.second)) }))
        })

    @JvmStatic
    fun toTenDigits(value: String?): String? {
        // Keeps digits only, so "+1 (212) 555-1234" becomes "2125551234". Any other length gives
        // null, and area codes are not checked.
        val digits = (value ?: "").filter(Char::isDigit)
        val number = when {
            digits.length == 11 && digits[0] == '1' -> digits.drop(1)
            digits.length == 10 -> digits
            else -> return null
        }
        return number
    }

    @JvmStatic
    fun validateSchedule(value: Schedule): String? {
        val plans = value.plans
        if (plans.size !in 1..8) return "plans"
        if (value.days.size != 7) return "days"
        if (plans.map { it.planId }.toSet().size != plans.size) return "id"
        // Ids must be unique, and names must be unique ignoring case.
        if (plans.map { it.name.lowercase(Locale.ROOT) }.toSet().size != plans.size) return "name"
        plans.forEach { plan ->
            if (!PLAN_ID_PATTERN.matches(plan.planId) || cleanName(24, plan.name) != plan.name) return "plan"
            if (plan.windows.size !in 1..4) return "win"
            // Windows must be listed in start order with each one starting after the previous end.
            // So (480,600),(600,720) gives "order" here, and a start of 1440 can never pass
            // because end must be larger and at most 1440.
            var previousEnd = -1
            plan.windows.forEach { (startTime, endTime) ->
                if (startTime !in 0..1440 || endTime !in 0..1440 || startTime >= endTime ||
                    startTime <= previousEnd
                ) return "order"
                previousEnd = endTime
            }
        }
        val ids = plans.map { it.planId }.toSet()
        // Every non-null day must name one of the plan ids.
        if (value.days.any { it != null && it !in ids }) return "day"
        // The size is the byte length of the compact JSON of plans, days and on; above 4096 bytes
        // the result is "size".
        val encoded = JSONObject().put("plans", plansToJson(plans))
            .put("days", daysToJson(value.days)).put("on", value.on).toString().toByteArray()
        return "size".takeIf { encoded.size > 4096 }
    }

    fun messageFor(reason: String?, name: String): String {
        // Maps a failure code to user text, using name for "carrier" and "who". A null or unknown
        // code falls through to the generic message.
        return when (reason) {
            "role", "scope" -> "This device can't change this"
            "offline" -> "MorseHub phone is offline · Nothing changed"
            "noKey" -> "Waiting for key from MorseHub phone · Nothing changed"
            "notLive" -> "This Client is offline · Nothing changed"
            "timeout" -> "MorseHub phone didn't answer · Nothing changed"
            "sealed" -> "Reopen MorseHub, then retry"
            "pkreq" -> "Reopen MorseHub, then retry"
            "rate" -> "Too many changes this minute · Nothing changed · Retry soon"
            "cap" -> "Too many tries today · Retry tomorrow"
            "nosetup" -> "Set up Pick Up Calls in MorseHub Client first"
            "carrier" -> "Try It (Beta) first in MorseHub Client on $name"
            "phone_old" -> "Update MorseHub Host to use this · Nothing changed"
            "service" -> "Test line is unavailable · Retry later"
            "busy" -> "MorseHub phone is busy · Retry when no call or check is running"
            "who" -> "Only MorseHub Client on $name can do this"
            "noself" -> "MorseHub phone doesn't have your personal number · Set up again"
            "blob" -> "MorseHub phone doesn't have your personal number · Set up again"
            "changed" -> "Someone changed the schedule · Here is the new one"
            "num" -> "Use a 10-digit US or Canada number, not this phone's"
            "tok" -> "That check ran out · Start it again"
            "perm" -> "MorseHub Host needs the Phone Calls permission"
            "bad" -> "MorseHub Host didn't understand this · Update it, then retry"
            "stale" -> "A clock is off · Nothing changed"
            else -> "Nothing changed · Retry"
        }
    }

    @JvmStatic
    fun parseNumber(value: String?): String? {
        var digits = (value ?: "").filter(Char::isDigit)
        // An 11-digit input starting with 1 loses the country code first, so "1 212 555 1234" is
        // checked as "2125551234".
        if (digits.length == 11 && digits[0] == '1') digits = digits.drop(1)
        // Unlike toTenDigits, this also requires area and exchange codes starting 2-9, and it
        // rejects input that MessageFormatter.emergencyNumberOf matches.
        return if (MessageFormatter.emergencyNumberOf(value.orEmpty()) == null && US_PHONE_PATTERN.matches(digits)) digits else null
    }

    /**
     * Any null argument leaves its placeholder in the text unchanged.
     */
    fun fillTemplate(
        text: String, phone: String? = null, carrier: String? = null, name: String? = null,
        time: String? = null
    ) = text.replace("<phone name>", phone ?: "<phone name>").replace("<carrier name>", carrier ?: "<carrier name>")
        .replace("<name>", name ?: "<name>").replace("<time>", time ?: "<time>")

    /**
     * Suggests an hour after the latest end, with the start capped at 1380 and the end at 1440. A
     * latest end of 1020 gives (1080,1140), 1400 gives (1380,1440), and no windows gives
     * (540,1020).
     */
    fun suggestWindow(windows: List<Pair<Int, Int>>) =
        windows.maxOfOrNull { it.second }?.let { end ->
            minOf(end + 60, 1380).let { startTime -> startTime to minOf(startTime + 60, 1440) }
        } ?: (540 to 1020)

    // One window of a plan as the editor's time fields show it, "8:00 AM to 5:00 PM"; 1440 (the end
    // of the day) reads as 12:00 AM.
    fun formatWindow(startTime: Int, endTime: Int) =
        CommonUtils.formatMinutesOfDay(startTime) + " to " + CommonUtils.formatMinutesOfDay(endTime)

    /**
     * The weekday is added only when until falls on a different local date from now in zone,
     * giving "Tue 7:30 AM" instead of "7:30 AM".
     */
    fun formatUntil(until: Long, now: Long, zone: ZoneId): String {
        val local = Instant.ofEpochMilli(until).atZone(zone)
        val datePart = if (local.toLocalDate() != Instant.ofEpochMilli(now).atZone(zone).toLocalDate())
            "${DateTimeFormatter.ofPattern("EEE", Locale.US).format(local)} " else ""
        return datePart + DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(local)
    }

    /**
     * True only when the setup belongs to bid and no verification is pending.
     */
    fun isSetupFor(state: Snapshot?, bid: String) =
        state != null && state.setup?.bid == bid && state.verify == null

    // Keeps the newest valid record; a first revision without setup always replaces the current one
    fun parseState(records: ArrayList<DecRecord>): Snapshot? =
        records.filter { it.kind == "pku" && it.author == "p" }
            .sortedWith(compareBy<DecRecord>({ it.timestamp }, { it.id }))
            .fold(null as Snapshot?) { current, record ->
                val parsed = parseRecord(record.payload) ?: return@fold current
                // Records are sorted by timestamp, then id, so a later record with an equal
                // revision wins. With current at rev 5, a rev 3 record is ignored unless it is rev
                // 1 without setup, which resets the state. Unparseable records leave current as it
                // is.
                when {
                    current == null -> parsed
                    parsed.rev == 1L && parsed.setup == null -> parsed
                    parsed.rev >= current.rev -> parsed
                    else -> current
                }
            }

    private fun stateLine(state: Snapshot, phone: String, now: Long): String {
        val where = state.forward
        // A hold reason takes priority over every other line, then come the transitional forward
        // states, then the manual or scheduled wording.
        val line = when (state.hold) {
            "away" -> fillTemplate("Paused: <phone name> unreachable for 10 minutes · Calls go to voicemail until it's back", phone)
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
            "signal" -> "Waiting for signal on MorseHub phone"
            "carrier" -> "Carrier didn't take the change · Retrying · Voicemail still works"
            "perm" -> "MorseHub Host needs the Phone Calls permission"
            "flap" -> "Paused up to an hour: switched too often · Voicemail still works"
            "call" -> "Switches when the current call ends"
            "read" -> if (where == "on" || where == "unsure") {
                "MorseHub couldn't check where busy calls go, so nothing changed"
            } else {
                "MorseHub couldn't check where busy calls go, so nothing changed · Pickup is off"
            }
            else -> null
        }
        if (line != null) return line
        if (where == "turning_on") return "Turning On"
        if (where == "turning_off") return "Turning Off"
        if (where == "unsure" && state.want) return "On · Carrier hasn't confirmed yet"
        // An invalid stored zone id falls back to the device's default zone rather than failing.
        val zone = try { ZoneId.of(state.timeZone) } catch (_: Exception) { ZoneId.systemDefault() }
        return when (state.by) {
            "hand" -> state.hand?.until?.let {
                fillTemplate(
                    if (state.want) "On until <time>, then the schedule"
                    else "Off until <time>, then the schedule",
                    time = formatUntil(it, now, zone)
                )
            } ?: if (state.want) "On" else "Off"
            "sched" -> state.next?.let {
                fillTemplate(
                    if (state.want) "On by schedule until <time>"
                    else "Off by schedule until <time>",
                    time = formatUntil(it, now, zone)
                )
            } ?: if (state.want) "On by schedule" else "Off by schedule"
            else -> "Off"
        }
    }

    /**
     * Null without setup; otherwise the phone's bid and forwarding number joined by "|", so
     * changing either gives a new key.
     */
    fun stateKey(state: Snapshot?) = state?.setup?.let { "${it.bid}|${it.num}" }

    /**
     * Combines the snapshot with connection flags into one ScheduleSnapshot. Fields that depend on
     * setup are null or false when no phone is set up.
     */
    fun buildStatus(
        state: Snapshot?, phoneBid: String, now: Long, live: Boolean, phoneLive: Boolean, ready: Boolean,
        changing: Boolean, problem: String?, sequence: Int, conflict: Boolean, banner: String?
    ): ScheduleSnapshot {
        val setup = state?.setup
        val itsOwn = setup != null && setup.bid == phoneBid
        // The Client's own connection is reported first, then the phone's, then the missing key.
        val question = if (!live) "This Client is offline · Changes wait until it reconnects"
            else if (!phoneLive) "MorseHub phone is offline · Changes wait until it reconnects"
            else if (!ready) "Waiting for key from MorseHub phone" else null
        val status = when {
            setup == null -> messageFor("nosetup", "another phone")
            setup.carrier.state == "beta" || setup.carrier.state == "beta_failed" ->
                messageFor("carrier", setup.name)
            else -> null
        }
        val phone = setup?.name ?: "another phone"
        // An ongoing change outranks the connection question, which outranks the caller's problem
        // text.
        val phrase = if (changing) "Changing on MorseHub phone" else question ?: problem ?: ""
        // Beta carrier states replace the state line, so a phone still on "beta" shows "<carrier>
        // not tested yet" whatever its forwarding state.
        val line = if (state != null && setup != null) {
            val carrier = setup.carrier
            when (carrier.state) {
                "beta" -> fillTemplate("<carrier name> not tested yet", carrier = carrier.name)
                "beta_failed" -> fillTemplate(
                    "Didn't work with <carrier name> · Voicemail is back as it was", carrier = carrier.name
                )
                else -> stateLine(state, if (itsOwn) "this phone" else setup.name, now)
            }
        } else {
            "Answer Personal Calls Here"
        }
        val want = state != null && state.want
        val scheduleOn = state?.schedule?.on == true
        val calls = setup?.let {
            // A number "2125551234" becomes "Calls go to <name> (ending 1234)".
            fillTemplate("Calls go to <phone name> (<last4>)", it.name)
                .replace("<last4>", "ending " + it.num.takeLast(4))
        }
        // Counts as beta for any of the three beta states, including a passed beta, so it is
        // broader than the status check above.
        val beta = setup != null && setup.carrier.state in setOf("beta", "beta_failed", "beta_ok")
        val help = setup?.let {
            fillTemplate(
                "Answer on <phone name> moves the call there\nVoicemail lets it ring out\nDeclining on your personal phone sends it to <phone name>\nNo answer goes to <phone name>'s voicemail",
                if (!itsOwn) it.name else "this phone"
            )
        }
        return ScheduleSnapshot(
            state, itsOwn, line, want, scheduleOn, question, status, changing, phrase, calls, beta, help,
            sequence, phone, conflict, banner
        )
    }

    /**
     * Returns null when there is no phone bid, no key, or an operation outside PICKUP_OPS.
     */
    fun buildSignedRequest(
        keys: Map<Int, ByteArray>, phoneBid: String, op: String, fields: JSONObject, now: Long
    ): JSONObject? {
        if (phoneBid.isEmpty() || keys.isEmpty() || op !in PICKUP_OPS) return null
        // Uses the first key in the map's iteration order, and its id goes into the encrypted
        // envelope.
        val keyId = keys.keys.first()
        val payload = JSONObject().put("v", 1).put("op", op).put("ts", now).put("app", "viewer")
        // Caller fields cannot override v, op, ts or app; any other field is copied as given.
        fields.keys().forEach {
            if (it !in setOf("v", "op", "ts", "app")) payload.put(it, fields.get(it))
        }
        val key = keys.getValue(keyId)
        // The payload text is handed to PairingCrypto.encryptPayload with the phone bid, a fresh
        // PairingCrypto.randomId() and the "pkreq" kind.
        return PairingCrypto.encryptPayload(
            key, phoneBid, PairingCrypto.randomId(), "pkreq", keyId, payload.toString()
        )
    }
}
