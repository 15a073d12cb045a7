package app.core

import org.json.JSONObject

// Settings a viewer may change on the phone, their allowed values, and the
// sealed request that carries a change.
object PhoneSettings {
    // Dotted version number of up to four parts.
    val versionPattern = Regex("^\\d{1,4}(\\.\\d{1,6}){0,3}$")

    // Reply codes from the phone (see errorMessage).
    val sendFailures = setOf("role", "scope", "pset", "offline", "phone_old", "rate")

    // Setting whitelist with per-setting value-shape validation - anything
    // else is refused.
    @JvmStatic
    fun isValidValue(value: Any?, name: String?): Boolean = when (name) {
        "callsOn" -> value is Boolean
        "dirOn" -> value is Boolean
        "dirRead" -> value is Boolean
        "dirTyping" -> value is Boolean
        // Only switching it on may be sent.
        "dirUnhook" -> value == true
        "pm" -> value is String && value in modes
        else -> false
    }

    // The allowed values of "pm".
    val modes: List<String> = listOf("arrival", "demand")
    val hints: Map<String, String> = mapOf(
        "arrival" to "",
        "demand" to "Upload when a computer asks · Saves data"
    )

    // The state's value when it holds a valid value for this key, else the
    // caller's fallback.
    fun pickBoolean(state: SettingChange?, key: String, fallback: Boolean?): Boolean? =
        if (state != null && state.key == key && isValidValue(state.value, key)) state.value as Boolean else fallback

    // User-facing text for a failed settings change.
    fun errorMessage(errorCode: String?, sealed: String?): String = when {
        errorCode == "noKey" -> "Waiting for key from MorseHub phone · Nothing changed"
        errorCode == "stale" -> "A clock is off · Nothing changed"
        // This has to come before the plain "bad" case, because when takes the first match.
        errorCode == "bad" && sealed == "dirOn" ->
            "The phone has to check its number first · Turn MorseHub Direct (Beta) on once on the phone"
        errorCode == "bad" -> "MorseHub Host doesn't know this setting · Update it, then retry"
        errorCode == "phone_old" -> "Update MorseHub Host to change this here · Nothing changed"
        // A failure on "sealed" or "pset" shows the same text.
        errorCode == "sealed" -> "MorseHub phone couldn't check this · Reopen MorseHub, then retry"
        errorCode == "pset" -> "MorseHub phone couldn't check this · Reopen MorseHub, then retry"
        errorCode == "notLive" -> "This Client is offline · Nothing changed"
        errorCode == "rate" -> "Too many changes this minute · Nothing changed · Retry soon"
        errorCode == "scope" -> "This Client can't change phone settings"
        errorCode == "role" -> "This Client can't change phone settings"
        errorCode == "offline" -> "MorseHub phone is offline · Nothing changed"
        errorCode == "timeout" -> "MorseHub phone didn't answer · Nothing changed"
        else -> "Nothing changed · Retry"
    }

    // A sealed settings request, using the first key of the map; null when
    // there is no uid or key, or the value is not allowed.
    @JvmStatic
    fun buildRequest(
        keys: HashMap<Int, ByteArray>,
        uid: String,
        set: String,
        value: Any,
        now: Long
    ): JSONObject? {
        // A set or value that is not on the whitelist yields null before any crypto is done.
        if (uid.isEmpty() || !isValidValue(value, set) || keys.isEmpty()) return null
        // The same epoch picks the key and is passed to seal, so key and epoch always match.
        val epoch = keys.keys.first()
        val plain = JSONObject()
            .put("v", 1)
            .put("set", set)
            .put("val", value)
            .put("ts", now)
            .put("app", "viewer")
        // A new nonce is drawn for every request, so sealing the same change twice gives different
        // output.
        val nonce = PairingCrypto.randomId()
        // getValue can't fail here, because the epoch was taken from this map.
        return PairingCrypto.encryptPayload(keys.getValue(epoch),
            uid, nonce, "pset", epoch, plain.toString())
    }
}
