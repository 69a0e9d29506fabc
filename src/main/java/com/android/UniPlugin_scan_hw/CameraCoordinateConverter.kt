package com.android.UniPlugin_scan_hw

import android.graphics.Rect
import android.util.Size

object CameraCoordinateConverter {
    /**
     * 把预览帧（传感器的横向画面）中的区域换算到按 rotation 度显示的预览视图中
     */
    fun convertCameraRectToScreen(rect: Rect, previewSize: Size, viewSize: Size, rotation: Int): Rect {
        val w = previewSize.width
        val h = previewSize.height
        val turned = when (rotation) {
            90 -> Rect(h - rect.bottom, rect.left, h - rect.top, rect.right)
            180 -> Rect(w - rect.right, h - rect.bottom, w - rect.left, h - rect.top)
            270 -> Rect(rect.top, w - rect.right, rect.bottom, w - rect.left)
            else -> Rect(rect)
        }
        val sideways = rotation == 90 || rotation == 270
        val scaleX = viewSize.width.toFloat() / (if (sideways) h else w)
        val scaleY = viewSize.height.toFloat() / (if (sideways) w else h)
        return Rect(
            (turned.left * scaleX).toInt(), (turned.top * scaleY).toInt(),
            (turned.right * scaleX).toInt(), (turned.bottom * scaleY).toInt()
        )
    }
}
