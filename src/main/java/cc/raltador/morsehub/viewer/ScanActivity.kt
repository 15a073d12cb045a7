/*
 * Shows a live camera preview and scans it for a MorseHub pairing QR code. The first accepted code
 * is returned in the result under EXTRA_CODE, and the activity then finishes. The camera starts
 * from surfaceCreated, onResume or a granted permission, and stops on pause, surface loss or
 * destroy. Each preview frame goes from onFrame to runFrameDecode on the bg thread, then back to
 * runFrameResult on main. The busy and done flags keep only one frame decoding at a time and stop
 * scanning once a code is accepted. When the camera can't be used, problem swaps in a primary
 * Enter Code button.
 */
package cc.raltador.morsehub.viewer

import com.google.zxing.BinaryBitmap
import app.core.AutoFocusRunner
import app.core.BaseActivity
import app.core.ButtonStyle
import app.core.CloseActivityAction
import app.core.PairingCrypto
import app.core.RoundOutline
import app.core.ScanHints
import app.core.TextStyle
import app.core.ViewFactory
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a MorseHub pairing code through the camera and hands it back to the caller as [EXTRA_CODE].
 */
@Suppress("SameParameterValue")
class ScanActivity : BaseActivity(), SurfaceHolder.Callback {

	// True while a frame is being decoded on the bg thread
	@Volatile
	private var busy = false

	/**
	 * Set only after start has fully configured and started the preview. start uses it to avoid
	 * opening twice, and stop clears it before releasing.
	 */
	@JvmField var cam: Camera? = null
	/**
	 * Camera index chosen by openBack, later read by orientation.
	 */
	private var camId = 0

	/**
	 * Once true, start returns early and onFrame hands every frame buffer straight back.
	 */
	@Volatile
	private var done = false
	/**
	 * Set by problem so the slow-scan hint does not overwrite the error text.
	 */
	private var failed = false
	private var previewHeight = 0
	private var holder: SurfaceHolder? = null

	/**
	 * Runs the refocus and slow-hint posts, and receives decode results from the bg thread.
	 */
	@JvmField val main = Handler(Looper.getMainLooper())

	private lateinit var hint: TextView
	private lateinit var manual: Button
	private var previewWidth = 0
	/**
	 * Posted only when the camera falls back to "auto" focus mode. stop removes it.
	 */
	private val refocus = AutoFocusRunner(this)

	// The decode runs off the main thread so it never holds up the camera
	private val work = HandlerThread("scan").apply { start() }
	/**
	 * Frames are decoded here, on the looper of the started "scan" thread.
	 */
	private val bg = Handler(work.looper)
	/**
	 * Only one frame is decoded at a time. Frames that arrive while one is decoding go back to the
	 * camera unused.
	 */
	private fun onFrame(data: ByteArray, camera: Camera) {
		if (done || busy) {
			camera.addCallbackBuffer(data)
			return // A frame is already being decoded, or scanning is over: give the buffer back
		}
		busy = true
		// Copy the size now so the decode on bg uses the size of this frame, even if start() later
		// changes previewWidth and previewHeight.
		val frameW = previewWidth
		val frameH = previewHeight
		bg.post { runFrameDecode(data, frameW, frameH, this) }
	}
	/**
	 * Opens the first back-facing camera. If there is none, it opens index 0. Camera.open may
	 * throw, and start catches that.
	 */
	private fun openBack(): Camera {
		val info = Camera.CameraInfo()
		for (i in 0 until Camera.getNumberOfCameras()) {
			Camera.getCameraInfo(i, info)
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				camId = i
				return Camera.open(i)
			}
		}
		camId = 0
		return Camera.open(0)
	}
	/**
	 * Turns the sensor mount angle and display rotation into a preview rotation. For example, a
	 * back sensor at 90 with display rotation 90 gives (90 - 90 + 360) % 360 = 0. A front sensor
	 * at 270 with rotation 0 gives (360 - 270) % 360 = 90, which also undoes the mirroring.
	 */
	@Suppress("DEPRECATION")
	private fun orientation(): Int {
		val info = Camera.CameraInfo()
		Camera.getCameraInfo(camId, info)
		val rotation = windowManager.defaultDisplay.rotation
		val degrees = when (rotation) {
			Surface.ROTATION_90 -> 90
			Surface.ROTATION_180 -> 180
			Surface.ROTATION_270 -> 270
			else -> 0
		}
		return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			(360 - (info.orientation + degrees) % 360) % 360
		} else {
			(info.orientation - degrees + 360) % 360
		}
	}
	/**
	 * Needs hint and manual, which onCreate sets. Shows the error in stronger ink and weight and
	 * swaps the button.
	 */
	private fun problem(text: String) {
		failed = true
		hint.text = text
		hint.setTextColor(ViewFactory.getColorScheme(this).ink)
		hint.typeface = ViewFactory.getTypeface(this, 600)
		// Swap the button for a primary one in the same place
		val column = manual.parent as LinearLayout
		// Keeps the old index so the new button takes the same slot in the column.
		val at = column.indexOfChild(manual)
		column.removeView(manual)
		manual = ViewFactory.button(this, "Enter Code", ButtonStyle.PRIMARY, CloseActivityAction(this, 1))
		// Accent this, not the calm button from before
		column.addView(manual, at, ViewFactory.createLinearParams(topMargin = ViewFactory.dp(this, 12)))
		manual.requestFocus()
	}

	/**
	 * requestCode is not checked. If the surface does not exist yet, surfaceCreated starts the
	 * camera once it does.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
			problem("Camera is off · Enter Code, or allow Camera in Android settings")
		} else {
			holder?.let(::start)
		}
	}

	override fun onResume() {
		super.onResume()
		// Reopens the camera that onPause released, if the surface is still alive.
		holder?.let { start(it) }
	}

	override fun surfaceChanged(sh: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
	override fun surfaceCreated(sh: SurfaceHolder) {
		holder = sh
		start(sh)
	}
	override fun surfaceDestroyed(sh: SurfaceHolder) {
		holder = null
		stop()
	}

	@Suppress("DEPRECATION")
	private fun start(holder: SurfaceHolder) {

		// Returns quietly if the camera is already open, a code was accepted, or permission is
		// missing.
		if (cam != null || done || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
		val camera = try {
			openBack()
		} catch (exc: Exception) {
			null
		} ?: return problem("Can't open the camera · Enter Code instead")
		try {
			val params = camera.parameters
			// Pick the preview size closest to 640x480
			val size = params.supportedPreviewSizes.minByOrNull {
				Math.abs(it.width * it.height - 640 * 480)
			} ?: params.previewSize
			params.setPreviewSize(size.width, size.height)
			if ("continuous-picture" in params.supportedFocusModes) {
				params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
			} else if ("auto" in params.supportedFocusModes) {
				// Auto mode focuses once per request, so refocus is scheduled to repeat it.
				params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
				main.postDelayed(refocus, 800)
			}
			camera.parameters = params
			// onFrame and the buffer allocation below use these dimensions.
			previewWidth = size.width
			previewHeight = size.height
			camera.setDisplayOrientation(orientation())
			camera.setPreviewDisplay(holder)
			// One frame-sized buffer, handed back to the camera after each frame
			camera.addCallbackBuffer(ByteArray(previewWidth * previewHeight * 3 / 2))
			camera.setPreviewCallbackWithBuffer { data, previewCamera -> onFrame(data, previewCamera) }
			camera.startPreview()
			// Assigned last, so a failure above leaves cam null and start can be retried.
			cam = camera
		} catch (exc: Exception) { // release the opened camera before reporting
			// Releases the camera opened above, since cam was never set to it.
			try { camera.release() } catch (exc: Exception) {}
			problem("Can't start the camera · Enter Code instead")
		}
	}
	/**
	 * cam is nulled first, so a decode result that arrives later skips re-adding its buffer to a
	 * released camera.
	 */
	private fun stop() {
		main.removeCallbacks(refocus)
		val camera = cam ?: return
		cam = null
		try { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview() } catch (exc: Exception) {}
		try { camera.release() } catch (exc: Exception) {}
	}

	/**
	 * Builds a scroll view holding a column: hint label, black rounded preview box taking the
	 * remaining height, and Enter Code button.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val colors = ViewFactory.getColorScheme(this)

		val column = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundColor(colors.canvas)
			setPadding(ViewFactory.dp(this@ScanActivity, ViewFactory.sideInset(this@ScanActivity)), ViewFactory.dp(this@ScanActivity, 12), ViewFactory.dp(this@ScanActivity, ViewFactory.sideInset(this@ScanActivity)), ViewFactory.dp(this@ScanActivity, 16))
		}
		hint = ViewFactory.createLabel(this, "Point at the code on MorseHub phone: Add Computer", TextStyle.BODY, colors.ink2)
		column.addView(hint)
		val box = FrameLayout(this).apply {
			setBackgroundColor(getColor(android.R.color.black))
			clipToOutline = true
			outlineProvider = RoundOutline(this@ScanActivity)
		}
		// The surface callbacks drive when the camera starts and stops.
		val preview = SurfaceView(this).also { it.holder.addCallback(this) }
		box.addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
		box.minimumHeight = ViewFactory.dp(this, 160)
		column.addView(box, ViewFactory.createLinearParams(weight = 1f, topMargin = ViewFactory.dp(this, 12)))
		manual = ViewFactory.button(this, "Enter Code", null, CloseActivityAction(this, 0))
		column.addView(manual, ViewFactory.createLinearParams(topMargin = ViewFactory.dp(this, 12)))
		val scroll = ScrollView(this)
		// Lets the column fill the screen so the preview box's weight has space to take.
		scroll.isFillViewport = true
		scroll.setBackgroundColor(colors.canvas)
		scroll.addView(column)
		setContentView(scroll)
		manual.requestFocus()
		// After 20 s without a result, suggest moving the phones or entering the code
		main.postDelayed({ showSlowScanHint(this) }, 20000L)
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives in onRequestPermissionsResult.
			requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
		}
	}

	override fun onDestroy() {
		// Drops any pending refocus, hint and decode-result posts.
		main.removeCallbacksAndMessages(null)
		stop()
		work.quitSafely()
		super.onDestroy()
	}

	override fun onPause() {
		stop()
		super.onPause()
	}

	companion object {
		private const val REQ_CAMERA = 1
		const val EXTRA_CODE = "code"
		const val RESULT_TYPE = 1

		// Runs on the bg thread, one frame at a time
		@JvmStatic
		private fun runFrameDecode(data: ByteArray, width: Int, height: Int, activity: ScanActivity) {
			var raw: String? = null
			try {
				val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
				val bitmap = BinaryBitmap(HybridBinarizer(source))
				raw = QRCodeReader().decode(bitmap, ScanHints.HINTS).text
			} catch (exc: Exception) {} // no readable code in this frame
			var code: String? = null
			if (raw != null) {
				try {
					PairingCrypto.parsePairingCode(raw)
					val trimmed = raw.trim()
					code = PairingCrypto.normalizePairingText(trimmed.substringAfter('#'))
				} catch (exc: Exception) {} // not a MorseHub code
			}

			activity.main.post { runFrameResult(activity, code, raw, data) }
		}

		@JvmStatic
		fun runFrameResult(activity: ScanActivity, code: String?, raw: String?, data: ByteArray) {
			activity.busy = false
			if (code != null && !activity.done) {
				activity.done = true // accept the first hit and leave
				activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
				activity.finish()
				return
			} else if (raw != null) {
				activity.hint.text = "Not a MorseHub code · Use Add Computer on MorseHub phone"
			}
			// Hand the buffer back so the preview keeps delivering frames
			try {
				activity.cam?.addCallbackBuffer(data)
			} catch (exc: Exception) {}
		}

		@JvmStatic
		fun showSlowScanHint(activity: ScanActivity) {
			if (!activity.done && !activity.failed) {
				activity.hint.text = "Not reading? Move the phones apart, or Enter Code"
			}
		}
	}
}
