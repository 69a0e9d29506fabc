package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.graphics.BitmapFactory
import android.view.View
import com.android.UniPlugin_scan_hw.CustomizedActivity
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.android.UniPlugin_scan_hw.R
import com.android.UniPlugin_scan_hw.ScanSizeConfig
import com.huawei.hms.hmsscankit.ScanKitActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.TimeUnit

/**
 * The start: plays the uni-app host and a page's script calling the plug-in, and prints what comes back.
 * Inputs: -Dexample.content (the code's text), -Dexample.format (its format name), -Dscankit.camera (the
 * picture the camera sees; by default the code the example makes).
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun after(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** The screen's result goes back to the host, and the screen is gone. */
    private fun close(host: Activity, screen: ActivityController<*>) {
        Host.returnResult(host, screen.get())
        screen.pause().stop().destroy()
    }

    @Test
    fun run() {
        val content = System.getProperty("example.content", "hello")
        val format = System.getProperty("example.format", "QR")
        // The scan line's endless animation would move Robolectric's clock on at every idle.
        ScanSizeConfig.showScanLine = false
        val host = Host.start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

        var code = ""
        generatingCodeByJs(GeneratingCodeOptionsJSONObject(
            params = GeneratingCodeParams(width = 300, height = 300, formatValue = format, codeContent = content),
            success = { code = it.path; println("generatingCode: ${it.path}") }
        ))
        if (System.getProperty("scankit.camera") == null) System.setProperty("scankit.camera", code)
        val picture = BitmapFactory.decodeFile(System.getProperty("scankit.camera"))

        scanActionByJs(ScanApiOptionsJSONObject(
            params = ScanApiParams(album = false, scanTypes = Host.names(format)),
            success = { println("scanAction: ${it.result} ${it.formatValue}") }
        ))
        close(host, Host.open(host, ScanKitActivity::class.java))

        // The multi-code screen: the camera's surface appears and the camera hands it one frame.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        multiCodeScannByJs(MulitiCodeOptionsJSONObject(scanResultHandler = { println("multiCodeScann: $it") }))
        val screen = Host.open(host, MulitiprocessorActivity::class.java)
        val multi = screen.get()
        val holder = (shadowOf(multi.cameraPreview!!) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val camera = multi.cameraOperation!!.getCamera()!!
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(Host.nv21(picture, size.width, size.height))
        Host.waitFor { multi.isFinishing || multi.result_layout!!.childCount > 0 }
        multi.result_layout!!.getChildAt(0)?.performClick()
        close(host, screen)

        val printResult = { it: CustomScanResult -> println("customScan: ${it.result} ${it.formatValue}") }
        customScanByJs(CustomScanOptionsJSONObject(scanContinue = true, scanInterval = 1, scanResultHandler = printResult))
        val custom = Host.open(host, CustomizedActivity::class.java)
        after(1500)
        custom.get().findViewById<View>(R.id.back_img).performClick()
        close(host, custom)
        customScanByJs(CustomScanOptionsJSONObject(scanResultHandler = printResult))
        close(host, Host.open(host, CustomizedActivity::class.java).also { Host.idle() })

        val component = YtScanComponent(UniSDKInstance(host), AbsVContainer<View>(), AbsComponentData<Any>())
        component.eventListener = { event, detail -> println("YtScanComponent $event: ${detail ?: ""}") }
        component.componentSetScanTypes(Host.names(format))
        component.componentSetScanInterval(1)
        host.setContentView(component.NVLoad())
        after(1500)
        component.switchFlashlight()
        component.unmounted()

        deletePathFileByJs(DeleteFileParamsJSONObject(path = code, resultBackcall = { println("deletePathFile: $it") }))
    }
}
