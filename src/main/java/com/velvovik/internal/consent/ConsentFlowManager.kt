/*
 * Coordinates consent dialog flows by choosing a dialog implementation, registering it as the
 * active `platform` and posting it to run on the dispatcher. The Google UMP platform is used when
 * `consentPlatform` is 2 and the UMP class is present; otherwise the simple GDPR dialog is used.
 * presentAutomatically consumes the single pending flow, and presentFlow builds and starts the
 * platform. finishFlow clears the active platform and posts onFlowFinished, which resolves the
 * status and passes it to reportStatus, which posts the callback. While `platform` is non-null it
 * acts as a one-slot lock, so a new flow is answered with 13.
 */
package com.velvovik.internal.consent

import android.util.Log
import api.ConsentFlow
import com.velvovik.internal.DebugLog
import com.velvovik.internal.ReflectUtils
import com.velvovik.internal.main.ServiceConsumer
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.Loggable
import com.velvovik.sdk.base.Dispatcher
import core.Sdk

/**
 * Runs one consent flow at a time. `platform` holds the active dialog, and finishFlow clears it
 * and reports the final status. Status codes: 3 obtained, 4 not required, 5 unavailable, 10
 * internal failure, 11 no internet, 12 no UI context, 13 another dialog already shown.
 */
internal class ConsentFlowManager : Loggable, ServiceConsumer {

    /**
     * Used as the prefix in reportStatus and notifyDismissed log lines.
     */
    override val logTag: String
        get() = "Consent Flow"

    /**
     * Last known status: set directly when `consentPlatform` is 0, and overwritten by
     * onFlowFinished with the resolved code.
     */
    private var status = 0
    var platform: ConsentPlatform? = null
    /**
     * Set true when a flow is dispatched and cleared when it finishes.
     */
    private var presented = false
    /**
     * Starts as a default flow so that automatic presentation has something to run; both
     * presentAutomatically and presentFlow null it, so automatic presentation happens at most once
     * and never after a manual flow has started.
     */
    private var pendingFlow: ConsentFlow? = ConsentFlow()
    // 0 disables the consent dialog, 2 prefers Google UMP, any other value uses the simple GDPR dialog
    var consentPlatform = 2

    override fun applyServices(services: ServiceContainer) {
        // When there is no configuration or no key, the current value (default 2) is kept.
        services.settings.configuration?.let {
            consentPlatform = it.optInt("consentPlatform", consentPlatform)
        }
    }

    fun finishFlow(statusCode: Int, callback: ConsentFlow.ConsentFlowCallback?) {
        // Clearing the platform first makes later run and finishWithStatus calls on the ending
        // instance return early, and lets the next presentFlow proceed instead of getting 13.
        platform = null
        presented = false
        // The status is resolved and reported on a later dispatcher turn, not inside the caller.
        Dispatcher.post {
            onFlowFinished(statusCode, this, callback)
        }
    }

    fun presentAutomatically(): Boolean {
        // Only the first call receives the pending flow; every later call returns false.
        val flow = pendingFlow ?: return false
        pendingFlow = null
        // A flow that is not ready is dropped, because pendingFlow was already nulled.
        if (!flow.isReady) return false
        if (consentPlatform == 0) {
            // For example, with consentPlatform 0 and consent required, the status is 5; otherwise
            // it is 4.
            status = if (ServiceLocator.consentSettings.isConsentRequired)
                5
            else
                4
            reportStatus(status, flow.callback)
            return false
        }
        if (ServiceLocator.isAutoPresent) {
            flow.autoPresent = true
        }
        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder("Consent Flow: Presented automatically "), Log.DEBUG, "CAS.AI")
        }
        presented = true
        // showFlow calls presentFlow with retryOnFailure true, so the platform gets retryCount 3.
        Dispatcher.postNow { showFlow(this, flow) }
        return true
    }

    private fun reportStatus(code: Int, callback: ConsentFlow.ConsentFlowCallback?) {
        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder(logTag + ": Status: " + when (code) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                11 -> "no internet connection"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            } + " "), Log.DEBUG, "CAS.AI")
        }
        // The status is logged even when there is no callback to deliver it to.
        if (callback == null) return
        // Callback exceptions are caught and logged in notifyDismissed.
        Dispatcher.postNow { notifyDismissed(this, callback, code) }
    }

    internal fun presentFlow(flow: ConsentFlow, autoPresent: Boolean, retryOnFailure: Boolean) {
        pendingFlow = null
        // Another platform is active, so this flow's callback alone gets 13, while the active flow
        // and `status` are left untouched.
        if (platform != null) {
            reportStatus(13, flow.callback)
            return
        }

        if (consentPlatform == 0) {
            val statusCode =
                if (ServiceLocator.consentSettings.isConsentRequired)
                    5
                else
                    4
            // The null callback makes onFlowFinished only log the resolved status, so the flow's
            // callback receives the raw code once, from the call below.
            finishFlow(statusCode, null)
            status = statusCode
            reportStatus(statusCode, flow.callback)
            return
        }

        // When bit 1 of the flags is clear and the caller supplied an activity, the work goes to
        // ActivityConsentTask on the dispatcher and no platform is built here.
        if ((ServiceLocator.flags and 1) != 1) {
            val activity = flow.activity
            if (activity != null) {
                Dispatcher.post(
                    ActivityConsentTask(
                        activity,
                        flow,
                        autoPresent,
                        retryOnFailure
                    )
                )
                return
            }
        }

        // The application is needed to create the UMP platform; without it the flow ends with 12.
        val app = ServiceLocator.activityTracker.application
        if (app == null) {
            finishFlow(12, null)
            reportStatus(12, flow.callback)
            return
        }
        var newPlatform: ConsentPlatform? = null
        if (consentPlatform == 2) {
            // UMP is used only if its class is found at runtime; an exception from the factory is
            // logged and leaves newPlatform null.
            if (ReflectUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (Sdk.config.debugMode) {
                    DebugLog.log(null, StringBuilder("Consent Flow: Create Google User Messaging platform "), Log.DEBUG, "CAS.AI")
                }
                try {
                    newPlatform = UmpPlatformFactory.create(app)
                } catch (e: Exception) {
                    DebugLog.log(null, StringBuilder("Consent Flow: Failed: $e "), Log.ERROR, "CAS.AI")
                }
            }
            // This message is also logged when the factory threw, not only when the class is
            // absent.
            if (newPlatform == null && Sdk.config.debugMode) {
                DebugLog.log(null, StringBuilder("Consent Flow: Google User Messaging platform not included in build "), Log.DEBUG, "CAS.AI")
            }
        }
        if (newPlatform == null) {
            if (Sdk.config.debugMode) {
                DebugLog.log(null, StringBuilder("Consent Flow: Create Simple GDPR platform "), Log.DEBUG, "CAS.AI")
            }
            newPlatform = SimpleGdprPlatform()
        }
        newPlatform.autoPresent = autoPresent
        newPlatform.activity = flow.activity
        newPlatform.listener = flow.callback
        newPlatform.region = flow.region
        newPlatform.debugGeography = flow.debugGeography
        newPlatform.forceTesting = flow.forceTesting
        // Automatic presentation gets 3 attempts on network errors and keeps the default
        // waitForActivity. A manual flow waits for a resumed activity only when none was passed in.
        if (retryOnFailure) {
            newPlatform.retryCount = 3
        } else {
            newPlatform.waitForActivity = flow.activity == null
        }
        // The platform is registered before posting so that its ownership check in run passes.
        platform = newPlatform
        presented = true
        Dispatcher.postNow(newPlatform)
    }

    companion object {
        private fun onFlowFinished(statusCode: Int, manager: ConsentFlowManager, callback: ConsentFlow.ConsentFlowCallback?) {
            // The raw code is mapped by consent settings, and the mapped value is what gets stored
            // and reported.
            manager.status = ServiceLocator.consentSettings.resolveStatus(statusCode)
            manager.presented = false
            manager.reportStatus(manager.status, callback)
            // After each finished flow, if the SDK is not initialized, the stored init error is
            // reported.
            if (!ServiceLocator.isInitialized) {
                ReflectUtils.report(ServiceLocator.initError)
            }
        }

        private fun notifyDismissed(manager: ConsentFlowManager, callback: ConsentFlow.ConsentFlowCallback, code: Int) {
            try {
                // Errors thrown by the callback are logged and not propagated to the dispatcher.
                callback.onResult(code)
            } catch (e: Throwable) {
                DebugLog.log(e, StringBuilder("${manager.logTag}: On dismiss listener "), Log.ERROR, "CAS.AI")
            }
        }

        private fun showFlow(manager: ConsentFlowManager, flow: ConsentFlow) {
            manager.presentFlow(flow, flow.autoPresent, true)
        }
    }
}
