// Stand-in for Huawei Scan Kit's analyzer and its options (not served here): the formats to look for,
// and decoding of a frame, which hands on to ZXing through ScanUtil.decodeWithBitmap.
package com.huawei.hms.ml.scan

import android.content.Context
import com.huawei.hmf.tasks.Task
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.mlsdk.common.MLFrame

class HmsScanAnalyzerOptions private constructor(val scanTypes: Int) {
    class Creator {
        private var scanTypes = 8191

        fun setHmsScanTypes(type: Int, vararg moreTypes: Int): Creator {
            scanTypes = moreTypes.fold(type) { all, one -> all or one }
            return this
        }

        /** The stand-in's scan screen has one look only. */
        fun setViewType(type: Int): Creator = this

        /** The stand-in decodes a photo and a camera frame alike. */
        fun setPhotoMode(photoMode: Boolean): Creator = this

        fun create() = HmsScanAnalyzerOptions(scanTypes)
    }
}

class HmsScanAnalyzer private constructor(private val context: Context, private val options: HmsScanAnalyzerOptions) {
    class Creator(private val context: Context) {
        private val options = HmsScanAnalyzerOptions.Creator()

        fun setHmsScanTypes(type: Int, vararg moreTypes: Int): Creator {
            options.setHmsScanTypes(type, *moreTypes)
            return this
        }

        fun create() = HmsScanAnalyzer(context, options.create())
    }

    /** Decodes on the calling thread; the task's listeners run as they are added. */
    fun analyzInAsyn(frame: MLFrame): Task<List<HmsScan>> =
        Task.of { ScanUtil.decodeWithBitmap(context, frame.bitmap, options).toList() }
}

class HmsBuildBitmapOption private constructor(val color: Int, val backgroundColor: Int, val margin: Int) {
    class Creator {
        private var color = 0xFF000000.toInt()
        private var backgroundColor = 0xFFFFFFFF.toInt()
        private var margin = 1

        fun setBitmapColor(color: Int): Creator = apply { this.color = color }
        fun setBitmapBackgroundColor(color: Int): Creator = apply { backgroundColor = color }
        fun setBitmapMargin(margin: Int): Creator = apply { this.margin = margin }
        fun create() = HmsBuildBitmapOption(color, backgroundColor, margin)
    }
}
