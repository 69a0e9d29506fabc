package com.android.UniPlugin_scan_hw

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 自定义扫描界面：单次扫描返回结果并关闭，连续扫描以广播发出每个结果
 */
class CustomizedActivity : Activity(), HWSanFragment.OnLightListener {
    private var isSound = true
    private var scanContinue = false
    private lateinit var lightBtn: ImageView
    private lateinit var scanFragment: HWSanFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customized)
        val config = JSON.parseObject(intent.getStringExtra("scanConfig") ?: "{}")
        isSound = config.getBoolean("isSound") ?: true
        scanContinue = config.getBoolean("scanContinue") ?: false
        // 扫描片段创建时读取这些配置
        ScanSizeConfig.scanTypes = HwScanUtil.scanTypeConversion(config.getJSONArray("scanTypes") ?: JSONArray())
        ScanSizeConfig.continuous = scanContinue
        ScanSizeConfig.sleepTime = config.getInteger("scanInterval") ?: 5

        findViewById<TextView>(R.id.tv_title).text = config.getString("scanTitle") ?: "Scan"
        findViewById<View>(R.id.back_img).setOnClickListener { finish() }
        val albumBtn = findViewById<View>(R.id.img_btn)
        albumBtn.visibility = if (config.getBoolean("album") ?: true) View.VISIBLE else View.GONE
        albumBtn.setOnClickListener { scanFragment.pictureScanOperation() }
        lightBtn = findViewById(R.id.light_btn)
        lightBtn.visibility = if (config.getBoolean("showLightBtn") ?: true) View.VISIBLE else View.GONE
        lightBtn.setOnClickListener { scanFragment.switchLight() }

        HwScanUtil.initMediaPlayer(this)
        scanFragment = HWSanFragment(this)
        scanFragment.onLightListener = this
        fragmentManager.beginTransaction().replace(R.id.fl_scan, scanFragment).commit()
    }

    override fun onScanResult(result: JSONObject) {
        if (isSound) HwScanUtil.startMediaPlayer(true)
        val data = Intent()
            .putExtra("result", result.getString("code"))
            .putExtra("formatValue", result.getString("formatValue"))
        if (scanContinue) {
            sendBroadcast(data.setAction("com.lianyunzhihui.uniplugin_hwscan.HWScanModule.MyReceiver").setPackage(packageName))
        } else {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun onLightStatusChanged(status: Boolean) {
        lightBtn.setImageResource(if (status) R.drawable.flashlight_on else R.drawable.flashlight_off)
    }

    override fun onLightVisible(visible: Boolean) {}

    override fun recognition() {
        Toast.makeText(this, "No code found", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        HwScanUtil.release()
        super.onDestroy()
    }
}
