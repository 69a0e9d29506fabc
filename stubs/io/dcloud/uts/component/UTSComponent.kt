// Stand-in for the uni-app runtime's component base (io.dcloud.uts.component): a native view that a page
// mounts, its props and the events it sends to the page.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    val instance: UniSDKInstance, val parent: AbsVContainer<*>, val componentData: AbsComponentData<*>
) {
    val `$androidContext`: Context? get() = instance.context

    /** The page's listener for the component's events. */
    var eventListener: ((event: String, detail: Any?) -> Unit)? = null

    /** No page here watches props, so a changed prop has no one to tell. */
    fun `$componentWatchDispatch`(name: String, value: Any?) {}

    fun `$emit`(event: String, detail: Any? = null) {
        eventListener?.invoke(event, detail)
    }

    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVUnloaded() {}
    open fun NVMeasure(size: UTSSize): UTSSize = size
    open fun NVLayouted() {}
    open fun NVBeforeLoad() {}
    open fun NVBeforeUnload() {}
    open fun created() {}
    open fun unmounted() {}
}

class UTSSize(val width: Number, val height: Number)
