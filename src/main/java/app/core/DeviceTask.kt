/*
 * Bundles many small no-argument actions into one Lambda subclass whose invoke body is chosen by
 * taskId, with one shared instance for each id from 0 to 21 in the companion object. Some ids do
 * nothing and some post a TaskRunner to ViewerHub.workerHandler when a hub exists. The rest return
 * a value: P-256 curve parameters, the ready model file, a worker thread count, a BatteryInfo
 * snapshot or a freshly started HandlerThread. Callers must know which instance they hold, because
 * the result is typed Any? and can be Unit, null or a value.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.HandlerThread
import android.os.PowerManager
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import kotlin.jvm.internal.Lambda

/**
 * arity is passed to Lambda as the function's parameter count, and every shared instance uses 0 to
 * match the no-argument invoke.
 */
class DeviceTask(arity: Int,
val taskId: Int) : Lambda<Any?>(arity), () -> Any? {
    /**
     * Any taskId without its own branch, including 21, falls into the else branch, which starts a
     * new HandlerThread on every call; nothing here ever stops that thread.
     */
    override fun invoke(): Any? =
        when (taskId) {
            0 -> Unit

            // If getHub returns null, the post is skipped silently and Unit is still returned.
            // Branches 4, 5, 6, 8, 12 and 13 repeat this pattern with a different TaskRunner
            // number.
            1 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 8))
                }
                Unit
            }

            2 -> Unit

            // Generates a throwaway secp256r1 key pair only to read its curve parameters, then
            // discards the key. PairingCrypto.curveSpec wraps this in a lazy value, so it runs
            // once there.
            3 -> KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().public.let { (it as ECPublicKey).params }

            4 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 19))
                }
                Unit
            }

            5 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 10))
                }
                Unit
            }

            6 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 9))
                }
                Unit
            }

            7 -> Unit

            8 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 4))
                }
                Unit
            }

            9 -> Unit

            10 -> Unit

            11 -> Unit

            12 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 17))
                }
                Unit
            }

            13 -> {
                val controller = ViewerHub.getHub()
                if (controller != null) {
                    ViewerHub.workerHandler.post(TaskRunner(controller, 3))
                }
                Unit
            }

            14 -> Unit

            15 -> Unit

            16 -> Unit

            // Returns null when modelRef does not report ready.
            17 -> VoiceManager.modelRef.takeIf { it.isReady() }?.modelFile()

            18 -> {
                // Worked examples: 8 cores gives min(4, 7) = 4, halved to 2 in power save. 3 cores
                // gives 2. 2 or fewer cores gives 1, and maxOf keeps the halved count at least 1.
                val cores = Runtime.getRuntime().availableProcessors()
                // Any failure reading the power service counts as not in power save rather than
                // failing the count.
                val lowPower = try {
                    val pm = VoiceManager.app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    pm?.isPowerSaveMode ?: false
                } catch (e: Exception) {
                    false
                }
                val base = if (cores <= 2) 1 else minOf(4, cores - 1)
                if (lowPower) maxOf(1, base / 2) else base
            }

            19 -> {
                val context = VoiceManager.app
                val intent = try {
                    // A null receiver returns the last sticky battery broadcast without
                    // registering anything. A failure here becomes null.
                    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                } catch (e: Exception) {
                    null
                }
                val lowPower = try {
                    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    pm?.isPowerSaveMode ?: false
                } catch (e: Exception) {
                    false
                }
                if (intent == null) {
                    // With no battery intent, the level is -1 and the device is treated as plugged
                    // in.
                    BatteryInfo(-1, true, lowPower)
                } else {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Example: level 45 on scale 50 gives 90, rounded down by integer division. A
                    // negative level or a non-positive scale gives -1.
                    val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // Only the charge status decides this, so a charger that is attached but not
                    // charging counts as not plugged in.
                    val pluggedIn = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                    BatteryInfo(pct, pluggedIn, lowPower)
                }
            }

            20 -> {
                VoiceManager.runListeners(false)
                Unit
            }

            else -> HandlerThread("mh-whisper-reply").apply { start() }
        }

    /**
     * One shared instance per taskId. The val names are only labels; behaviour depends solely on
     * the second constructor argument.
     */
    companion object {
        val noOp0 = DeviceTask(0, 0)
        @JvmField val NEW_CODE = DeviceTask(0, 1)
        val noOp2 = DeviceTask(0, 2)
        /**
         * Used as the initializer of PairingCrypto.curveSpec.
         */
        val curveParams = DeviceTask(0, 3)
        val postAction19 = DeviceTask(0, 4)
        val postAction10 = DeviceTask(0, 5)
        val postAction9 = DeviceTask(0, 6)
        val noOp7 = DeviceTask(0, 7)
        val dismissSwitch = DeviceTask(0, 8)
        val noOp9 = DeviceTask(0, 9)
        val noOp10 = DeviceTask(0, 10)
        val noOp11 = DeviceTask(0, 11)
        val checkForUpdate = DeviceTask(0, 12)
        val reconnect = DeviceTask(0, 13)
        val noOp14 = DeviceTask(0, 14)
        val noOp15 = DeviceTask(0, 15)
        val noOp16 = DeviceTask(0, 16)
        val readyModelFile = DeviceTask(0, 17)
        val workerThreadCount = DeviceTask(0, 18)
        val batteryInfo = DeviceTask(0, 19)
        val voiceOff = DeviceTask(0, 20)
        val whisperReplyThread = DeviceTask(0, 21)
    }
}
