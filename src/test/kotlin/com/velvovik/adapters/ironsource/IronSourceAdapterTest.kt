/*
 * Drives the IronSource adapters under Robolectric by calling their network callbacks directly
 * with mocked ad objects. It checks what reaches a PrintingHost, which acts as request, listener
 * and activity source at once. The cases check that each load gives one result, that display
 * events reach the listener until destroy, that showing needs a ready ad and an activity, that
 * demand-only events are routed by instance id, and that errors map as the mapper says. One case
 * runs the real SDK and waits for its failure.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import android.os.Looper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.velvovik.adapters.ironsource.demand.BannerDemandAd
import com.velvovik.adapters.ironsource.demand.DemandOnlyAd
import com.velvovik.adapters.ironsource.demand.DemandOnlyCallbacks
import com.velvovik.adapters.ironsource.demand.InterstitialDemandAd
import com.velvovik.adapters.ironsource.demand.RewardedDemandAd
import com.velvovik.sdk.AdFormat
import errors.AdError
import example.PrintingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Maps to AdError.NO_FILL, code 3, which is why host events read "show failed 3" and "failed 3
     * No fill".
     */
    private val noFill = IronSourceError(IronSourceError.ERROR_IS_LOAD_NO_FILL, "no fill")

    private fun host(format: AdFormat = AdFormat.INTERSTITIAL) = PrintingHost("test", app, format, activity)

    /**
     * Deep stubs let adInfo.adId be stubbed in one chain, and the host logs it as "loaded
     * creative". ready sets what isReadyToShow answers.
     */
    private fun interstitial(ready: Boolean = true) = mock(InterstitialAd::class.java, RETURNS_DEEP_STUBS).also {
        `when`(it.adInfo.adId).thenReturn("creative")
        `when`(it.isReadyToShow()).thenReturn(ready)
    }

    private fun rewarded() = mock(RewardedAd::class.java, RETURNS_DEEP_STUBS).also {
        `when`(it.adInfo.adId).thenReturn("creative")
        `when`(it.isReadyToShow()).thenReturn(true)
    }

    @Test
    fun bannerLoadsOnceAndRoutesViewEvents() {
        val host = host()
        val view = mock(BannerAdView::class.java, RETURNS_DEEP_STUBS)
        `when`(view.adInfo.adId).thenReturn("creative")
        val ad = BannerDemandAd(host, "bid")
        ad.listener = host
        ad.onBannerAdLoaded(view)
        // A failure after the load is ignored because a request takes one result.
        ad.onBannerAdLoadFailed(noFill)
        assertSame(view, ad.createView(host, host))
        // createView returns the loaded view and makes the ad the view's listener.
        verify(view).listener = ad
        ad.onBannerAdShown(view)
        ad.onBannerAdClicked(view)
        ad.destroy()
        verify(view).listener = null
        // After destroy both listeners are cleared, so this click adds no event.
        ad.onBannerAdClicked(view)
        assertEquals(listOf("loaded creative", "shown", "clicked"), host.events)
    }

    @Test
    fun bannerSizeFollowsSizeId() {
        val heights = mutableListOf<Int>()
        // The static mock stops the real loader call that the constructor makes and records the
        // requested height. use closes the mock afterwards.
        mockStatic(BannerAdLoader::class.java) { heights += (it.arguments[0] as BannerAdRequest).size.height; null }.use {
            listOf(1, 2, 0).forEach { id -> BannerDemandAd(host().apply { bannerSize = id }, "bid") }
        }
        // Size ids 1, 2 and 0 give heights 90, 250 and 50.
        assertEquals(listOf(90, 250, 50), heights)
    }

    @Test
    fun interstitialLoadsOnceShowsAndReportsDisplayEvents() {
        val host = host()
        val loaded = interstitial()
        val ad = InterstitialDemandAd(host, "bid")
        ad.onInterstitialAdLoaded(loaded)
        ad.onInterstitialAdLoadFailed(noFill)
        ad.listener = host
        ad.showScreen(host)
        // A ready ad plus the host's activity make showScreen report "show started" and call show
        // with that activity.
        verify(loaded).show(activity)
        ad.onInterstitialAdShown(loaded)
        ad.onInterstitialAdClicked(loaded)
        ad.onInterstitialAdFailedToShow(loaded, noFill)
        ad.onInterstitialAdDismissed(loaded)
        assertEquals(
            listOf("loaded creative", "show started", "shown", "clicked", "show failed 3", "dismissed"),
            host.events
        )
    }

    @Test
    fun rewardedReportsRewardAndExpiresWhenNotReady() {
        val host = host(AdFormat.REWARDED)
        val loaded = rewarded()
        val ad = RewardedDemandAd(host, "bid")
        // An ad that has not loaded yet counts as expired.
        assertTrue(ad.isExpired())
        ad.onRewardedAdLoaded(loaded)
        assertFalse(ad.isExpired())
        ad.listener = host
        ad.showScreen(host)
        ad.onUserEarnedReward(loaded)
        ad.onRewardedAdDismissed(loaded)
        `when`(loaded.isReadyToShow()).thenReturn(false)
        // Once the network ad stops being ready, the ad is expired again.
        assertTrue(ad.isExpired())
        assertEquals(listOf("loaded creative", "show started", "rewarded", "dismissed"), host.events)
    }

    @Test
    fun screenAdsShowOnlyWhenReadyAndWithAnActivity() {
        val host = host()
        val ad = InterstitialDemandAd(host, "bid")
        // Showing before any load reports NOT_READY, code 1.
        ad.showScreen(host)
        val notReady = interstitial(ready = false)
        ad.onInterstitialAdLoaded(notReady)
        ad.showScreen(host)
        verify(notReady, never()).show(activity)

        val rewardedHost = host(AdFormat.REWARDED)
        val rewarded = rewarded()
        RewardedDemandAd(rewardedHost, "bid").apply {
            onRewardedAdLoaded(rewarded)
            // Without an activity the rewarded ad does not show and, as the last assertion checks,
            // reports nothing to its host.
            rewardedHost.activity = null
            showScreen(rewardedHost)
        }
        verify(rewarded, never()).show(activity)
        assertEquals(listOf("show failed 1", "loaded creative", "show failed 1"), host.events)
        assertEquals(listOf("loaded creative"), rewardedHost.events)
    }

    @Test
    fun demandOnlyEventsAreRoutedByInstanceId() {
        val host = host(AdFormat.REWARDED)
        val ad = DemandOnlyAd(host)
        // load registers the ad with DemandOnlyCallbacks under "instance". That object is shared
        // by the whole process, so each case uses its own id.
        ad.load(activity, "instance")
        ad.listener = host
        DemandOnlyCallbacks.onRewardedVideoAdLoadSuccess("instance")
        // The failure after the success is dropped because the request was cleared.
        DemandOnlyCallbacks.onRewardedVideoAdLoadFailed("instance", noFill)
        DemandOnlyCallbacks.onRewardedVideoAdOpened("instance")
        DemandOnlyCallbacks.onRewardedVideoAdRewarded("instance")
        DemandOnlyCallbacks.onRewardedVideoAdClosed("instance")
        // An id with no registered ad is ignored.
        DemandOnlyCallbacks.onInterstitialAdClicked("other")
        ad.showScreen(host)
        ad.destroy()
        // After destroy the click no longer reaches the host.
        DemandOnlyCallbacks.onRewardedVideoAdClicked("instance")
        // The first event reads "loaded null" because no creative id was set on the demand-only
        // ad.
        assertEquals(listOf("loaded null", "shown", "rewarded", "dismissed", "show failed 1"), host.events)
    }

    @Test
    fun demandOnlyLoadFailureReachesTheRequest() {
        val host = host()
        DemandOnlyAd(host).load(activity, "failing")
        DemandOnlyCallbacks.onInterstitialAdLoadFailed("failing", noFill)
        // The ready event after the failure finds the request cleared and adds nothing.
        DemandOnlyCallbacks.onInterstitialAdReady("failing")
        assertEquals(listOf("failed 3 No fill"), host.events)
    }

    @Test
    fun realSdkLoadEndsInFailure() {
        val host = host()
        InterstitialDemandAd(host, "bid")
        // Sleeping lets the real SDK work off the main thread, and idle runs what it posts back.
        // The loop stops when the host has an event or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (host.events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, host.events.size)
        // Exactly one event is expected: a failure with code 0 whose message carries the
        // IronSource code.
        assertTrue(host.events[0], host.events[0].startsWith("failed ${AdError.INTERNAL_ERROR} IronSource error 7115"))
    }

    @Test
    fun mapsIronSourceErrors() {
        fun map(code: Int) = IronSourceErrorMapper.toAdError(IronSourceError(code, "message"))
        assertSame(AdError.NO_FILL, map(IronSourceError.ERROR_BN_LOAD_NO_FILL))
        assertSame(AdError.NO_FILL, map(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW))
        assertSame(AdError.NO_CONNECTION, map(IronSourceError.ERROR_NO_INTERNET_CONNECTION))
        assertSame(AdError.TIMEOUT, map(IronSourceError.ERROR_DO_RV_LOAD_TIMED_OUT))
        // An unmapped code yields a new error with code 0 and the "IronSource error code: message"
        // text.
        val other = map(IronSourceError.ERROR_CODE_GENERIC)
        assertEquals(AdError.INTERNAL_ERROR, other.code)
        assertEquals("IronSource error ${IronSourceError.ERROR_CODE_GENERIC}: message", other.message)
    }
}
