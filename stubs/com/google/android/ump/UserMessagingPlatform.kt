/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which no reachable
 * registry serves. It has only the members that the SDK calls. There is no consent server here:
 * consent info updates succeed only under debug settings, and the form is a plain AlertDialog.
 */
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {

    private val consentInformation = ConsentInformation()

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    /** One consent information per process. */
    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadConsentForm(
        context: Context?,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            if (consentInformation.isConsentFormAvailable) {
                success.onConsentFormLoadSuccess(ConsentForm(consentInformation))
            } else {
                failure.onConsentFormLoadFailure(FormError(3, "No available form can be built."))
            }
        }
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentInformation internal constructor() {

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    var isConsentFormAvailable = false
        private set

    /** Answers on a later main-looper turn. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            // Any nonempty list of test device ids turns on the debug geography in this stub,
            // while the real library applies it only when forceTesting is set or one of the hashed
            // ids matches the current device.
            val debug = params.debugSettings
                ?.takeIf { it.forceTesting || it.testDeviceIds.isNotEmpty() }
            when (debug?.debugGeography) {
                1 -> {
                    if (consentStatus != ConsentStatus.OBTAINED) consentStatus = ConsentStatus.REQUIRED
                    isConsentFormAvailable = !params.tagForUnderAgeOfConsent
                    success.onConsentInfoUpdateSuccess()
                }
                2 -> {
                    consentStatus = ConsentStatus.NOT_REQUIRED
                    isConsentFormAvailable = false
                    success.onConsentInfoUpdateSuccess()
                }
                else -> failure.onConsentInfoUpdateFailure(FormError(2, "No internet connection."))
            }
        }
    }
}

class ConsentForm internal constructor(private val info: ConsentInformation) {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        if (activity.isDestroyed) {
            listener.onConsentFormDismissed(FormError(3, "Activity is destroyed."))
            return
        }
        val answer = { _: Any, _: Int ->
            info.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
            listener.onConsentFormDismissed(null)
        }
        AlertDialog.Builder(activity)
            .setMessage("This app asks for your consent to use your personal data.")
            .setCancelable(false)
            .setPositiveButton("Consent", answer)
            .setNegativeButton("Do not consent", answer)
            .show()
    }
}

class ConsentRequestParameters private constructor(
    val tagForUnderAgeOfConsent: Boolean,
    val debugSettings: ConsentDebugSettings?
) {
    class Builder {
        private var underAge = false
        private var debugSettings: ConsentDebugSettings? = null

        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { this.underAge = underAge }

        fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { debugSettings = settings }

        fun build() = ConsentRequestParameters(underAge, debugSettings)
    }
}

class ConsentDebugSettings private constructor(
    val debugGeography: Int,
    val forceTesting: Boolean,
    val testDeviceIds: List<String>
) {
    class Builder(context: Context) {
        private var geography = 0
        private var forceTesting = false
        private val ids = ArrayList<String>()

        fun setDebugGeography(geography: Int) = apply { this.geography = geography }

        fun setForceTesting(forceTesting: Boolean) = apply { this.forceTesting = forceTesting }

        fun addTestDeviceHashedId(id: String) = apply { ids.add(id) }

        fun build() = ConsentDebugSettings(geography, forceTesting, ids)
    }
}
