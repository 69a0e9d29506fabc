package uts.sdk.modules.ytUtsHwscan

import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanActionTest {
    private val host = Robolectric.buildActivity(UTSAndroid.HostActivity::class.java).setup().get()

    private fun delete(path: String): Boolean? {
        var answer: Boolean? = null
        deletePathFileByJs(DeleteFileParamsJSONObject(path = path, resultBackcall = { answer = it }))
        return answer
    }

    @Test
    fun deletePathFileRemovesTheFileAlsoGivenAsFileUrl() {
        val plain = File(host.filesDir, "a.png").apply { writeText("x") }
        val url = File(host.filesDir, "b.png").apply { writeText("x") }
        assertEquals(true, delete(plain.path))
        assertEquals(true, delete("file://" + url.path))
        assertFalse(plain.exists() || url.exists())
        assertEquals(false, delete(plain.path))
        assertEquals(false, delete("  "))
    }
}
