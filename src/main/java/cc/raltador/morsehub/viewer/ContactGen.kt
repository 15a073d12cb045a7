package cc.raltador.morsehub.viewer

import org.json.JSONArray

/** One generation's contact-sync part assembly for pickContacts. */
class ContactGen(val parts: Int) { val got = HashMap<Int, JSONArray>() }
