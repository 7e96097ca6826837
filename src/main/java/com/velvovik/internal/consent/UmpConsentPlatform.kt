/*
 * Drives the Google UMP consent SDK. prepare requests a consent info update, tagging the user as
 * under age when ageOfConsent is 1 and adding debug settings when needed. Success switches to the
 * show phase, which finishes with a status or loads and shows the consent form. Dismissal and
 * every UMP error are mapped to status codes through finishWithStatus. Two specific error messages
 * hand over to the simple GDPR dialog. updateInProgress keeps repeated runs from sending duplicate
 * requests, and loadedForm keeps a loaded form until it is shown.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.DebugLog
import com.velvovik.internal.services.ServiceLocator
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import core.Sdk

internal class UmpConsentPlatform(context: Context) : ConsentPlatform(),
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Obtained once per instance from the context passed to the constructor.
     */
    private val consentInfo = UserMessagingPlatform.getConsentInformation(context)
    /**
     * Set while a request is in flight, so a reposted run does not send a second update request.
     */
    private var updateInProgress = false
    /**
     * Holds a form between loading and showing; it is cleared when shown, so the next show loads a
     * fresh one.
     */
    private var loadedForm: ConsentForm? = null

    override fun prepare() {
        if (updateInProgress) return
        // resolveActivity has already reported 12; with waitForActivity set, onActivityResumed
        // restarts the flow.
        val act = resolveActivity() ?: return

        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder("Consent Flow: Request Consent info update "), Log.VERBOSE, "CAS.AI")
        }
        val requestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(
                ServiceLocator.consentSettings.ageOfConsent == 1)
        val testDeviceIDs = Sdk.config.testDeviceIds
        // Debug settings are attached only when testing is forced or test device ids are present;
        // each id is added as a hashed id.
        if (forceTesting || testDeviceIDs.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(act)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (id in testDeviceIDs) {
                debugSettings.addTestDeviceHashedId(id)
            }
            requestParameters.setConsentDebugSettings(debugSettings.build())
        }

        updateInProgress = true
        // This instance is both the success and the failure listener.
        consentInfo.requestConsentInfoUpdate(act, requestParameters.build(), this, this)
    }

    override fun show() {
        val consentStatus = consentInfo.consentStatus
        // NOT_REQUIRED gives 4, and no available form gives 5. OBTAINED without autoPresent gives
        // 3. Any other case shows the form, for example OBTAINED with autoPresent shows it again.
        when (consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> finishWithStatus(4)
            else -> if (consentInfo.isConsentFormAvailable) {
                if (!autoPresent
                    && consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                    finishWithStatus(3)
                } else {
                    val form = loadedForm
                    if (form != null) {
                        showForm(form)
                    } else {
                        if (Sdk.config.debugMode) {
                            DebugLog.log(null, StringBuilder("Consent Flow: Load Consent form "), Log.VERBOSE, "CAS.AI")
                        }
                        // The application context is used; the result arrives in
                        // onConsentFormLoadSuccess or onConsentFormLoadFailure.
                        UserMessagingPlatform.loadConsentForm(
                            ServiceLocator.activityTracker.applicationContext(),
                            this,
                            this
                        )
                    }
                }
            } else {
                finishWithStatus(5)
            }
        }
    }

    fun showForm(form: ConsentForm) {
        // When no activity is usable, loadedForm is kept, so a later show can reuse it once an
        // activity resumes.
        val act = resolveActivity() ?: return
        loadedForm = null

        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder("Consent Flow: Show Google UMP form "), Log.DEBUG, "CAS.AI")
        }

        // The result arrives in onConsentFormDismissed.
        form.show(act, this)
    }

    fun handleError(e: FormError) {
        val logTag = ServiceLocator.consentManager.logTag
        Log.println(Log.ERROR, "CAS.AI", "$logTag: ${e.message} | Code ${e.errorCode} ")
        // UMP error codes: 1 internal, 2 internet, 3 invalid operation, 4 time out
        val statusCode = when (e.errorCode) {
            1 -> {
                // An internal error containing this text switches to the simple dialog instead of
                // finishing.
                if (e.message.contains("Invalid response from server")) {
                    fallbackToSimple()
                    return
                }
                10
            }
            2 -> 11
            3 -> {
                // Only this exact message maps to 12, which waits for the next activity when
                // waitForActivity is set.
                if (e.message == "Activity is destroyed.") {
                    12
                } else {
                    if (e.message.contains("Publisher misconfiguration: ")) {
                        fallbackToSimple()
                        return
                    }
                    10
                }
            }
            // Timeouts are treated as no connection, so they take the same retry path as code 2.
            4 -> 11
            else -> 10
        }

        finishWithStatus(statusCode)
    }

    override fun onConsentInfoUpdateSuccess() {
        if (Sdk.config.debugMode) {
            DebugLog.log(null, StringBuilder("Consent Flow: Update Consent info success "), Log.VERBOSE, "CAS.AI")
        }
        updateInProgress = false
        // Later runs, whether retries or resumed activities, go to show instead of repeating the
        // update.
        showing = true
        try {
            // show is called directly rather than through run, so its exceptions are caught here.
            show()
        } catch (e: Throwable) {
            DebugLog.log(e, StringBuilder("Consent Flow: Show failed "), Log.ERROR, "CAS.AI")
            finishWithStatus(10)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        // Cleared so that a retried prepare can send a new request.
        updateInProgress = false
        handleError(error)
    }

    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        loadedForm = consentForm
        showForm(consentForm)
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleError(error)
    }

    override fun onConsentFormDismissed(error: FormError?) {
        // OBTAINED takes precedence over any dismissal error, which is only logged.
        if (consentInfo.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                DebugLog.log(
                    null,
                    StringBuilder("Consent Flow: Dismissed with error: ${error.message} "),
                    Log.ERROR,
                    "CAS.AI"
                )
            }
            // With autoPresent false, show would finish an OBTAINED status with 3 rather than show
            // the form again.
            autoPresent = false
            finishWithStatus(3)
        } else if (error == null) {
            // If the form was dismissed without error and consent is not obtained, the flow is
            // reported as not required.
            finishWithStatus(4)
        } else {
            handleError(error)
        }
    }
}
