// Stand-in for the uni-app runtime's page instance: the context a component is made in.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context)
