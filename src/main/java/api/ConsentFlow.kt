/*
 * Holds the settings of one consent flow, which the app fills in and then starts with show(), and
 * the status reaches the callback. show() hands the flow to the consent manager as a manual flow,
 * with no automatic present and no retry.
 */
package api

import android.app.Activity
import com.velvovik.internal.services.ServiceLocator

/**
 * A consent flow that the app builds and presents with show(). The callback gets one status code:
 * 3 obtained, 4 not required, 5 unavailable, 10 internal, 11 no internet, 12 no UI context, 13
 * another dialog shown.
 */
class ConsentFlow {

    fun interface ConsentFlowCallback {
        fun onResult(status: Int)
    }

    var isReady = true
    var callback: ConsentFlowCallback? = null
    var autoPresent = false
    var activity: Activity? = null
    var region: String? = null
    /** 1 in the EEA, 2 outside it; applies only with forceTesting or test device ids. */
    var debugGeography = 1
    var forceTesting = false

    fun show() {
        ServiceLocator.consentManager.presentFlow(this, false, false)
    }
}
