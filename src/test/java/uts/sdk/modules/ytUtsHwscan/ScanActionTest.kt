/*
 * Robolectric tests of the module's script-facing functions, each called with a success callback
 * that the helpers below expect to run before the call returns. generatingCodeByJs writes a code
 * picture to a file, and the test decodes that file back through ScanUtil.decodeWithBitmap.
 * scanActionByJs starts ScanKitActivity, which looks once at the picture named by the
 * scankit.camera property; the helper then hands that activity's result back to the host.
 * deletePathFileByJs and YTScanUtils' mappings between format names and type bits are checked
 * directly.
 */
package uts.sdk.modules.ytUtsHwscan

import android.Manifest
import android.graphics.BitmapFactory
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanActionTest {
    /**
     * Each test gets a host that has been granted only the camera permission, so album scanning,
     * which also needs storage, is refused.
     */
    private val host = Host.start(Manifest.permission.CAMERA)

    @After
    fun forgetCamera() {
        // The camera picture lives in a JVM-wide system property, so it must be cleared or the
        // next test's camera would still see it.
        System.clearProperty("scankit.camera")
    }

    /**
     * Gives null when the success callback never fires, for example for an unknown format or
     * content that the format cannot draw.
     */
    private fun generate(content: String, format: String, color: String? = null, logo: String? = null, width: Number = 300): String? {
        var path: String? = null
        generatingCodeByJs(GeneratingCodeOptionsJSONObject(
            params = GeneratingCodeParams(width = width, height = 300, formatValue = format, codeContent = content,
                bimapColor = color, logo = logo),
            success = { path = it.path }
        ))
        return path
    }

    /**
     * The default options ask for all 8191 format bits, so any code in the picture is reported as
     * a pair of its text and its format name.
     */
    private fun decode(path: String) = ScanUtil.decodeWithBitmap(host, BitmapFactory.decodeFile(path),
        HmsScanAnalyzerOptions.Creator().create()).map { it.originalValue to YTScanUtils.getScanCodeFormat(it.scanType) }

    /** Scans with the camera stand-in on [picture]; the result the page gets, if any. */
    private fun scan(picture: String, album: Boolean, vararg types: String): ScanResult? {
        System.setProperty("scankit.camera", picture)
        var result: ScanResult? = null
        scanActionByJs(ScanApiOptionsJSONObject(
            params = ScanApiParams(album = album, scanTypes = Host.names(*types)),
            success = { result = it }
        ))
        // Only when scanActionByJs actually started an activity for a result is the scan screen
        // run and its result returned; a refused album scan starts none.
        if (shadowOf(host).peekNextStartedActivityForResult() != null) {
            Host.returnResult(host, Host.open(host, ScanKitActivity::class.java).get())
        }
        return result
    }

    private fun delete(path: String): Boolean? {
        var answer: Boolean? = null
        deletePathFileByJs(DeleteFileParamsJSONObject(path = path, resultBackcall = { answer = it }))
        return answer
    }

    @Test
    fun generatingCodeWritesAPictureThatDecodesBack() {
        assertEquals(listOf("hello" to "QR"), decode(generate("hello", "QR")!!))
        assertEquals(listOf("4006381333931" to "EAN-13"), decode(generate("4006381333931", "EAN-13")!!))
        // The width parameter is a Number, so a Double such as 300.0 must be handled as well as an
        // Int.
        assertEquals(listOf("hello" to "QR"), decode(generate("hello", "QR", width = 300.0)!!))
        assertNull(generate("hello", "Nope"))
        assertNull(generate("not digits", "EAN-13"))
    }

    @Test
    fun colourAndLogoChangeThePicture() {
        val plain = BitmapFactory.decodeFile(generate("hello", "QR"))
        val red = BitmapFactory.decodeFile(generate("hello", "QR", color = "#FF0000"))
        // The logo is itself a generated code picture.
        val logo = BitmapFactory.decodeFile(generate("hello", "QR", logo = generate("logo", "QR")))
        assertNotEquals(plain.getPixel(40, 40), red.getPixel(40, 40))
        // The centre of a 300-pixel picture is where the logo shows up.
        assertNotEquals(plain.getPixel(150, 150), logo.getPixel(150, 150))
    }

    @Test
    fun scanActionReturnsTheCodeOnlyInTheAskedFormats() {
        val qr = generate("hello", "QR")!!
        val ean = generate("4006381333931", "EAN-13")!!
        val result = scan(qr, false, "QR")!!
        // A camera scan yields an empty picture path.
        assertEquals(listOf("hello", "QR", ""), listOf(result.result, result.formatValue, result.picturePath))
        // The EAN-13 picture is not reported while only QR is asked for, because the decoder is
        // limited to the asked formats.
        assertNull(scan(ean, false, "QR"))
        assertEquals("EAN-13", scan(ean, false, "EAN-13", "QR")!!.formatValue)
    }

    @Test
    fun albumAlsoNeedsStoragePermission() {
        assertNull(scan(generate("hello", "QR")!!, true, "QR"))
        assertNull(shadowOf(host).peekNextStartedActivityForResult())
    }

    @Test
    fun deletePathFileRemovesTheFileAlsoGivenAsFileUrl() {
        val plain = File(host.filesDir, "a.png").apply { writeText("x") }
        val url = File(host.filesDir, "b.png").apply { writeText("x") }
        assertEquals(true, delete(plain.path))
        assertEquals(true, delete("file://" + url.path))
        assertFalse(plain.exists() || url.exists())
        // Deleting a file that is already gone answers false, and so does a blank path.
        assertEquals(false, delete(plain.path))
        assertEquals(false, delete("  "))
    }

    @Test
    fun formatNamesMapBothWays() {
        val names = listOf("Code128", "Code39", "Code93", "Codabar", "EAN-13", "EAN-8", "ITF14", "UPC-A", "UPC-E",
            "QR", "PDF417", "Aztec", "DataMatrix")
        val types = names.map { YTScanUtils.scanFormatTypeCode2Int(it) }
        // 8191 is 2^13 − 1, so the 13 names map to 13 distinct single bits that together cover
        // every format.
        assertEquals(8191, types.fold(0) { all, one -> all or one }.toLong())
        assertEquals(names, types.map { YTScanUtils.getScanCodeFormat(it) })
        // Names are matched case-sensitively: lower-case "qr" gives -500, which maps back to
        // "Other".
        assertEquals(-500, YTScanUtils.scanFormatTypeCode2Int("qr").toLong())
        assertEquals("Other", YTScanUtils.getScanCodeFormat(-500))
        // The unknown name is dropped, and QR, though asked for twice, comes out once.
        assertEquals(listOf(HmsScan.EAN13_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE),
            YTScanUtils.scanTypeConversion(Host.names("QR", "Nope", "EAN-13", "QR")))
    }
}
