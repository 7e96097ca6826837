/*
 * Exercises consent flows end to end under Robolectric, through the process-wide ServiceLocator
 * objects, real dialogs and the UMP consent information. Because that state outlives a single
 * test, reset first builds fresh objects and clears the config, the fullscreen ad and the UMP
 * status. The helpers show a flow or initialize the SDK and then idle the main looper, so posted
 * work finishes before the statuses collected from callbacks are checked.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.preference.PreferenceManager
import api.ConsentFlow
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.velvovik.internal.content.screen.FullscreenAdHolder
import com.velvovik.internal.services.ActivityTracker
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import core.Sdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val statuses = mutableListOf<Int>()

    @Before
    fun reset() {
        ServiceLocator.consentManager = ConsentFlowManager()
        ServiceLocator.consentSettings = ConsentSettings()
        ServiceLocator.activityTracker = ActivityTracker()
        ServiceLocator.isInitialized = false
        ServiceLocator.isAutoPresent = false
        Sdk.config.configuration = null
        Sdk.config.testDeviceIds = emptyList()
        FullscreenAdHolder.current = null
        // A status of obtained stored by UMP would otherwise carry over and change whether forms
        // are shown.
        UserMessagingPlatform.getConsentInformation(app).consentStatus = ConsentInformation.ConsentStatus.UNKNOWN
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * forceTesting makes debugGeography decide the region: 1 is inside the EEA and 2 is outside.
     */
    private fun flow(activity: Activity? = activity(), geography: Int = 1) = ConsentFlow().also {
        it.activity = activity
        it.forceTesting = true
        it.debugGeography = geography
        it.callback = ConsentFlow.ConsentFlowCallback { status -> statuses += status }
    }

    private fun show(flow: ConsentFlow) {
        flow.show()
        idle()
    }

    /** Clicks the dialog's positive button and returns its text. */
    private fun accept(): CharSequence {
        // The button text tells which platform showed the dialog: "Accept" comes from the simple
        // dialog and "Consent" from the UMP form.
        val button = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        button.performClick()
        idle()
        return button.text
    }

    private fun initialize(configuration: String) {
        Sdk.config.configuration = JSONObject(configuration)
        Sdk.initialize(app)
        idle()
    }

    /**
     * Writes the IAB key that ConsentSettings.isConsentRequired reads. commit writes it at once,
     * so the next read sees it.
     */
    private fun gdprApplies(value: Int) =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", value).commit()

    @Test
    fun manualUmpFlowObtainsConsent() {
        show(flow())
        // Accepting the UMP form ends the flow with 3, obtained.
        assertEquals("Consent", accept())
        assertEquals(listOf(3), statuses)
        // Obtained consent is not asked again by a manual flow.
        show(flow())
        assertEquals(listOf(3, 3), statuses)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun flowBeforeInitializeSetsUpTrackerAndEndsWith4OutsideEea() {
        val activity = activity()
        // No initialize has run, so the flow itself registers the tracker. Outside the EEA the
        // flow ends with 4.
        show(flow(activity, geography = 2))
        assertEquals(listOf(4), statuses)
        assertSame(activity.application, ServiceLocator.activityTracker.application)
        assertEquals(1, ServiceLocator.flags and 1)
    }

    @Test
    fun simpleDialogByConfigurationStoresAnswerOnResumedActivity() {
        gdprApplies(1)
        // consentPlatform 1 selects the simple dialog, as the "Accept" text below shows.
        initialize("{\"consentPlatform\":1}")
        // The automatic flow waits for UI until an activity resumes.
        assertNotNull(ServiceLocator.consentManager.platform)
        // Building an activity resumes it, which restarts the waiting flow.
        activity()
        idle()
        assertEquals("Accept", accept())
        assertEquals(1, ServiceLocator.consentSettings.userConsent)
        // Answering ends the flow and clears the manager's platform.
        assertNull(ServiceLocator.consentManager.platform)
    }

    @Test
    fun disabledConsentIsUnavailableOrNotRequired() {
        initialize("{\"consentPlatform\":0}")
        gdprApplies(1)
        show(flow())
        gdprApplies(0)
        show(flow())
        // With consentPlatform 0, a set IAB key gives 5 (unavailable) and a cleared one gives 4
        // (not required).
        assertEquals(listOf(5, 4), statuses)
    }

    @Test
    fun initializePresentsAutomaticallyOnce() {
        // Test device ids, like forceTesting, make debugGeography apply.
        Sdk.config.testDeviceIds = listOf("device")
        // An auto-present flow shows the form even when consent was obtained.
        UserMessagingPlatform.getConsentInformation(app).consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        ServiceLocator.isAutoPresent = true
        initialize("{}")
        assertTrue(ServiceLocator.isInitialized)
        activity()
        idle()
        assertEquals("Consent", accept())
        // A second automatic present is refused.
        assertFalse(ServiceLocator.consentManager.presentAutomatically())
    }

    @Test
    fun secondFlowGets13AndNoApplicationGets12() {
        show(flow())
        // The second flow arrives while the first dialog is open and gets 13. The first is never
        // answered, so it adds nothing.
        show(flow())
        assertEquals(listOf(13), statuses)
        reset()
        // After reset no application is registered, and with no activity either, the flow ends
        // with 12.
        show(flow(activity = null))
        assertEquals(listOf(13, 12), statuses)
    }

    @Test
    fun noInternetIsRetriedTwiceUnlessUnderAgeOfConsent() {
        initialize("{}")
        activity()
        idle()
        val looper = shadowOf(Looper.getMainLooper())
        // One second in, the automatic flow is still pending a retry. One more second and it has
        // stopped.
        looper.idleFor(Duration.ofSeconds(1))
        assertNotNull(ServiceLocator.consentManager.platform)
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(ServiceLocator.consentManager.platform)

        reset()
        // Under the age of consent the failure is not retried, and the platform is gone at once.
        ServiceLocator.consentSettings.ageOfConsent = 1
        initialize("{}")
        activity()
        idle()
        assertNull(ServiceLocator.consentManager.platform)
    }

    @Test
    fun publisherMisconfigurationFallsBackToSimpleDialog() {
        show(flow())
        (ServiceLocator.consentManager.platform as UmpConsentPlatform)
            .handleError(FormError(3, "Publisher misconfiguration: no form"))
        // The UMP error for a publisher misconfiguration switches to the simple dialog, which the
        // manager then records as platform 1.
        idle()
        assertEquals("Accept", accept())
        assertEquals(listOf(3), statuses)
        assertEquals(1, ServiceLocator.consentManager.consentPlatform)
    }

    @Test
    fun visibleFullscreenAdEndsFlowWith12Or3OnceAnswered() {
        FullscreenAdHolder.current = object : MediationScreenAd {
            override fun showScreen(listener: MediationAdListener) {}
        }
        show(flow())
        // The first flow ended with 12 because a fullscreen ad is held. Once the user has
        // answered, the same failure resolves to 3.
        ServiceLocator.consentSettings.userConsent = 2
        show(flow())
        assertEquals(listOf(12, 3), statuses)
    }
}
