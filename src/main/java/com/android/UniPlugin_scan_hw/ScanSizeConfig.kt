package com.android.UniPlugin_scan_hw

/**
 * 扫描界面的共享配置，尺寸单位为 px
 */
object ScanSizeConfig {
    var continuous = false
    var sleepTime: Int = 2
    var scanTypes: IntArray = intArrayOf()
    var scanWidth = 600
    var scanHeight = 600
    var left = 240
    var right = 840
    var top = 300
    var bottom = 900
    var showScanFrame = true
    var showScanLine = true
    var scanLineColor = "#00FF00"
    var lineAnimationDuration = 2.0
    var statusHeight: Float? = 24f
}
