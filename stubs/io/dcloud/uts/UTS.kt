// Stand-in for the uni-app runtime (io.dcloud.uts), the host program that loads this plug-in: only the
// members the plug-in calls, plus the small host activity that plays the app's current page.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File

open class UTSArray<E> : ArrayList<E>() {
    val length: Int get() = size
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

open class Map<K, V> : LinkedHashMap<K, V>()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

open class Date {
    private val time = System.currentTimeMillis()
    fun getTime(): Number = time
}

operator fun Number.plus(other: String): String = toString() + other

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun String.substring(start: Number, end: Number = length): String = subSequence(start.toInt(), end.toInt()).toString()

private val timers = HashMap<Int, Handler>()
private var lastTimer = 0

/** Runs the callback once on the main looper after the delay in milliseconds; returns the timer's id. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = ++lastTimer
    val handler = Handler(Looper.getMainLooper())
    timers[id] = handler
    handler.postDelayed({
        timers.remove(id)
        callback()
    }, timeout.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.removeCallbacksAndMessages(null)
}

object UTSAndroid {
    private var uniActivity: Activity? = null
    private val resultCallbacks = ArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    val appContext: Context? get() = uniActivity?.applicationContext

    /** An absolute path stays as it is; a relative one is taken from the app's files folder. */
    fun convert2AbsFullPath(path: String): String =
        if (File(path).isAbsolute) path else File(appContext!!.filesDir, path).path

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultCallbacks.add(callback)
    }

    /**
     * Decides from the grant state the host has: the first callback gets (all granted, the granted ones)
     * when any is granted, else the second gets the refused ones.
     */
    fun requestSystemPermission(
        context: Activity, permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        permissions.filterTo(granted) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted.isNotEmpty()) {
            success(granted.size == permissions.size, granted)
        } else {
            fail(true, permissions)
        }
    }

    /** The host's current page: the activity the plug-in starts its screens from. */
    open class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            uniActivity = this
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            resultCallbacks.forEach { it(requestCode, resultCode, data) }
        }
    }
}
