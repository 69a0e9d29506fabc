// Stand-in for the uni-app runtime's component data, a plain type here.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
