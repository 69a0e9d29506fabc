package com.android.UniPlugin_scan_hw

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.huawei.hms.ml.scan.HmsScanAnalyzer
import com.huawei.hms.mlsdk.common.MLFrame

/**
 * 逐帧取预览画面，在后台线程识别，识别到码后在主线程交给界面
 */
class CommonHandler(
    private val activity: MulitiprocessorActivity,
    private val cameraOperation: CameraOperation,
    mode: Int,
    scanTypes: IntArray
) : Handler(Looper.getMainLooper()) {
    private val decodeThread = HandlerThread("decode").apply { start() }
    private val decodeHandler = Handler(decodeThread.looper)
    private val analyzer = HmsScanAnalyzer.Creator(activity).run {
        if (scanTypes.isEmpty()) setHmsScanTypes(8191) else setHmsScanTypes(scanTypes[0], *scanTypes)
    }.create()

    init {
        requestFrame()
    }

    private fun requestFrame() {
        cameraOperation.requestFrame { data, camera ->
            val size = camera.parameters.previewSize
            decodeHandler.post { decode(data, size.width, size.height) }
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int) {
        // NV21 的前 width * height 个字节是亮度，识别只需要它
        val pixels = IntArray(width * height) { (0xFF shl 24) or ((data[it].toInt() and 0xFF) * 0x010101) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        analyzer.analyzInAsyn(MLFrame.fromBitmap(bitmap)).addOnSuccessListener { scans ->
            post { if (scans.isNotEmpty()) activity.refreshScanResult(scans.toTypedArray()) else requestFrame() }
        }
    }

    fun resumePreView() {
        cameraOperation.startPreview()
        requestFrame()
    }

    fun quit() {
        decodeThread.quit()
        removeCallbacksAndMessages(null)
    }
}
