package uts.sdk.modules.ytUtsHwscan

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import com.android.UniPlugin_scan_hw.HwScanUtil
import com.huawei.hms.ml.scan.HmsScan
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Plays the uni-app host: its current page, the permissions it holds and the screens it opens. */
object Host {
    fun start(vararg permissions: String): UTSAndroid.HostActivity {
        val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()
        shadowOf(host.application as Application).grantPermissions(*permissions)
        return host
    }

    fun names(vararg names: String) = UTSArray<String>().apply { addAll(names) }

    /** Opens the screen that [from] started for a result. */
    fun <T : Activity> open(from: Activity, screen: Class<T>): ActivityController<T> {
        val started = shadowOf(from).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(screen, started).setup()
    }

    /** Hands what [screen] finished with back to the activity that started it. */
    fun returnResult(from: Activity, screen: Activity) {
        val shadow = shadowOf(screen)
        shadowOf(from).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** The camera sees [picture] from now on. */
    fun pointCamera(picture: Bitmap) {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "camera.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("scankit.camera", file.path)
    }

    /** The gallery that [asker] opened hands it [picture]. */
    fun pick(asker: Activity, picture: Bitmap) {
        val request = shadowOf(asker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, request.action)
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/external/images/media/1")
        shadowOf(asker.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(asker).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Codes of the given contents side by side on white, as a camera or gallery would see them. */
    fun codes(vararg contents: String, format: Int = HmsScan.QRCODE_SCAN_TYPE): Bitmap {
        val picture = Bitmap.createBitmap(340 * contents.size, 340, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        canvas.drawColor(Color.WHITE)
        contents.forEachIndexed { i, content ->
            val code = HwScanUtil.generatingCode(content, format, 300, 300, "#000000", "#ffffff", 1, "")!!
            canvas.drawBitmap(code, 20f + 340 * i, 20f, null)
        }
        return picture
    }

    /** The camera's NV21 preview frame of [picture], fitted into the preview size on white. */
    fun nv21(picture: Bitmap, width: Int, height: Int): ByteArray {
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val scale = minOf(width.toFloat() / picture.width, height.toFloat() / picture.height)
        val w = (picture.width * scale).toInt()
        val h = (picture.height * scale).toInt()
        Canvas(frame).apply { drawColor(Color.WHITE) }
            .drawBitmap(picture, null, Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null)
        val bytes = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (i in 0 until width * height) {
            val p = frame.getPixel(i % width, i / width)
            bytes[i] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
        }
        return bytes
    }
}

/** The gallery's pictures as the device decodes them (Robolectric's own getBitmap gives a blank picture). */
@Implements(MediaStore.Images.Media::class)
class GalleryShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}
