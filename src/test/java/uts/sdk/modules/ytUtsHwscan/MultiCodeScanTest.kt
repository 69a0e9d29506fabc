package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.hardware.Camera
import android.util.Size
import android.view.View
import android.widget.RelativeLayout
import com.android.UniPlugin_scan_hw.CameraCoordinateConverter
import com.android.UniPlugin_scan_hw.MulitiprocessorActivity
import com.android.UniPlugin_scan_hw.R
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class MultiCodeScanTest {
    private val host = Host.start(Manifest.permission.CAMERA)
    private var results: UTSArray<String>? = null

    @Before
    fun backCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }

    /** Opens the screen as multiCodeScannByJs asks the host to, with the camera's surface made. */
    private fun open(isSelectOne: Boolean? = null, album: Boolean? = null): MulitiprocessorActivity {
        multiCodeScannByJs(MulitiCodeOptionsJSONObject(
            isSelectOne = isSelectOne, album = album, scanTitle = "Pick", scanResultHandler = { results = it }))
        val screen = Host.open(host, MulitiprocessorActivity::class.java).get()
        val holder = (shadowOf(screen.cameraPreview!!) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return screen
    }

    /** The camera sees the codes in one preview frame. */
    private fun show(screen: MulitiprocessorActivity, vararg contents: String) {
        val camera = screen.cameraOperation!!.getCamera()!!
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(Host.nv21(Host.codes(*contents), size.width, size.height))
        Host.waitFor { screen.isFinishing || screen.result_layout!!.childCount > 0 }
    }

    private fun markers(screen: MulitiprocessorActivity) =
        (0 until screen.result_layout!!.childCount).map { screen.result_layout!!.getChildAt(it) }

    @Test
    fun oneCodeInTheFrameComesBack() {
        val screen = open()
        assertEquals("Pick", screen.tv_title!!.text)
        show(screen, "ONE")
        Host.returnResult(host, screen)
        assertEquals(listOf("ONE"), results)
    }

    @Test
    fun twoCodesShowMarkersAndTheTappedOneComesBack() {
        val screen = open()
        show(screen, "LEFT", "RIGHT")
        val shown = markers(screen)
        assertEquals(2, shown.size)
        assertEquals(View.VISIBLE, screen.cancelBtn!!.visibility)
        assertEquals(View.VISIBLE, screen.tv_scan_tips!!.visibility)
        // At 90 degrees the frame's left side is the screen's top.
        shown.minBy { (it.layoutParams as RelativeLayout.LayoutParams).topMargin }.performClick()
        Host.returnResult(host, screen)
        assertEquals(listOf("LEFT"), results)
    }

    @Test
    fun cancelHidesTheMarkersAndScanningGoesOn() {
        val screen = open()
        show(screen, "LEFT", "RIGHT")
        screen.cancelBtn!!.performClick()
        assertEquals(0, screen.result_layout!!.childCount)
        assertEquals(View.GONE, screen.cancelBtn!!.visibility)
        show(screen, "AGAIN")
        Host.returnResult(host, screen)
        assertEquals(listOf("AGAIN"), results)
    }

    @Test
    fun withoutSelectOneEveryCodeComesBack() {
        val screen = open(isSelectOne = false)
        show(screen, "LEFT", "RIGHT")
        Host.returnResult(host, screen)
        assertEquals(setOf("LEFT", "RIGHT"), results!!.toSet())
    }

    @Test
    fun albumAsksForPermissionThenReadsEveryCodeOfThePicture() {
        val screen = open()
        screen.imgBtn!!.performClick()
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        screen.imgBtn!!.performClick()
        Host.pick(screen, Host.codes("A", "B"))
        Host.returnResult(host, screen)
        assertEquals(setOf("A", "B"), results!!.toSet())
    }

    @Test
    fun albumReadsEveryFormatWhenTheConfigNamesNone() {
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val screen = Robolectric.buildActivity(MulitiprocessorActivity::class.java, Intent().putExtra("scanConfig", "{}")).setup().get()
        screen.imgBtn!!.performClick()
        Host.pick(screen, Host.codes("A"))
        assertEquals(listOf("A"), shadowOf(screen).resultIntent.getStringArrayListExtra("result"))
    }

    @Test
    fun backClosesWithNoResultAndAlbumFalseHidesTheButton() {
        val screen = open(album = false)
        assertEquals(View.GONE, screen.imgBtn!!.visibility)
        screen.findViewById<View>(R.id.back_img).performClick()
        Host.returnResult(host, screen)
        assertNull(results)
    }

    @Test
    fun scanTypesFallBackToEveryFormatOnlyWhenNoneIsKnown() {
        fun typesFor(config: String) = Robolectric.buildActivity(MulitiprocessorActivity::class.java,
            Intent().putExtra("scanConfig", config)).create().get().scanTypes
        assertArrayEquals(intArrayOf(HmsScan.EAN13_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE), typesFor("""{"scanTypes":["QR","EAN-13"]}"""))
        assertArrayEquals(intArrayOf(8191), typesFor("""{"scanTypes":["Nope"]}"""))
        assertArrayEquals(intArrayOf(), typesFor("{}"))
    }

    @Test
    fun converterTurnsTheFrameForEachRotation() {
        val frame = Rect(10, 20, 30, 60)
        val preview = Size(100, 200)
        fun at(rotation: Int, view: Size) = CameraCoordinateConverter.convertCameraRectToScreen(frame, preview, view, rotation)
        assertEquals(Rect(10, 20, 30, 60), at(0, Size(100, 200)))
        assertEquals(Rect(140, 10, 180, 30), at(90, Size(200, 100)))
        assertEquals(Rect(70, 140, 90, 180), at(180, Size(100, 200)))
        assertEquals(Rect(20, 70, 60, 90), at(270, Size(200, 100)))
        assertEquals(Rect(280, 20, 360, 60), at(90, Size(400, 200)))
    }
}
