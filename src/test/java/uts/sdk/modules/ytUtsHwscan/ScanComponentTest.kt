/*
 * Robolectric tests of YtScanComponent mounted in a host activity. mount sets the component's
 * props and installs the view from NVLoad; the props reach the shared ScanSizeConfig statics, and
 * the scan fragment with its camera view appears, only once the main looper is idled. Every event
 * the component sends goes to the events list, and assertions read it. Both ScanSizeConfig and the
 * scankit.camera property are JVM-wide state, so they are reset around each test.
 */
package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.android.UniPlugin_scan_hw.HWSanFragment
import com.android.UniPlugin_scan_hw.R
import com.android.UniPlugin_scan_hw.ScanSizeConfig
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanComponentTest {
    /**
     * JUnit makes a fresh instance for each test, so this list holds only the current test's
     * events, from every mount in it, in the order they were sent.
     */
    private val events = ArrayList<Pair<String, Any?>>()

    // The scan line's endless animation moves Robolectric's clock on at every idle: off, time is the test's.
    @Before
    fun stillLine() {
        ScanSizeConfig.showScanLine = false
        // Emptied so that a test can tell whether the props have already been copied in.
        ScanSizeConfig.scanTypes = intArrayOf()
    }

    @After
    fun forgetCamera() {
        System.clearProperty("scankit.camera")
        // Puts back the default that stillLine turned off.
        ScanSizeConfig.showScanLine = true
    }

    /** The page mounts the component in the host's page, with the props given. */
    private fun mount(host: UTSAndroid.HostActivity, vararg scanTypes: String): YtScanComponent {
        val component = YtScanComponent(UniSDKInstance(host), AbsVContainer<View>(), AbsComponentData<Any>())
        component.eventListener = { event, detail -> events.add(event to detail) }
        component.componentSetScanTypes(Host.names(*scanTypes))
        component.componentSetContinueScan(true)
        // An interval of 2 gives a sleepTime of 2 and, with continuous scanning, a second report
        // of the same code once another 2000 ms have passed.
        component.componentSetScanInterval(2)
        host.setContentView(component.NVLoad())
        return component
    }

    /**
     * Runs the main-looper tasks that fall due within the next millis milliseconds of
     * Robolectric's clock.
     */
    private fun after(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * Keeps only the scanResult events, each as a pair of its code and its format name.
     */
    private fun results() = events.filter { it.first == "scanResult" }.map { (it.second as JSONObject).let { r -> r["code"] to r["formatValue"] } }

    @Test
    fun mountedViewSendsEachCodeEveryIntervalAndSwitchesTheLight() {
        val host = Host.start(Manifest.permission.CAMERA)
        Host.pointCamera(Host.codes("C1"))
        val component = mount(host, "QR")
        // 200 ms is enough for the view to build and make its first look.
        after(200)
        assertEquals(listOf("C1" to "QR"), results())
        after(2000)
        assertEquals(listOf("C1" to "QR", "C1" to "QR"), results())
        component.switchFlashlight()
        component.switchFlashlight()
        // Each switch reports the light's new state: on first, then off.
        assertEquals(listOf(true, false), events.filter { it.first == "lightStatusChanged" }.map { it.second })
    }

    @Test
    fun albumRecognitionReadsThePickedPicture() {
        val host = Host.start(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val component = mount(host)
        after(200)
        fun pick(picture: Bitmap) {
            component.albumRecognition()
            Host.pick(host, picture)
        }
        pick(Host.codes("4006381333931", format = HmsScan.EAN13_SCAN_TYPE))
        assertEquals(listOf("4006381333931" to "EAN-13"), results())
        // A plain white picture holds no code, so no scanResult is added and the last event is
        // "recognition".
        pick(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        assertEquals("recognition", events.last().first)
    }

    @Test
    fun propsReachTheConfigOnlyWhenTheViewIsBuiltAndEmptyTypesKeepTheEarlierOnes() {
        val host = Host.start(Manifest.permission.CAMERA)
        mount(host, "QR")
        // Nothing has been idled yet, so the QR prop has not reached the config.
        assertArrayEquals(intArrayOf(), ScanSizeConfig.scanTypes)
        after(200)
        assertArrayEquals(intArrayOf(HmsScan.QRCODE_SCAN_TYPE), ScanSizeConfig.scanTypes)
        assertEquals(2, ScanSizeConfig.sleepTime)
        // A mount with no scan types keeps the earlier QR types, while an interval of 1.5 becomes
        // a sleepTime of 1, dropping the fraction.
        val again = mount(host)
        again.componentSetScanInterval(1.5)
        after(200)
        assertArrayEquals(intArrayOf(HmsScan.QRCODE_SCAN_TYPE), ScanSizeConfig.scanTypes)
        assertEquals(1, ScanSizeConfig.sleepTime)
        assertNotNull(again.scanFragment)
    }

    @Test
    fun recreatedHostBuildsTheScanViewAgain() {
        val controller = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup()
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.CAMERA)
        mount(controller.get())
        after(200)
        // After the activity is recreated, a scan fragment is found in R.id.fl_scan again.
        controller.recreate()
        assertTrue(controller.get().fragmentManager.findFragmentById(R.id.fl_scan) is HWSanFragment)
    }

    @Test
    fun noViewWhenCameraIsRefusedOrTheComponentIsUnmountedFirst() {
        // A host with no permissions granted.
        val refused = mount(Host.start())
        after(200)
        assertNull(refused.scanFragment)
        val host = Host.start(Manifest.permission.CAMERA)
        Host.pointCamera(Host.codes("C1"))
        val unmounted = mount(host, "QR")
        // Once unmounted before idling, no fragment is built and no code is reported, even though
        // the camera points at a code.
        unmounted.unmounted()
        after(200)
        assertNull(unmounted.scanFragment)
        assertEquals(emptyList<Any>(), results())
    }
}
