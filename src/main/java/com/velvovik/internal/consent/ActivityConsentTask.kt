/*
 * A Runnable that ties the activity tracker to the flow's application before presenting the flow,
 * so a flow started before Sdk.initialize still has an application. Registration ignores an
 * application the tracker already holds.
 */
package com.velvovik.internal.consent

import android.app.Activity
import api.ConsentFlow
import com.velvovik.internal.services.ServiceLocator

/** Sets up the activity tracker from the flow's activity, then presents the flow. */
internal class ActivityConsentTask(
    private val activity: Activity,
    private val flow: ConsentFlow,
    private val autoPresent: Boolean,
    private val retryOnFailure: Boolean
) : Runnable {

    override fun run() {
        ServiceLocator.activityTracker.register(activity.application)
        ServiceLocator.consentManager.presentFlow(flow, autoPresent, retryOnFailure)
    }
}
