/*
 * Provides the base for a consent dialog that runs as a Runnable on the dispatcher. run calls
 * prepare until `showing` is set and show afterwards, and any throw ends the flow with 10. Each
 * entry point first checks that this instance is still the manager's platform, so callbacks into
 * an instance replaced by fallbackToSimple or cleared by finishFlow do nothing. resolveActivity
 * finds a usable activity, finishWithStatus decides whether a code ends the flow or waits or
 * retries, and onActivityResumed restarts a waiting flow.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import api.ConsentFlow
import com.velvovik.internal.DebugLog
import com.velvovik.internal.content.screen.FullscreenAdHolder
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.base.Dispatcher
import core.Sdk

internal abstract class ConsentPlatform : Runnable {

    /**
     * Selects the phase that run enters: false calls prepare, true calls show. Subclasses set it.
     */
    @JvmField var showing = false
    @JvmField var autoPresent = false
    @JvmField var waitForActivity = true
    @JvmField var forceTesting = false
    @JvmField var debugGeography = 1
    /**
     * With 3, the first two status-11 results each repost after decrementing, to 2 and then 1, and
     * the third finishes the flow; the default 0 never retries.
     */
    @JvmField var retryCount = 0

    var activity: Activity? = null
    var listener: ConsentFlow.ConsentFlowCallback? = null
    var region: String? = null

    /**
     * Replaces this instance with a simple GDPR dialog carrying the same settings and runs it
     * synchronously; if this instance already is the simple dialog, the flow ends with 10 instead.
     */
    fun fallbackToSimple() {
        val manager = ServiceLocator.consentManager
        if (manager.platform != this) return
        if (this is SimpleGdprPlatform) {
            manager.finishFlow(10, listener)
            return
        }
        // Makes later flows from the manager skip UMP and go straight to the simple dialog.
        manager.consentPlatform = 1
        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder("Consent Flow: Create Simple GDPR platform "), Log.DEBUG, "CAS.AI")
        }
        val platform = SimpleGdprPlatform()
        platform.listener = listener
        platform.activity = activity
        platform.region = region
        platform.waitForActivity = waitForActivity
        platform.autoPresent = autoPresent
        platform.forceTesting = forceTesting
        platform.debugGeography = debugGeography
        platform.retryCount = retryCount
        // Installed before run so that its ownership check passes; this instance becomes stale.
        manager.platform = platform
        platform.run()
    }

    abstract fun prepare()

    abstract fun show()

    fun resolveActivity(): Activity? {
        // An activity set on the instance is preferred over the tracker's current one; each failed
        // check reports 12 and returns null so that the caller stops.
        val visibleActivity = activity ?: ServiceLocator.activityTracker.currentActivity()
        if (visibleActivity == null) {
            DebugLog.log(null, StringBuilder("Consent Flow: Activity is null "), Log.ERROR, "CAS.AI")
            finishWithStatus(12)
            return null
        }
        if (visibleActivity.window === null) {
            DebugLog.log(null, StringBuilder("Consent Flow: Activity with null windows is passed in. "), Log.ERROR, "CAS.AI")
            finishWithStatus(12)
            return null
        }
        if (visibleActivity.isDestroyed) {
            DebugLog.log(null, StringBuilder("Consent Flow: Activity is destroyed "), Log.ERROR, "CAS.AI")
            finishWithStatus(12)
            return null
        }
        // A visible fullscreen ad is treated as having no UI context.
        if (FullscreenAdHolder.current != null) {
            DebugLog.log(null, StringBuilder("Consent Flow: Fullscreen Ad is visible "), Log.WARN, "CAS.AI")
            finishWithStatus(12)
            return null
        }
        // Cached so that onActivityResumed can tell a newly resumed activity from this one.
        activity = visibleActivity
        return visibleActivity
    }

    open fun finishWithStatus(code: Int) {
        val manager = ServiceLocator.consentManager
        // A stale instance must not finish the manager's current flow.
        if (manager.platform != this) return
        when (code) {
            // Without UI context the dialog waits for the next resumed activity
            12 -> {
                // With waitForActivity set, 12 is not reported. The activity is cleared and
                // onActivityResumed restarts the flow.
                if (waitForActivity) {
                    activity = null
                    return
                }
            }
            // No internet connection: retry later unless the user is under the age of consent
            11 -> {
                if (retryCount > 1 && ServiceLocator.consentSettings.ageOfConsent != 1) {
                    retryCount--
                    Dispatcher.postDelayed(1000, this)
                    return
                }
            }
        }
        // finishFlow clears the manager's platform, so any later callback into this instance is
        // ignored.
        manager.finishFlow(code, listener)
        activity = null
        listener = null
    }

    fun onActivityResumed(activity: Activity) {
        // Resuming the same activity does not rerun the flow; run still performs the ownership
        // check.
        if (waitForActivity && activity != this.activity) {
            if (Sdk.config.debugMode) {
                DebugLog.log(null, StringBuilder("Consent Flow: Open new dialog on Activity resumed "), Log.DEBUG, "CAS.AI")
            }
            this.activity = activity
            run()
        }
    }

    final override fun run() {
        // Stale instances do nothing.
        if (ServiceLocator.consentManager.platform != this) return
        try {
            if (showing) {
                show()
            } else {
                prepare()
            }
        } catch (e: Throwable) {
            DebugLog.log(
                e,
                StringBuilder("Consent Flow: ${if (showing) "Show failed" else "Prepare failed"} "),
                Log.ERROR,
                "CAS.AI"
            )
            finishWithStatus(10)
        }
    }
}
