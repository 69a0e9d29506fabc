// Stand-in for Huawei Scan Kit's hmsscankit package (not served here). Decoding and drawing hand on to
// ZXing, limited to the formats asked for. The camera is a device: it stands in as one picture, named by
// the system property scankit.camera (none set: the camera sees nothing).
package com.huawei.hms.hmsscankit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

private val formats = mapOf(
    HmsScan.QRCODE_SCAN_TYPE to BarcodeFormat.QR_CODE,
    HmsScan.AZTEC_SCAN_TYPE to BarcodeFormat.AZTEC,
    HmsScan.DATAMATRIX_SCAN_TYPE to BarcodeFormat.DATA_MATRIX,
    HmsScan.PDF417_SCAN_TYPE to BarcodeFormat.PDF_417,
    HmsScan.CODE39_SCAN_TYPE to BarcodeFormat.CODE_39,
    HmsScan.CODE93_SCAN_TYPE to BarcodeFormat.CODE_93,
    HmsScan.CODE128_SCAN_TYPE to BarcodeFormat.CODE_128,
    HmsScan.EAN13_SCAN_TYPE to BarcodeFormat.EAN_13,
    HmsScan.EAN8_SCAN_TYPE to BarcodeFormat.EAN_8,
    HmsScan.ITF14_SCAN_TYPE to BarcodeFormat.ITF,
    HmsScan.UPCCODE_A_SCAN_TYPE to BarcodeFormat.UPC_A,
    HmsScan.UPCCODE_E_SCAN_TYPE to BarcodeFormat.UPC_E,
    HmsScan.CODABAR_SCAN_TYPE to BarcodeFormat.CODABAR
)

/** What the camera sees now: the picture named by scankit.camera, or nothing. */
private fun cameraPicture(): Bitmap? = System.getProperty("scankit.camera")?.let { BitmapFactory.decodeFile(it) }

object ScanUtil {
    @JvmStatic
    fun startScan(activity: Activity?, requestCode: Int, options: HmsScanAnalyzerOptions?) {
        val intent = Intent(activity, ScanKitActivity::class.java)
        intent.putExtra(ScanKitActivity.SCAN_TYPES, options?.scanTypes ?: 8191)
        activity?.startActivityForResult(intent, requestCode)
    }

    /** Every code of the asked formats in the picture, each with the box around its points. */
    @JvmStatic
    fun decodeWithBitmap(context: Context?, bitmap: Bitmap, options: HmsScanAnalyzerOptions?): Array<HmsScan> {
        val scanTypes = options?.scanTypes ?: 8191
        // Scan Kit reads codes right up to the picture's edge; ZXing wants a quiet zone, so the picture
        // is read inside a white border of `pad` pixels.
        val pad = 16
        val width = bitmap.width + 2 * pad
        val height = bitmap.height + 2 * pad
        val pixels = IntArray(width * height) { Color.WHITE }
        bitmap.getPixels(pixels, pad * width + pad, width, 0, 0, bitmap.width, bitmap.height)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats.filterKeys { it and scanTypes != 0 }.values.toList(),
            DecodeHintType.TRY_HARDER to true
        )
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map { result ->
            val xs = result.resultPoints.map { it.x.toInt() - pad }
            val ys = result.resultPoints.map { it.y.toInt() - pad }
            val type = formats.entries.first { it.value == result.barcodeFormat }.key
            HmsScan(result.text, type, Rect(xs.min(), ys.min(), xs.max(), ys.max()))
        }.toTypedArray()
    }

    /** Draws the content as a code of the given type; throws when the type is unknown or the content can't be drawn. */
    @JvmStatic
    fun buildBitmap(content: String, type: Int, width: Int, height: Int, options: HmsBuildBitmapOption): Bitmap {
        val format = formats[type] ?: throw IllegalArgumentException("unknown scan type $type")
        val matrix = MultiFormatWriter().encode(content, format, width, height, mapOf(EncodeHintType.MARGIN to options.margin))
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) options.color else options.backgroundColor
        }
        return Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        }
    }
}

/** The stand-in's own scan screen: looks once through the camera and returns what it finds. */
class ScanKitActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(intent.getIntExtra(SCAN_TYPES, 8191)).create()
        val scans = cameraPicture()?.let { ScanUtil.decodeWithBitmap(this, it, options) } ?: emptyArray()
        if (scans.isNotEmpty()) {
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", scans[0]))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val SCAN_TYPES = "scanTypes"
    }
}

/**
 * The camera view: while started, resumed and not paused it looks at the camera picture once, and again
 * after each resumeContinuouslyScan, and reports the codes it finds on the main thread. Without continuous
 * scanning it stops after the first report.
 */
class RemoteView private constructor(
    activity: Activity, private val options: HmsScanAnalyzerOptions, private val continuouslyScan: Boolean, val boundingBox: Rect?
) : FrameLayout(activity) {
    fun interface OnResultCallback {
        fun onResult(result: Array<HmsScan>)
    }

    fun interface OnLightVisibleCallback {
        fun onVisibleChanged(visible: Boolean)
    }

    class Builder {
        private var activity: Activity? = null
        private val options = HmsScanAnalyzerOptions.Creator()
        private var continuouslyScan = true
        private var boundingBox: Rect? = null

        fun setContext(activity: Activity?): Builder = apply { this.activity = activity }

        /** Results carry no picture in the stand-in. */
        fun enableReturnBitmap(): Builder = this

        fun setFormat(type: Int, vararg moreTypes: Int): Builder =
            apply { options.setHmsScanTypes(type, *moreTypes) }

        fun setContinuouslyScan(continuously: Boolean): Builder = apply { continuouslyScan = continuously }

        /** Kept for the view; the stand-in's camera sees the whole picture. */
        fun setBoundingBox(rect: Rect): Builder = apply { boundingBox = rect }

        fun build() = RemoteView(activity!!, options.create(), continuouslyScan, boundingBox)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var resultCallback: OnResultCallback? = null
    private var lightVisibleCallback: OnLightVisibleCallback? = null
    private var started = false
    private var resumed = false
    private var paused = false
    private var done = false

    var lightStatus = false
        private set

    fun setOnResultCallback(callback: OnResultCallback) {
        resultCallback = callback
    }

    fun setOnLightVisibleCallback(callback: OnLightVisibleCallback) {
        lightVisibleCallback = callback
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {
        started = true
    }

    fun onResume() {
        resumed = true
        look()
    }

    fun onPause() {
        resumed = false
    }

    fun onStop() {
        started = false
    }

    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun switchLight() {
        lightStatus = !lightStatus
    }

    fun pauseContinuouslyScan() {
        paused = true
    }

    fun resumeContinuouslyScan() {
        paused = false
        look()
    }

    private fun look() {
        mainHandler.post {
            val picture = cameraPicture()
            if (!started || !resumed || paused || done || picture == null) return@post
            lightVisibleCallback?.onVisibleChanged(isDark(picture))
            val scans = ScanUtil.decodeWithBitmap(context, picture, options)
            if (scans.isNotEmpty()) {
                done = !continuouslyScan
                resultCallback?.onResult(scans)
            }
        }
    }

    /** A picture whose mean brightness is under a quarter of full: the light button is worth showing. */
    private fun isDark(picture: Bitmap): Boolean {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val mean = pixels.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)).toLong() } / (3.0 * pixels.size)
        return mean < 64
    }
}
