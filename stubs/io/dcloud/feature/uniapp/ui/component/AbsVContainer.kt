// Stand-in for the uni-app runtime's parent container of a component, a plain type here.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
