package com.android.UniPlugin_scan_hw

import android.hardware.Camera
import android.view.SurfaceHolder
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 相机的打开、预览与关闭
 */
class CameraOperation {
    private var camera: Camera? = null

    @Throws(IOException::class)
    fun open(holder: SurfaceHolder, rotation: Int, width: Int, height: Int) {
        val camera = Camera.open(0)
        this.camera = camera
        camera.setDisplayOrientation(rotation)
        // 传感器的画面是横向的：取与视图长边、短边最接近的预览尺寸
        val parameters = camera.parameters
        parameters.supportedPreviewSizes
            ?.minByOrNull { abs(it.width - max(width, height)) + abs(it.height - min(width, height)) }
            ?.let { parameters.setPreviewSize(it.width, it.height) }
        camera.parameters = parameters
        camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    fun startPreview() {
        camera?.startPreview()
    }

    fun stopPreview() {
        camera?.stopPreview()
    }

    fun close() {
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    fun getCamera(): Camera? = camera

    // 下一帧预览数据（NV21）交给回调
    fun requestFrame(callback: Camera.PreviewCallback) {
        camera?.setOneShotPreviewCallback(callback)
    }
}
