package uts.sdk.modules.ytUtsHwscan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 自定义扫描连续模式下的结果广播
 */
open class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val result = CustomScanResult(intent?.getStringExtra("result"), intent?.getStringExtra("formatValue"))
        scanUtilsTool.customizedOptions.scanResultHandler?.invoke(result)
    }
}
