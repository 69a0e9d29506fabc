// Stand-in for WeChat's sign-in and payment callbacks: no WeChat here, so each screen starts, reports
// not signed in or unpaid, and finishes.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle
import io.dcloud.uts.console

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        console.log("WeChat sign-in: not signed in")
        setResult(RESULT_CANCELED)
        finish()
    }
}

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        console.log("WeChat payment: unpaid")
        setResult(RESULT_CANCELED)
        finish()
    }
}
