package com.android.UniPlugin_scan_hw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaPlayer
import com.alibaba.fastjson.JSONArray
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.UTSArray
import uts.sdk.modules.ytUtsHwscan.YTScanUtils

object HwScanUtil {
    private var mediaPlayer: MediaPlayer? = null

    // 码制名称转换为 HmsScan 类型
    fun scanTypeConversion(scanTypes: JSONArray): IntArray {
        val names = UTSArray<String>()
        scanTypes.forEach { names.add(it.toString()) }
        return YTScanUtils.scanTypeConversion(names).toIntArray()
    }

    fun scanTypeFormat(scan: HmsScan): String = YTScanUtils.getScanCodeFormat(scan.scanType)

    /**
     * 生成码图片；码制未知或内容无法生成时返回 null
     */
    fun generatingCode(
        content: String, format: Int, width: Int, height: Int,
        color: String, bgColor: String, margin: Int, logoPath: String
    ): Bitmap? {
        val options = HmsBuildBitmapOption.Creator()
            .setBitmapColor(Color.parseColor(color))
            .setBitmapBackgroundColor(Color.parseColor(bgColor))
            .setBitmapMargin(margin)
            .create()
        val bitmap = try {
            ScanUtil.buildBitmap(content, format, width, height, options)
        } catch (e: Exception) {
            return null
        }
        val logo = if (logoPath != "") BitmapFactory.decodeFile(logoPath) else null
        if (logo != null) {
            // logo 画在中间，边长为码的五分之一
            val side = minOf(bitmap.width, bitmap.height) / 5f
            val left = (bitmap.width - side) / 2
            val top = (bitmap.height - side) / 2
            Canvas(bitmap).drawBitmap(logo, null, RectF(left, top, left + side, top + side), null)
        }
        return bitmap
    }

    // 提示音：无法创建播放器时不播放
    fun initMediaPlayer(context: Context) {
        release()
        mediaPlayer = MediaPlayer.create(context, R.raw.beep)
    }

    fun startMediaPlayer(play: Boolean) {
        if (play) {
            mediaPlayer?.seekTo(0)
            mediaPlayer?.start()
        }
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
