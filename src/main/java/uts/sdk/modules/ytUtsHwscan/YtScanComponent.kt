/*
 * Provides a native scan view component. NVLoad returns an empty vertical LinearLayout at once.
 * After the camera permission result and a 200 ms delay, it copies the scanTypes, continueScan and
 * scanInterval props into ScanSizeConfig, inflates scan_layout into the root and places an
 * HWSanFragment in its fl_scan container. scanFragment stays null until then, so albumRecognition
 * and switchFlashlight do nothing before that point. unmounted releases and removes the fragment
 * and cancels the pending timer.
 */
package uts.sdk.modules.ytUtsHwscan

import android.view.View
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONArray
import com.android.UniPlugin_scan_hw.HWSanFragment
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.android.UniPlugin_scan_hw.R
import com.android.UniPlugin_scan_hw.ScanSizeConfig
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.setTimeout
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.console

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class YtScanComponent : UTSComponent<LinearLayout> {
    constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>) : super(instance, parent, componentData)
    /**
     * The view is returned before the permission is answered, and its content is added later from
     * the timer callback.
     */
    override fun NVLoad(): LinearLayout {
        val rootView = LinearLayout(this.`$androidContext`!!)
        rootView.setOrientation(LinearLayout.VERTICAL)

        val linParams = LinearLayout.LayoutParams(-1, -1)
        val linContentParams = LinearLayout.LayoutParams(-1, -1)
        rootView.layoutParams = linParams

        // The transaction begins here but is committed only inside the timer, once the container
        // layout has been added.
        val fragmentManager = UTSAndroid.getUniActivity()!!.getFragmentManager()
        val fm = fragmentManager.beginTransaction()
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA(
            "android.permission.CAMERA"
        ), fun(granted: Boolean, grantedList: UTSArray<String>) {
            // 延迟创建扫描界面，避免在权限回调中立即操作视图
            this.timerId = setTimeout(fun(){
                val scanTypeArray = JSONArray()
                // With an empty scanTypes array, ScanSizeConfig.scanTypes keeps whatever value it
                // already held, which may have been set by an earlier component.
                if (this.scanTypes.length > 0) {
                    for(item in this.scanTypes){
                        scanTypeArray.add(item)
                    }
                    ScanSizeConfig.scanTypes = HwScanUtil.scanTypeConversion(scanTypeArray)
                }
                ScanSizeConfig.continuous = this.continueScan
                // A fractional interval is cut to whole seconds.
                ScanSizeConfig.sleepTime = this.scanInterval.toInt()
                val hwSanFragment = HWSanFragment(this.`$androidContext`!!)
                hwSanFragment.onLightListener = HWScanListener(this)
                var scanLayout: View = UTSAndroid.getUniActivity()!!.getLayoutInflater()
                    .inflate(
                        R.layout.scan_layout,  // 需要显示的布局id
                        null  // 需要显示到父容器则传入父容器，不需要则传入null
                    )
                // The inflated layout has to be in the root before the replace below, because the
                // fragment goes into its fl_scan container.
                rootView.addView(scanLayout, linContentParams)
                fm.replace(R.id.fl_scan, hwSanFragment).commit()

                // This is the only place scanFragment is assigned, so calls that check it have no
                // effect until the delayed block has run.
                this.scanFragment = hwSanFragment
            }, 200)
        }, fun(reject: Boolean, rejectList: UTSArray<String>) {
            // On rejection no layout or fragment is added, so the component stays an empty view.
            console.log("用户拒绝了部分权限停止扫描")
        })

        this.mContentViewRootView = rootView
        return rootView
    }
    private lateinit var mContentViewRootView: LinearLayout
    override fun NVLoaded() {}
    override fun NVUnloaded() {}
    override fun NVMeasure(size: UTSSize): UTSSize {
        return size
    }
    override fun NVLayouted() {}
    override fun NVBeforeLoad() {}
    override fun NVBeforeUnload() {}
    @JvmField
    var scanFragment: HWSanFragment? = null
    open var continueScan: Boolean = true
    open var scanInterval: Number = 3
    open var scanTypes: UTSArray<String> = UTSArray()
    /**
     * The value -1 means no timer was scheduled, and unmounted passes it to clearTimeout either
     * way.
     */
    private var timerId: Number = -1
    override fun created() {}
    /**
     * If the component unmounts before the timer fires, scanFragment is still null, so only
     * clearTimeout has an effect and the fragment is never created.
     */
    override fun unmounted() {
        this.scanFragment?.releaseResources()
        this.scanFragment?.let { UTSAndroid.getUniActivity()!!.getFragmentManager().beginTransaction().remove(it).commit() }
        clearTimeout(this.timerId)
    }
    @JSMethod(uiThread = false)
    open fun albumRecognition() {
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA(
            "android.permission.READ_EXTERNAL_STORAGE"
        ), fun(granted: Boolean, grantedList: UTSArray<String>) {
            if (granted) {
                // Storage permission alone is not enough, because the camera flow must already
                // have created the fragment.
                if (this.scanFragment != null) {
                    this.scanFragment!!.pictureScanOperation()
                }
            } else {
                console.log("没有授权相册权限，停止扫描")
            }
        }, fun(reject: Boolean, rejectList: UTSArray<String>) {
            console.log("用户拒绝了部分权限停止扫描")
        })
    }
    @JSMethod(uiThread = false)
    open fun switchFlashlight() {
        if (this.scanFragment != null) {
            this.scanFragment!!.switchLight()
        }
    }
    open fun privateMethod() {}
    /**
     * Each setter stores the value and notifies watchers under the prop name. Values set after the
     * delayed block has run never reach ScanSizeConfig.
     */
    @WXComponentProp(name = "continueScan")
    open fun componentSetContinueScan(value: Boolean) {
        this.continueScan = value
        this.`$componentWatchDispatch`("continueScan", value)
    }
    @WXComponentProp(name = "scanInterval")
    open fun componentSetScanInterval(value: Number) {
        this.scanInterval = value
        this.`$componentWatchDispatch`("scanInterval", value)
    }
    @WXComponentProp(name = "scanTypes")
    open fun componentSetScanTypes(value: UTSArray<String>) {
        this.scanTypes = value
        this.`$componentWatchDispatch`("scanTypes", value)
    }
}
