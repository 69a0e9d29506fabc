package uts.sdk.modules.ytUtsHwscan

import com.alibaba.fastjson.JSONObject
import com.android.UniPlugin_scan_hw.HWSanFragment

/**
 * 把扫描视图的回调作为组件事件发给页面
 */
open class HWScanListener(private val component: YtScanComponent) : HWSanFragment.OnLightListener {
    override fun onLightStatusChanged(status: Boolean) {
        component.`$emit`("lightStatusChanged", status)
    }

    override fun onScanResult(result: JSONObject) {
        component.`$emit`("scanResult", result)
    }

    override fun onLightVisible(visible: Boolean) {
        component.`$emit`("lightVisible", visible)
    }

    override fun recognition() {
        component.`$emit`("recognition")
    }
}
