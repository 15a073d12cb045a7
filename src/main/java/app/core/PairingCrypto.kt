/*
 * Handles the cryptography of pairing: parsing a typed pairing code into a Challenge, unwrapping a
 * key sent through an ephemeral P-256 ECDH exchange, and sealing or opening JSON payloads with
 * AES-GCM. Every cipher call goes through aesGcmCrypt, and each payload's associated data binds
 * dest, kind, id and key version, so all of these must match on both sides. Shared state is one
 * SecureRandom for IVs and ids, plus lazily built curve parameters used to rebuild a peer's public
 * point.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Arrays
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import pairing.Challenge

object PairingCrypto {

    fun encryptPayload(
        key: ByteArray,
        dest: String,
        id: String,
        kind: String,
        keyVersion: Int,
        payloadJson: String
    ): JSONObject {
        // A fresh random 12-byte IV is drawn on every call, because GCM must never reuse an IV
        // under the same key.
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        // decryptPayload fills the dest slot from its own dest argument and the id slot
        // from the "id" field written below. Its caller must therefore pass the value given here
        // as dest, or the tag check fails.
        val aad = buildAad(dest, kind, id, keyVersion)

        // Pad up to the next multiple of 64 bytes
        val raw = payloadJson.toByteArray(Charsets.UTF_8)
        val block = 64
        // Example: 100 bytes becomes (100 + 63) / 64 * 64 = 128, exactly 64 stays 64, and empty
        // JSON still pads to 64, so sizes leak only in 64-byte steps.
        val padLen = (raw.size.coerceAtLeast(1) + block - 1) / block * block
        val padded = ByteArray(padLen).also { buf ->
            // Fill with ASCII spaces
            Arrays.fill(buf, ' '.code.toByte())
            System.arraycopy(raw, 0, buf, 0, raw.size)
        }

        val ciphertext = aesGcmCrypt(Cipher.ENCRYPT_MODE, key, iv, aad, padded)

        // dest itself is not sent. Only id, kind, key version, IV and ciphertext travel, with
        // binary fields in base64url without padding.
        return JSONObject().apply {
            put("id", id)
            put("k", kind)
            put("kv", keyVersion)
            put("iv", base64UrlEncode(iv))
            put("ct", base64UrlEncode(ciphertext))
        }
    }

    fun decryptPayload(
        key: ByteArray,
        dest: String,
        payload: JSONObject
    ): JSONObject {
        // getString and getInt throw JSONException when a field is missing.
        val id = payload.getString("id")
        val kind = payload.getString("k")
        val kv = payload.getInt("kv")

        val iv = base64UrlDecode(payload.getString("iv"))
        val aad = buildAad(dest, kind, id, kv)

        val ciphertext = base64UrlDecode(payload.getString("ct"))
        // A wrong key, wrong dest or any altered field makes the GCM tag check throw before any
        // text is parsed.
        val pt = aesGcmCrypt(Cipher.DECRYPT_MODE, key, iv, aad, ciphertext)
        // trim(' ') strips only spaces, the padding added by encryptPayload; JSON tolerates the
        // surrounding whitespace anyway.
        val text = String(pt, Charsets.UTF_8).trim(' ')
        return JSONObject(text)
    }

    fun decryptWithEcdh(
        dest: String,
        epk: JSONObject,
        devicePriv: PrivateKey,
    ): ByteArray {
        val bid = epk.getString("bid")
        val kv = epk.getInt("kv")
        val ka = KeyAgreement.getInstance("ECDH").apply { init(devicePriv) }
        val epkPub = base64UrlDecode(epk.getString("epk"))
        // Expects an uncompressed point: the byte 0x04 followed by a 32-byte X and a 32-byte Y.
        require(epkPub.size == 65 && epkPub[0].toInt() == 0x04) { "bad P-256 point" }
        val x = BigInteger(1, epkPub.copyOfRange(1, 33))
        val y = BigInteger(1, epkPub.copyOfRange(33, 65))
        val factory = KeyFactory.getInstance("EC")
        // The first access to curveSpec generates a throwaway key pair to obtain the P-256
        // parameters.
        val srvPub = factory.generatePublic(ECPublicKeySpec(ECPoint(x, y), curveSpec.value as ECParameterSpec)) as ECPublicKey
        ka.doPhase(srvPub, true)
        // This associated data differs from buildAad: it carries bid in place of kind and id, and
        // it is also used as the HKDF info.
        val aad = "mh1|$dest|$bid|$kv".toByteArray(Charsets.UTF_8)
        val sharedSecret = ka.generateSecret()
        val info = "mh1-wrap".toByteArray(Charsets.UTF_8)
        // HKDF-SHA256: extract with "mh1-wrap" as salt, then expand one block with the AAD as info
        val mac = Mac.getInstance("HmacSHA256")
        val prk = mac.run {
            init(SecretKeySpec(info, "HmacSHA256"))
            doFinal(sharedSecret)
        }
        val okm = mac.run {
            init(SecretKeySpec(prk, "HmacSHA256"))
            doFinal(aad + byteArrayOf(1))
        }

        // One HMAC-SHA256 block gives 32 bytes of output, and the first 16 form an AES-128 key.
        val aesKey = okm.copyOf(16)
        val iv = base64UrlDecode(epk.getString("iv"))
        val ciphertext = base64UrlDecode(epk.getString("ct"))
        return aesGcmCrypt(Cipher.DECRYPT_MODE, aesKey, iv, aad, ciphertext)

    }

    fun parsePairingCode(input: String): Challenge {
        // "M1" + 13 chars bid + 26 base32 secret + 1 key version char
        val trimmed = input.trim()
        val normalized = normalizePairingText(trimmed.substringAfter('#', trimmed))
        // 2 + 13 + 26 + 1 = 42 characters after normalising.
        require(normalized.length == 2 + 13 + 26 + 1 && normalized.startsWith("M1")) { "not a pairing code" }
        val keyLetter = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(normalized[41])
        // An index below 1 rejects both characters outside the alphabet (-1) and the first symbol,
        // 0.
        if (keyLetter < 1) throw IllegalArgumentException("bad key version")
        val bid = normalized.substring(2,15)
        val base32Data = normalized.substring(15,41)

        val out = ByteArrayOutputStream()

        // Crockford-style base32 decode
        var bits = 0; var value = 0;
        for (ch in normalizePairingText(base32Data)) {
            val idx = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".indexOf(ch)
            if (idx < 0) throw IllegalArgumentException("bad base32")
            // 26 characters carry 130 bits. A byte is written each time 8 bits collect, which
            // yields 16 bytes and leaves 2 bits in value; those 2 bits must be zero.
            value = (value shl 5) or idx
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((value ushr bits) and 0xFF)
                value = value and ((1 shl bits) - 1)
            }
        }
        if (value != 0) throw IllegalArgumentException("bad base32 padding")
        val secret = out.toByteArray()
        if (secret.size != 16) throw IllegalArgumentException("bad base32 length")
        return Challenge(bid, secret, keyLetter)
    }

    fun normalizePairingText(input: String): String {
        val upper = input.uppercase()

        // Removing whitespace and dashes lets codes typed in groups be accepted.
        val stripped = upper.replace("[\\s-]".toRegex(), "")

        // Fold characters easily confused with digits:
        // - O -> 0
        // - I -> 1
        // - L -> 1
        return stripped
            .replace('O', '0')
            .replace('I', '1')
            .replace('L', '1')
    }

    /**
     * Throws IllegalArgumentException on characters outside the URL-safe alphabet.
     */
    fun base64UrlDecode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
    fun base64UrlEncode(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    fun buildAad(dest: String, k: String, id: String, kv: Int): ByteArray =
        "mh1|$dest|$k|$id|$kv".toByteArray(Charsets.UTF_8)

    fun buildBindingAad(dest: String, id: String): ByteArray =
        "mh1b|$dest|$id".toByteArray(Charsets.UTF_8)

    /**
     * Uses a 128-bit tag. On decrypt, data must end with the tag that encryption appended.
     */
    fun aesGcmCrypt(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
            doFinal(data)
        }

    // Unsigned big-endian value as exactly 32 bytes
    fun toFixed32Bytes(integer: BigInteger): ByteArray {
        // toByteArray is signed, so a 32-byte value with its top bit set comes back as 33 bytes
        // with a leading zero, which is dropped. A 31-byte value gets one zero byte in front.
        var bytes = integer.toByteArray()
        if (bytes.size != 32) {
            bytes = if (bytes.size > 32) {
                bytes.copyOfRange(bytes.size - 32, bytes.size)
            } else {
                ByteArray(32 - bytes.size) + bytes
            }
        }
        return bytes
    }

    /**
     * 16 random bytes encode to 22 base64url characters, giving ids of the form w- followed by 22
     * characters.
     */
    fun randomId(): String = ByteArray(16).also { secureRandom.nextBytes(it) }.let { "w-${base64UrlEncode(it)}" }

    val secureRandom = SecureRandom()
    /**
     * lazy is synchronized by default, so the parameters are computed only once even under
     * concurrent first use.
     */
    val curveSpec: Lazy<Any?> = lazy(DeviceTask.curveParams)
    /**
     * Matches x- followed by exactly 22 base64url characters, the encoded length of 16 bytes.
     */
    @JvmField val tokenPattern = Regex("^x-[A-Za-z0-9_-]{22}$")
}
