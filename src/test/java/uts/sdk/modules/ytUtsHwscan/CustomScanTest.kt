package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.android.UniPlugin_scan_hw.CustomizedActivity
import com.android.UniPlugin_scan_hw.HWSanFragment
import com.android.UniPlugin_scan_hw.R
import com.android.UniPlugin_scan_hw.ScanSizeConfig
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CustomScanTest {
    private val host = Host.start(Manifest.permission.CAMERA)
    private val results = ArrayList<Pair<String?, String?>>()

    // The scan line's endless animation moves Robolectric's clock on at every idle: off, time is the test's.
    @Before
    fun stillLine() {
        ScanSizeConfig.showScanLine = false
    }

    @After
    fun forgetCamera() {
        System.clearProperty("scankit.camera")
        ScanSizeConfig.showScanLine = true
    }

    private fun open(options: CustomScanOptionsJSONObject): CustomizedActivity {
        options.scanResultHandler = { results.add(it.result to it.formatValue) }
        customScanByJs(options)
        val screen = Host.open(host, CustomizedActivity::class.java).get()
        Host.idle()
        return screen
    }

    /** The user opens the gallery from the screen and picks [picture]. */
    private fun pick(screen: Activity, picture: Bitmap) {
        screen.findViewById<View>(R.id.img_btn).performClick()
        Host.pick(screen, picture)
    }

    @Test
    fun singleScanReturnsTheCodeAndCloses() {
        Host.pointCamera(Host.codes("A1"))
        val screen = open(CustomScanOptionsJSONObject(scanTypes = Host.names("QR")))
        assertTrue(screen.isFinishing)
        Host.returnResult(host, screen)
        assertEquals(listOf("A1" to "QR"), results)
    }

    @Test
    fun continuousScanSendsEachCodeAfterTheIntervalAndStaysOpen() {
        Host.pointCamera(Host.codes("A1"))
        val screen = open(CustomScanOptionsJSONObject(scanTypes = Host.names("QR"), scanContinue = true, scanInterval = 1))
        assertEquals(listOf("A1" to "QR"), results)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(1, results.size)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(2, results.size)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun albumPickReadsEveryFormatWithoutScanTypesAndToastsWhenNothingIsFound() {
        val screen = open(CustomScanOptionsJSONObject())
        pick(screen, Host.codes("4006381333931", format = HmsScan.EAN13_SCAN_TYPE))
        Host.returnResult(host, screen)
        assertEquals(listOf("4006381333931" to "EAN-13"), results)

        val again = open(CustomScanOptionsJSONObject())
        pick(again, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals(1, results.size)
        assertEquals("No code found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buttonsFollowTheOptionsAndBackClosesWithNoResult() {
        Host.pointCamera(Host.codes("4006381333931", format = HmsScan.EAN13_SCAN_TYPE))
        val screen = open(CustomScanOptionsJSONObject(scanTypes = Host.names("QR"), showLightBtn = false, album = false))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.light_btn).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.img_btn).visibility)
        screen.findViewById<View>(R.id.back_img).performClick()
        assertTrue(screen.isFinishing)
        Host.returnResult(host, screen)
        assertEquals(emptyList<Any>(), results)
    }

    @Test
    fun boundingBoxIsSetOnlyForAPositiveFrame() {
        fun box(width: Int): Rect? {
            ScanSizeConfig.scanWidth = width
            val screen = open(CustomScanOptionsJSONObject())
            val fragment = screen.fragmentManager.findFragmentById(R.id.fl_scan) as HWSanFragment
            return (fragment.view!!.findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView).boundingBox
        }
        val width = ScanSizeConfig.scanWidth
        try {
            assertNull(box(0))
            val top = ScanSizeConfig.top
            assertEquals(Rect(ScanSizeConfig.left, top + 300, ScanSizeConfig.right, ScanSizeConfig.bottom + 300), box(600))
        } finally {
            ScanSizeConfig.scanWidth = width
        }
    }
}
