/*
 * Shows the SDK from the host's side. PrintingHost plays request and listener for every ad kind,
 * printing each event and keeping it in order for the tests to check. run presents a consent flow
 * before set-up, accepts it and initializes the SDK with a configuration. It then starts one ad of
 * each kind against the real network SDK and waits for each host to hear back.
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import api.ConsentFlow
import com.velvovik.adapters.ironsource.demand.BannerDemandAd
import com.velvovik.adapters.ironsource.demand.DemandOnlyAd
import com.velvovik.adapters.ironsource.demand.InterstitialDemandAd
import com.velvovik.adapters.ironsource.demand.RewardedDemandAd
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerRequest
import com.velvovik.mediation.core.MediationScreenRequest
import com.velvovik.sdk.AdFormat
import core.Sdk
import errors.AdError
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The mediation host's part: a request and a listener that print, and keep, what they receive.
 */
class PrintingHost(
    val name: String,
    override val context: Context,
    override val format: AdFormat = AdFormat.INTERSTITIAL,
    var activity: Activity? = null
) : MediationBannerRequest, MediationScreenRequest, MediationAdListener {

    val events = mutableListOf<String>()
    /**
     * Returned by getSizeId; 0 asks for a standard banner.
     */
    var bannerSize = 0

    private fun record(event: String) {
        events += event
        println("$name: $event")
    }

    override val unitId = "unit-$name"
    /**
     * Reads the activity field on each call, so setting it to null makes later shows find no
     * activity.
     */
    override val contextService = MediationAdListener.ContextService { activity }

    override fun getSizeId() = bannerSize
    override fun onBannerLoaded(ad: MediationAdBase) = record("loaded ${ad.creativeId}")
    /**
     * creativeId prints as "null" when the ad never set one.
     */
    override fun onScreenAdLoaded(ad: MediationAdBase) = record("loaded ${ad.creativeId}")
    /**
     * Load failures keep the code and the message, while show failures below keep only the code.
     */
    override fun onFailure(error: AdError) = record("failed ${error.code} ${error.message}")
    override fun onShowStarted(ad: MediationAdBase) = record("show started")
    override fun onAdShown(ad: MediationAdBase) = record("shown")
    override fun onAdClicked(ad: MediationAdBase) = record("clicked")
    override fun onAdDismissed(ad: MediationAdBase) = record("dismissed")
    override fun onAdFailedToShow(ad: MediationAdBase, error: AdError) = record("show failed ${error.code}")
    override fun onAdRewarded(ad: MediationAdBase) = record("rewarded")
    override fun findActivity(ad: MediationAdBase) = activity
}

/** Run with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A flow shown before the SDK is set up takes the place of the automatic one.
        ConsentFlow().apply {
            this.activity = activity
            forceTesting = true
            callback = ConsentFlow.ConsentFlowCallback { println("Consent status: $it") }
        }.show()
        // Lets the posted presentation run so the dialog exists before the click.
        idle()
        // The user consents.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        Sdk.config.configuration = JSONObject("{\"consentPlatform\":2}")
        // The configuration is set before initialize so the consent manager receives it.
        Sdk.initialize(app)

        // Each bid ad is built with its host as the request. The demand-only ad loads only when
        // load is called with an activity and an instance id.
        val hosts = listOf(
            PrintingHost("banner", app).also { BannerDemandAd(it, "bid-response") },
            PrintingHost("interstitial", app).also { InterstitialDemandAd(it, "bid-response") },
            PrintingHost("rewarded", app, AdFormat.REWARDED).also { RewardedDemandAd(it, "bid-response") },
            PrintingHost("demand-only", app).also { DemandOnlyAd(it).load(activity, "instance-1") }
        )
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until every host has an event or ten seconds pass. Sleeping gives the network SDK
        // time, and idle delivers what it posts to the main looper. Nothing is asserted.
        while (hosts.any { it.events.isEmpty() } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
