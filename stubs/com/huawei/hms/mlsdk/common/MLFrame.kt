// Stand-in for Huawei ML Kit's frame (not served here): a picture handed to an analyzer.
package com.huawei.hms.mlsdk.common

import android.graphics.Bitmap

class MLFrame private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = MLFrame(bitmap)
    }
}
