/*
 * Shows a full-screen camera preview that scans barcodes with the HMS scan kit and hands the
 * decoded strings back to the calling activity. Options come from a JSON string extra and are read
 * before the views are set up. The camera opens once the preview surface exists, and CommonHandler
 * then drives decoding and calls refreshScanResult. A single code, or several when isSelectOne is
 * false, is returned at once; several with isSelectOne true shows a tappable marker per code. A
 * gallery path decodes a picked image instead, and every result is sent with setResult as a
 * "result" string list plus "list" set to true.
 */
package com.android.UniPlugin_scan_hw

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzer
import com.huawei.hms.mlsdk.common.MLFrame

import io.dcloud.uts.console

import java.io.IOException

import kotlin.math.abs
import kotlin.math.min

class MulitiprocessorActivity : Activity() {

    var handler: CommonHandler? = null
    var backBtn: ImageView? = null
    var imgBtn: ImageView? = null
    var scanner_view: ScannerLineView? = null
    var tv_title: TextView? = null
    var tv_scan_tips: TextView? = null
    /**
     * Passed to CommonHandler; onActivityResult decodes a picked image only while this is 3.
     */
    var mode = 3
    /**
     * Empty until configScanOptions fills it; when it stays empty, the gallery decoder falls back
     * to 8191.
     */
    var scanTypes = intArrayOf()
    private var album = true
    private var isSound = true
    /**
     * True while the preview surface exists and the camera has been opened for it; cleared in
     * surfaceDestroyed.
     */
    var isShow = false
    var surfaceHolder: SurfaceHolder? = null
    var surfaceCallBack: SurfaceCallBack? = null
    var cameraPreview: SurfaceView? = null
    var tool_navigate: RelativeLayout? = null
    var cancelBtn: TextView? = null
    var result_layout: RelativeLayout? = null
    var cameraOperation: CameraOperation? = null
    private var isSelectOne = true
    private var scanTitle = "Scan"
    var rootView: LinearLayout? = null
    /**
     * Default tip shown above the result markers, replaced by "mulitiCodeMes" from the config.
     */
    private var mulitiCodeMes = "扫描到码请选择"
    var multicodeReturn: Boolean = false
    var oneCodeReturn: Boolean = false
    var identificationMoreMax: Boolean = false
        private set
    var identificationNumberReturn: Boolean = false
    var identificationNumber: Int = 0
        private set

    /**
     * Android 13 (TIRAMISU) and later need READ_MEDIA_IMAGES for the gallery; older versions need
     * READ_EXTERNAL_STORAGE.
     */
    private fun getRequiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Initialization
     *
     * @param savedInstanceState saved instance state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mulitiprocessor)
        // rootView must be found before configView, which sets its top margin.
        rootView = findViewById(R.id.ll_navigate_bg)
        // Options are parsed first because configView reads scanTitle, mulitiCodeMes and album;
        // configData runs last since adjustSurface needs cameraPreview from configView.
        configScanOptions()
        configView()
        configData()
    }

    /*
     * Calls the onResume method of the parent class.
     * This method is called when the Activity is about to interact with the user.
     */
    override fun onResume() {
        super.onResume()
        // Puts the UI back into scanning mode, in case the activity was paused while result
        // markers were showing.
        result_layout?.removeAllViews()
        tool_navigate?.visibility = View.VISIBLE
        cancelBtn?.visibility = View.GONE
        tv_scan_tips?.visibility = View.GONE
        // If the surface already exists, the camera is opened directly; otherwise the callback is
        // registered and surfaceCreated opens it.
        if (isShow) {
            initCamera()
        } else {
            if (surfaceHolder != null && surfaceCallBack != null) {
                surfaceHolder!!.addCallback(surfaceCallBack)
            }
        }
        scanner_view?.startScan()

    }

    /*
     * Calls the onPause method of the parent class to release any resources used to maintain the state of the activity.
     * In addition, this method stops the camera preview and cleans up any relevant handlers and listeners.
     */
    override fun onPause() {
        super.onPause()
        scanner_view?.stopScan()
        // The handler is quit and nulled so initCamera builds a fresh one on the next resume.
        if (handler != null) {
            handler?.quit()
            handler = null
        }
        cameraOperation?.close()
        if (!isShow && surfaceCallBack != null && surfaceHolder != null) surfaceHolder!!.removeCallback(
            surfaceCallBack
        )
    }

    /*
     * Calls the onDestroy method of the parent class and destroys the Activity.
     * This method is called when the activity is killed and it releases all resources and references before the activity is destroyed.
     */
    override fun onDestroy() {
        HwScanUtil.release()
        super.onDestroy()
    }

    /**
     * View Init
     */
    private fun configView() {
        cameraPreview = findViewById(R.id.surfaceView)
        tool_navigate = findViewById(R.id.tool_navigate)
        cancelBtn = findViewById(R.id.scan_result_cancel)
        tv_scan_tips = findViewById(R.id.tv_scan_tips)
        tv_title = findViewById(R.id.tv_title)
        imgBtn = findViewById(R.id.img_btn)
        backBtn = findViewById(R.id.back_img)
        result_layout = findViewById(R.id.result_layout)
        scanner_view = findViewById(R.id.scanner_view)
        // The layoutParams casts assume each view's parent type; a different parent would throw
        // ClassCastException.
        if (scanner_view != null) {
            (scanner_view!!.layoutParams as RelativeLayout.LayoutParams).topMargin = dipToPx(
                180f, resources.displayMetrics.density
            ).toInt()
        }
        // ScanSizeConfig.statusHeight must be set before this activity is created, because the
        // `!!` throws when it is null.
        rootView?.let {
            (it.layoutParams as FrameLayout.LayoutParams).topMargin = dipToPx(
                ScanSizeConfig.statusHeight!!, resources.displayMetrics.density
            ).toInt()
        }
        cancelBtn?.let {
            (it.layoutParams as FrameLayout.LayoutParams).topMargin = dipToPx(
                64f, resources.displayMetrics.density
            ).toInt()
        }
        tv_scan_tips?.let {
            (it.layoutParams as FrameLayout.LayoutParams).topMargin = dipToPx(
                194f, resources.displayMetrics.density
            ).toInt()
        }
        tv_title?.text = scanTitle
        tv_scan_tips?.text = mulitiCodeMes
        imgBtn?.visibility = if (album) View.VISIBLE else View.GONE
        backBtn?.setOnClickListener { finish() }
        cancelBtn?.setOnClickListener { rescan() }
        // Only permissions not yet granted are requested; the gallery opens straight away when
        // none are missing, otherwise onRequestPermissionsResult continues.
        imgBtn?.setOnClickListener {
            val permissions = getRequiredPermissions()
            val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
            if (missing.isEmpty()) {
                openGallery()
            } else {
                ActivityCompat.requestPermissions(this, missing, PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Configuration scan options
     */
    fun configScanOptions() {
        // When the extra is absent, every option keeps its default.
        val extras = intent.getStringExtra("scanConfig")
        console.log(extras)

        if (extras != null) {
            val jsonObject = JSON.parseObject(extras)
            // Each key overrides its default only when present; a value of another JSON type makes
            // the cast throw ClassCastException.
            val album = jsonObject["album"] as Boolean?
            val isSelectOne = jsonObject["isSelectOne"] as Boolean?
            val scanTitle = jsonObject["scanTitle"] as String?
            val mulitiCodeMes = jsonObject["mulitiCodeMes"] as String?
            val scanTypes = jsonObject["scanTypes"] as JSONArray?
            val isSound = jsonObject["isSound"] as Boolean?


            if (album != null) {
                this.album = album
            }
            if (isSound != null) {
                this.isSound = isSound
            }
            if (isSelectOne != null) {
                this.isSelectOne = isSelectOne
            }
            if (scanTitle != null) {
                this.scanTitle = scanTitle
            }
            if (mulitiCodeMes != null) {
                this.mulitiCodeMes = mulitiCodeMes
            }
            // A scanTypes array that converts to no known types falls back to 8191.
            if (scanTypes != null) {
                this.scanTypes = HwScanUtil.scanTypeConversion(scanTypes)
                if (this.scanTypes.size <= 0) {
                    this.scanTypes = intArrayOf(8191)
                }
            }


        }

    }


    /**
     * Configuration scan data
     */
    fun configData() {
        HwScanUtil.initMediaPlayer(this)
        cameraOperation = CameraOperation()
        surfaceCallBack = SurfaceCallBack()
        adjustSurface(cameraPreview)
        // isShow starts false, so the first onResume registers the surface callback instead of
        // opening the camera.
        surfaceHolder = cameraPreview?.holder
        isShow = false
    }

    /**
     * Initialize the camera
     */
    fun initCamera() {

        if (cameraOperation != null) {
            try {
                Log.d("TAG", "initCamera: " + cameraPreview!!.width + "--" + cameraPreview!!.height);
                // The preview's current pixel size is passed so the camera can match it; only
                // IOException from open is caught and logged.
                cameraOperation?.let {
                    it.open(
                        surfaceHolder!!,
                        getCameraDisplayOrientation(),
                        cameraPreview!!.width,
                        cameraPreview!!.height
                    )
                }
                // A handler is created once per camera session; onPause nulls it so the next one
                // binds the new session.
                if (handler == null) {
                    handler = CommonHandler(
                        this,
                        cameraOperation!!,
                        mode,
                        scanTypes
                    )
                }
            } catch (e: IOException) {
                Log.d("TAG", "initCamera: " + e.message);
            }
        }
    }


    /**
     * Adjust the surface
     */
    private fun adjustSurface(cameraPreview: SurfaceView?) {
        // Scales a 1080x1920 reference frame to cover the screen and centres it, cropping the
        // overflow. Example: on a 1080x2400 screen rateSurface is 1.0 and rateScreen 1.25, so the
        // width becomes 1350 and leftMargin becomes (1080-1350)/2 = -135. min keeps any margin at
        // zero or below.
        cameraPreview ?: return
        val params = cameraPreview.layoutParams as FrameLayout.LayoutParams
        val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm ?: return
        val display = wm.defaultDisplay ?: return
        val size = Point()
        display.getRealSize(size)
        val screenWidth = size.x.toFloat()
        val screenHeight = size.y.toFloat()
        val rateSurface = screenWidth / 1080f
        val rateScreen = screenHeight / 1920f
        if (rateSurface > rateScreen) {
            val surfaceHeight = (1920 * rateSurface).toInt()
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = surfaceHeight
            val topMargin = ((screenHeight - surfaceHeight) / 2).toInt()
            params.topMargin = min(topMargin, 0)
        } else {
            val surfaceWidth = (1080 * rateScreen).toInt()
            params.width = surfaceWidth
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            val leftMargin = ((screenWidth - surfaceWidth) / 2).toInt()
            params.leftMargin = min(leftMargin, 0)
        }
        cameraPreview.layoutParams = params
    }

    /**
     * Refresh scan results
     *
     * @param results scan results
     */
    fun refreshScanResult(results: Array<HmsScan>) {
        // The beep plays before the result is handled, whichever path follows.
        if (isSound) HwScanUtil.startMediaPlayer(true)
        if (results.size == 1) {
            val strings = results.map { it.originalValue }
            handleMultiCodeResult(ArrayList(strings))
        } else {
            if (!isSelectOne) {
                val strings = results.map { it.originalValue }
                handleMultiCodeResult(ArrayList(strings))
            } else {
                // Several codes with isSelectOne true wait for the user to tap a marker instead of
                // returning.
                pointCalculate(results)
            }
        }
    }

    private fun handleMultiCodeResult(resultList: ArrayList<String>) {
        // Preview is stopped before finishing so no further frames are decoded.
        cameraOperation?.stopPreview()
        val resultIntent = Intent().apply {
            putStringArrayListExtra("result", resultList)
            putExtra("list", true)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }
    /**
     * A scan's index here equals its marker view id minus 100, which onClick relies on.
     */
    private val mHmsScans = ArrayList<HmsScan>()

    /**
     * Calculate the location of each code result on the screen according to the scan results
     *
     * @param results scan result
     */
    private fun pointCalculate(results: Array<HmsScan>) {
        scanner_view?.stopScan()
        cameraOperation?.stopPreview()
        tool_navigate?.visibility = View.GONE
        cancelBtn?.visibility = View.VISIBLE
        tv_scan_tips?.visibility = View.VISIBLE
        mHmsScans.clear()
        result_layout?.removeAllViews()
        // Needs an open camera, because previewSize is dereferenced with `!!` inside the loop.
        val previewSize = cameraOperation?.getCamera()?.parameters?.previewSize
        val cameraViewSize = Size(cameraPreview!!.width, cameraPreview!!.height)
        val rotation = getCameraDisplayOrientation()
        for (i in results.indices) {
            mHmsScans.add(results[i])
            val rect = results[i].getBorderRect()
            // Border rects are in camera preview-frame coordinates; they are mapped into the
            // preview view using the preview size, the view size and the display rotation.
            val inRect = CameraCoordinateConverter.convertCameraRectToScreen(
                rect, Size(previewSize!!.width, previewSize.height), cameraViewSize, rotation
            )
            // The preview may stand off the screen's edge (adjustSurface centres it), so the marker
            // takes its offset.
            inRect.offset(cameraPreview!!.left, cameraPreview!!.top)
            val imageView = ImageView(this)
            imageView.setImageResource(R.drawable.scan_scuess)
            // The 100 offset is undone in onClick to find the matching entry in mHmsScans.
            imageView.id = i + 100
            imageView.setOnClickListener { onClick(it) }
            val viewWH = dipToPx(34f, resources.displayMetrics.density).toInt()
            Log.d("TAG", "pointCalculate: " + inRect.width() + "--------" + inRect.height());
            val params = RelativeLayout.LayoutParams(viewWH, viewWH)
            // Places the marker to the right of the code, half a marker width past its right edge.
            params.leftMargin = inRect.left + inRect.width() + viewWH / 2
            // Centres the marker on the code vertically. With a 102px marker and a 300px code rect
            // this gives top+99; a 60px rect gives abs(-21) = 21, so the marker starts below the
            // top and not centred.
            params.topMargin = inRect.top + abs((inRect.height() - viewWH) / 2)
            imageView.layoutParams = params
            result_layout?.addView(imageView)
        }
    }

    private fun onClick(v: View) {
        // Reverses the id offset set in pointCalculate.
        val i = v.id - 100
        val scan = mHmsScans[i]
        val lists = ArrayList<String>().apply { add(scan.originalValue) }
        handleMultiCodeResult(lists)
    }

    /*
     * 重新扫描。
     * 此方法会启动扫描并恢复预览，同时隐藏相关UI元素并移除结果布局。
     */
    fun rescan() {
        scanner_view?.startScan()
        // Preview is resumed through the handler, which re-arms decoding.
        handler?.resumePreView()
        result_layout?.removeAllViews()
        tool_navigate?.visibility = View.VISIBLE
        cancelBtn?.visibility = View.GONE
        tv_scan_tips?.visibility = View.GONE
    }

    /**
     * Listens to the preview surface through SurfaceHolder.Callback
     */
    inner class SurfaceCallBack : SurfaceHolder.Callback {
        /**
         * The isShow guard opens the camera once per surface lifetime, even if onResume has
         * already done so.
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (!isShow) {
                isShow = true
                initCamera()
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            isShow = false
        }
    }

    /**
     * Get the camera rotation angle
     *
     * @return rotation
     */
    private fun getCameraDisplayOrientation(): Int {
        // Uses camera 0's sensor orientation, matching the camera CameraOperation is expected to
        // open.
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result = 0
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
        } else {
            // Back camera example: sensor 90 at ROTATION_0 gives 90, and at ROTATION_90 gives
            // (90-90+360)%360 = 0. A front camera with sensor 270 at ROTATION_90 gives
            // (270+90)%360 = 0.
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    ////////////////////////////////////////////////////////// 本地图片解析 ////////////////////////////////////////////////////////////////////////////
    private val SCAN_PHOTO_CODE //Open Photo Code
            = 0X1119

    /**
     * Matched in onRequestPermissionsResult to resume the gallery request.
     */
    private val PERMISSION_REQUEST_CODE = 1001

    /**
     * Click on the photo
     */
    private fun openGallery() {
        // The picker returns its choice to onActivityResult under SCAN_PHOTO_CODE.
        val intentPickPicture = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intentPickPicture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intentPickPicture, SCAN_PHOTO_CODE)
    }

    /**
     * Multi -code identification of the picture
     * 支持多码识别
     */
    private fun decodeMultiAsyn(bitmap: Bitmap) {
        val mlFrame = MLFrame.fromBitmap(bitmap)

        // With more than one type, the first is passed on its own and again inside the spread
        // array to fit the first-plus-varargs signature; otherwise a single type, or 8191 when the
        // list is empty.
        val analyzer: HmsScanAnalyzer = if (this.scanTypes.size > 1) {
            HmsScanAnalyzer.Creator(this)
                .setHmsScanTypes(this.scanTypes[0], *this.scanTypes)
                .create()
        } else {
            HmsScanAnalyzer.Creator(this)
                .setHmsScanTypes(this.scanTypes.firstOrNull() ?: 8191)
                .create()
        }

        // On success every decoded value is returned, so no code found gives an empty list with
        // RESULT_OK; on failure the error is only logged and the activity stays open.
        analyzer.analyzInAsyn(mlFrame)
            .addOnSuccessListener { hmsScans ->

                val intent = Intent()
                intent.putExtra("list", true)
                var lists = ArrayList<String>()
                hmsScans.forEach { lists.add(it.originalValue) }
                intent.putStringArrayListExtra("result",lists)
                setResult(RESULT_OK,intent)
                finish()

            }
            .addOnFailureListener { e -> Log.e("多码识别", "decodeMultiAsyn: ", e) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick is handled; a cancelled picker or a null intent leaves the camera
        // scan running.
        if (requestCode == SCAN_PHOTO_CODE && resultCode == RESULT_OK) {

            data ?: return
            try {
                // Any failure loading the bitmap is caught below as Throwable and only logged.
                var bitmap =  MediaStore.Images.Media.getBitmap(getContentResolver(), data.data);

                if (mode == 3) {
                    decodeMultiAsyn(bitmap)
                }
            } catch (t: Throwable) {
                Log.e("多码识别", "onActivityResult: ", t)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // `all` is true for an empty grantResults, which Android delivers when the request is
            // interrupted, so the gallery opens in that case too.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                openGallery()
            } else {
                // The loop stops at the first permission with "never ask again" set; otherwise it
                // ends with no further action.
                for (permission in permissions) if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // 用户选择了从不再询问
                    return
                }
            }
        }
    }

    private fun dipToPx(dpValue: Float, deviceDensity: Float): Float {
        // The 0.5 rounds to nearest once callers truncate with toInt: 34dp at density 2.75 gives
        // 93.5+0.5 = 94.
        return dpValue * deviceDensity + 0.5f
    }
}
