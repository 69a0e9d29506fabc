/*
 * Hosts the HMS scan kit RemoteView camera preview inside a Fragment, configured from
 * ScanSizeConfig, and reports decoded codes and flashlight events to an OnLightListener. onCreate
 * builds the RemoteView and registers its callbacks. onViewCreated then attaches it to the layout,
 * so view setup relies on that order. Lifecycle callbacks are passed straight through to the
 * RemoteView. Codes from the live camera and from a picked gallery image both become a JSONObject
 * with "code" and "formatValue" keys. In continuous mode a Handler resumes scanning after a pause,
 * and onDestroy and releaseResources drop any pending resume.
 */
package com.android.UniPlugin_scan_hw

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.alibaba.fastjson.JSONObject
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions

import java.io.IOException

class HWSanFragment(private val context: Context? = null) : Fragment() {
    /**
     * Assigned in onCreate, so any method touching it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var remoteView: RemoteView
    
    /**
     * Index 0 is shown while the light is on and index 1 while it is off.
     */
    private val flashIcons = intArrayOf(
        R.drawable.flashlight_on,
        R.drawable.flashlight_off
    )
    

    
    /**
     * Both values are read once when the fragment is constructed, so later changes to
     * ScanSizeConfig do not reach an existing instance.
     */
    private var isContinuousScan: Boolean = ScanSizeConfig.continuous
    private var sleepTime: Int = ScanSizeConfig.sleepTime
    
    private lateinit var frameLayout: FrameLayout
    private lateinit var flashBtn: ImageView
    
    private var scanTypes: List<Int>? = null
    private var viewLine: View? = null
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the delayed resume runs there.
     */
    private val handler = Handler()

    var onLightListener: OnLightListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeRemoteView(savedInstanceState)
    }



    /**
     * Result and light callbacks are registered before remoteView.onCreate, so no early event can
     * arrive without a handler.
     */
    private fun initializeRemoteView(savedInstanceState: Bundle?) {
        val builder = RemoteView.Builder().apply {
            setContext(activity)
            enableReturnBitmap()
            setScanFormat(this)
            setContinuouslyScan(isContinuousScan)
            setBoundingBoxIfNeeded(this)
        }
        
        remoteView = builder.build()
        setupRemoteViewCallbacks()
        remoteView.onCreate(savedInstanceState)
    }

    /**
     * No configured types falls back to 8191, one type is passed alone, and two or more pass the
     * first type followed by the whole list as varargs.
     */
    private fun setScanFormat(builder: RemoteView.Builder) {
        when {
            ScanSizeConfig.scanTypes.size == 0 -> {
                builder.setFormat(8191)
            }
            ScanSizeConfig.scanTypes.size == 1 -> {
                builder.setFormat(ScanSizeConfig.scanTypes[0])
            }
            else -> {
                builder.setFormat(ScanSizeConfig.scanTypes[0], 
                    *ScanSizeConfig.scanTypes)
            }
        }
    }

    /**
     * A bounding box is set only when both width and height are positive. Its top and bottom are
     * 300 pixels lower than the configured values, while left and right are used unchanged.
     */
    private fun setBoundingBoxIfNeeded(builder: RemoteView.Builder) {
        if (ScanSizeConfig.scanWidth > 0 && ScanSizeConfig.scanHeight > 0) {
            val rect = Rect().apply {
                left = ScanSizeConfig.left
                right = ScanSizeConfig.right
                top = ScanSizeConfig.top + 300
                bottom = ScanSizeConfig.bottom + 300
            }
            builder.setBoundingBox(rect)
        }
    }

    private fun setupRemoteViewCallbacks() {
        // Only the first code of each batch is handled, and an empty batch does nothing.
        remoteView.setOnResultCallback { scans ->
            scans.firstOrNull()?.let { processScanResult(it) }
        }

        remoteView.setOnLightVisibleCallback { visible ->
            onLightListener?.onLightVisible(visible)
        }
    }

    private fun processScanResult(scan: HmsScan) {
        val result = createResultObject(scan, "")
        onLightListener?.onScanResult(result)

        if (isContinuousScan) {
            // Pause scanning for sleepTime seconds after each result
            remoteView.pauseContinuouslyScan()
            // The delay is in milliseconds, so a sleepTime of 2 resumes scanning after 2000 ms.
            handler.postDelayed({
                remoteView.resumeContinuouslyScan()
            }, sleepTime * 1000L)
        }
    }

    /**
     * The result carries the raw decoded text and the format name produced by
     * HwScanUtil.scanTypeFormat.
     */
    private fun createResultObject(scan: HmsScan, path: String): JSONObject {
        return JSONObject().apply {
            put("code", scan.originalValue)
            put("formatValue", HwScanUtil.scanTypeFormat(scan))
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_h_w_san_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(view)
        setupFlashButton()
        setupScanArea(view)
        setupScanLine(view)
    }

    private fun initializeViews(view: View) {
        frameLayout = view.findViewById(R.id.rim)
        // The RemoteView fills the frame layout. This needs the instance built in onCreate.
        frameLayout.addView(remoteView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        flashBtn = view.findViewById(R.id.flush_btn)
    }

    private fun setupFlashButton() {
        flashBtn.setOnClickListener {
            // The light is toggled before lightStatus is read, so both the icon and the listener
            // see the new state.
            remoteView.switchLight()
            updateFlashButtonIcon()
            onLightListener?.onLightStatusChanged(remoteView.lightStatus)
        }
    }

    private fun updateFlashButtonIcon() {
        val lightStatus = remoteView.lightStatus
        flashBtn.setImageResource(
            if (lightStatus) flashIcons[0] else flashIcons[1]
        )
    }

    private fun setupScanArea(view: View) {
        val scanArea = view.findViewById<ImageView>(R.id.scan_area)
        // The cast requires the scan area's parent to be a RelativeLayout, otherwise it throws
        // ClassCastException.
        val params = scanArea.layoutParams as RelativeLayout.LayoutParams
        params.width = ScanSizeConfig.scanWidth
        params.height = ScanSizeConfig.scanHeight
        params.topMargin = ScanSizeConfig.top
        scanArea.layoutParams = params
        // The frame is sized and placed even when hidden, so turning showScanFrame on later needs
        // no relayout here.
        scanArea.visibility = if (ScanSizeConfig.showScanFrame) View.VISIBLE else View.GONE
    }

    private fun setupScanLine(view: View) {
        if (!ScanSizeConfig.showScanLine) return
        
        val scanLine = view.findViewById<View>(R.id.view_scan_line).apply {
            visibility = View.VISIBLE
            // Color.parseColor throws IllegalArgumentException if scanLineColor is not a colour
            // string it accepts.
            setBackgroundColor(Color.parseColor(ScanSizeConfig.scanLineColor))
        }

        val params = scanLine.layoutParams as RelativeLayout.LayoutParams
        // The line is 8 dp narrower than the frame and starts 2 dp below its top. At density 2
        // that is 16 px narrower and 4 px lower.
        params.width = ScanSizeConfig.scanWidth - dip2px(8f)
        params.topMargin = ScanSizeConfig.top + dip2px(2f)
        scanLine.layoutParams = params

        val animation = createScanLineAnimation()
        animation.start()
        scanLine.animation = animation
        viewLine = scanLine
    }

    private fun createScanLineAnimation(): TranslateAnimation {
        // The line moves only vertically, from 0 to the frame height minus 4 dp. A scanHeight of
        // 600 at density 2 gives 592 px of travel.
        return TranslateAnimation(
            0f, 0f, 0f,
            (ScanSizeConfig.scanHeight - dip2px(4f)).toFloat()
        ).apply {
            // lineAnimationDuration is in seconds, so 1.5 gives 1500 ms per sweep. REVERSE with
            // INFINITE makes the line move down and back without end.
            duration = (ScanSizeConfig.lineAnimationDuration * 1000).toLong()
            repeatCount = TranslateAnimation.INFINITE
            repeatMode = TranslateAnimation.REVERSE
            interpolator = LinearInterpolator()
        }
    }

    /**
     * Lets the host toggle the light. The listener is told the resulting status read back from the
     * RemoteView.
     */
    fun switchLight() {
        remoteView.switchLight()
        onLightListener?.onLightStatusChanged(remoteView.lightStatus)
    }

    fun pauseContinuousScan() = remoteView.pauseContinuouslyScan()
    fun resumeContinuousScan() = remoteView.resumeContinuouslyScan()

    /**
     * The pick result comes back through onActivityResult under REQUEST_CODE_PHOTO.
     */
    fun pictureScanOperation() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        }
        startActivityForResult(intent, REQUEST_CODE_PHOTO)
    }

    /**
     * Stops the scanner and cancels any pending resume, the same steps onStop and onDestroy
     * perform.
     */
    fun releaseResources() {
        remoteView.onStop()
        remoteView.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        remoteView.onStart()
    }

    override fun onResume() {
        super.onResume()
        remoteView.onResume()
    }

    override fun onPause() {
        super.onPause()
        remoteView.onPause()
    }

    override fun onStop() {
        super.onStop()
        remoteView.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        remoteView.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the photo request with a returned Intent is handled. Other request codes are
        // ignored.
        if (requestCode == REQUEST_CODE_PHOTO && data != null) {
            handleScanResult(data)
        }
    }

    private fun handleScanResult(data: Intent) {
        try {
            val uri = data.data
            // getBitmap throws IOException when the image cannot be read, which the catch below
            // handles.
            val bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
            if (bitmap != null) {
                // Photo decoding uses the same format choice as setScanFormat: 8191 when none is
                // configured, one type alone, or the first plus the full list.
                val options = HmsScanAnalyzerOptions.Creator().apply {
                    setPhotoMode(true)
                    when {
                        ScanSizeConfig.scanTypes.size == 0 -> setHmsScanTypes(8191)
                        ScanSizeConfig.scanTypes.size == 1 -> setHmsScanTypes(ScanSizeConfig.scanTypes[0])
                        else -> setHmsScanTypes(ScanSizeConfig.scanTypes[0], 
                            *ScanSizeConfig.scanTypes)
                    }
                }.create()

                val scanResults = ScanUtil.decodeWithBitmap(activity, bitmap, options)
                // If a decode finds no code, or the picture can't be read, recognition() is called.
                // If the bitmap is null, the listener gets nothing.
                if (scanResults.isNotEmpty()) {
                    onLightListener?.onScanResult(createResultObject(scanResults[0], ""))
                } else {
                    onLightListener?.recognition()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            onLightListener?.recognition()
        }
    }

    /**
     * Converts dp to pixels and rounds half up. For example, 8 dp at density 2.75 gives 22 + 0.5,
     * which truncates to 22.
     */
    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * The host implements this interface to receive light status changes, decoded results,
     * light-visibility hints and the no-code-found signal.
     */
    interface OnLightListener {
        fun onLightStatusChanged(status: Boolean)
        fun onScanResult(result: JSONObject)
        fun onLightVisible(visible: Boolean)
        fun recognition()
    }

    companion object {
        private const val TAG = "HWSanFragment"
        private const val REQUEST_CODE_PHOTO = 0X1113
    }
}
