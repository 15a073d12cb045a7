package cc.raltador.morsehub.viewer

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.core.BaseActivity
import app.core.ButtonStyle
import app.core.EditorActionDispatcher
import app.core.MultiTask
import app.core.PairResult
import app.core.PairRunnable
import app.core.PairTask
import app.core.PairingCrypto
import app.core.SecureRecordStore
import app.core.TextStyle
import app.core.VerticalLayout
import app.core.ViewFactory
import app.core.ViewerHub
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import pairing.Challenge
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher

/**
 * Pairs this phone with a MorseHub phone: the code from Add Computer, scanned (ScanActivity) or
 * typed, is claimed at the relay with a new device key; the pairing is stored and Home opens.
 * The optional "why" extra says why pairing is needed again.
 */
class PairActivity : BaseActivity() {
    lateinit var code: EditText
    private lateinit var status: TextView
    private lateinit var scan: Button
    private lateinit var pair: Button
    private val main = Handler(Looper.getMainLooper())
    private var busy = false
    private var problem: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = ViewFactory.getColorScheme(this)
        val pad = ViewFactory.getScreenPadding(this)
        val column = VerticalLayout(this)
        column.setPadding(ViewFactory.dpToPx(this, pad), ViewFactory.dpToPx(this, 12), ViewFactory.dpToPx(this, pad), ViewFactory.dpToPx(this, 24))
        intent.getStringExtra("why")?.let {
            column.addView(ViewFactory.createLabel(this, it, TextStyle.BODY, c.bad, 600), ViewFactory.params(bottomMargin = ViewFactory.dpToPx(this, 10)))
        }
        column.addView(ViewFactory.createLabel(this, "On MorseHub phone: Add Computer, then scan its code or type it here", TextStyle.BODY, c.ink2))
        scan = ViewFactory.createButton(this, "Scan Code", ButtonStyle.PRIMARY, { startActivityForResult(Intent(this, ScanActivity::class.java), REQ_SCAN) })
        column.addView(scan, ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 14)))
        code = ViewFactory.createEditText(this, "Pairing Code", "")
        code.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        code.imeOptions = EditorInfo.IME_ACTION_GO
        code.setOnEditorActionListener(EditorActionDispatcher(this, 1))
        column.addView(code, ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 14)))
        pair = ViewFactory.createButton(this, "Pair", null, { pairTyped(this) })
        column.addView(pair, ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 10)))
        status = ViewFactory.createLabel(this, "", TextStyle.FOOTNOTE, c.ink2)
        column.addView(status, ViewFactory.params(topMargin = ViewFactory.dpToPx(this, 10)))
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(c.canvas)
        scroll.addView(column)
        val root = ViewFactory.createPaddedColumn(this, 0)
        root.addView(ViewFactory.createTitleBar(this, "Pair This Phone", { finish() }))
        root.addView(scroll, ViewFactory.params(height = 0, weight = 1f))
        setContentView(root)
        scan.requestFocus()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_SCAN) return
        val scanned = data?.getStringExtra(ScanActivity.EXTRA_CODE)
        // A scanned code is paired at once; "Enter Code" leaves the field to type in.
        if (resultCode == RESULT_OK && scanned != null) {
            main.post(PairTask(this, scanned, 0))
        } else if (resultCode == ScanActivity.RESULT_TYPE) {
            main.post(PairRunnable(this, 0))
        }
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val REQ_SCAN = 1

        /** Shows the claim in progress or the last problem; when idle the code field takes focus. */
        @JvmStatic
        fun showStatus(a: PairActivity) {
            val c = ViewFactory.getColorScheme(a)
            a.status.text = if (a.busy) "Pairing" else a.problem ?: ""
            a.status.setTextColor(if (a.busy) c.ink2 else c.bad)
            a.scan.isEnabled = !a.busy
            a.pair.isEnabled = !a.busy
            a.code.isEnabled = !a.busy
            if (!a.busy) a.code.requestFocus()
        }

        /** Pairs with what the field holds. */
        @JvmStatic
        fun pairTyped(a: PairActivity) = pairCode(a, a.code.text.toString())

        /** A scanned code: shown in the field, then paired. */
        @JvmStatic
        fun pairScanned(a: PairActivity, text: String) {
            a.code.setText(text)
            a.code.setSelection(text.length)
            pairCode(a, text)
        }

        @JvmStatic
        fun pairCode(a: PairActivity, text: String) {
            if (a.busy) return
            val challenge = try {
                PairingCrypto.parsePairingCode(text)
            } catch (_: Exception) {
                a.problem = "Not a pairing code · Check it and try again"
                showStatus(a)
                return
            }
            a.busy = true
            a.problem = null
            showStatus(a)
            val ctx = a.applicationContext
            val relay = SecureRecordStore.Companion.get(ctx).getRelay()
            val label = Model.deviceLabel(Build.MODEL)
            Thread({ a.main.post(MultiTask(claim(ctx, relay, challenge, label), a, 6)) }, "mh-pair").start()
        }

        @JvmStatic
        fun applyPairResult(r: PairResult, a: PairActivity) {
            a.busy = false
            if (r.error != null) {
                a.problem = r.error
                showStatus(a)
                return
            }
            // Home asks for the battery exemption after a fresh pairing.
            a.startActivity(
                Intent(a, MainActivity::class.java).putExtra("justPaired", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            a.finish()
        }

        @JvmStatic
        fun onEditorAction(a: PairActivity, v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            pairTyped(a)
            return true
        }

        /**
         * The pairing claim (README, relay protocol), off the main thread: a new P-256 device key;
         * its public point is sealed under the code's secret to prove the code; the relay answers
         * uid and token. The code's secret is the record key of its key version.
         */
        private fun claim(ctx: Context, relay: String, c: Challenge, label: String): PairResult {
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(ECGenParameterSpec("secp256r1"))
            val keys = gen.generateKeyPair()
            val point = (keys.public as ECPublicKey).w
            val devpub = byteArrayOf(4) + PairingCrypto.toFixed32Bytes(point.affineX) + PairingCrypto.toFixed32Bytes(point.affineY)
            val devpubText = PairingCrypto.base64UrlEncode(devpub)
            val id = PairingCrypto.randomId()
            val iv = ByteArray(12).also { PairingCrypto.secureRandom.nextBytes(it) }
            val ct = PairingCrypto.aesGcmCrypt(Cipher.ENCRYPT_MODE, c.secret, iv, PairingCrypto.buildBindingAad(c.bid, id), devpubText.toByteArray(Charsets.UTF_8))
            val body = JSONObject().put("bid", c.bid).put("devpub", devpubText).put("label", label)
                .put("bind", JSONObject().put("id", id).put("iv", PairingCrypto.base64UrlEncode(iv)).put("ct", PairingCrypto.base64UrlEncode(ct)))
            val request = Request.Builder().url(relay.trimEnd('/') + "/api/pair")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            val answer = try {
                OkHttpClient().newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> JSONObject(response.body?.string() ?: "{}")
                        404 -> return PairResult("Code not found or already used · Get a new code on MorseHub phone")
                        403 -> return PairResult("Code didn't match · Get a new code on MorseHub phone")
                        else -> return PairResult("Pairing failed · Try again")
                    }
                }
            } catch (_: IOException) {
                return PairResult("Can't reach the server · Check the connection and try again")
            }
            try {
                SecureRecordStore.Companion.get(ctx).savePairing(
                    relay, answer.getString("uid"), c.bid, answer.getString("token"), c.keyVersion, c.secret, keys.private, devpub,
                )
            } catch (_: Exception) {
                return PairResult("Couldn't save the pairing · Try again")
            }
            // The session starts from the stored pairing.
            ViewerHub.initialize(ctx)
            return PairResult(null)
        }
    }
}
