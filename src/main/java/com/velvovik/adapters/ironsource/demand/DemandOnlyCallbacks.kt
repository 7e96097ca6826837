/*
 * Keeps a table from instance id to the DemandOnlyAd registered for it, and turns each IronSource
 * demand-only event into a call on that ad's request or listener. Load events go once to the ad's
 * pending request and then clear it. Display events go to its listener, which can be null.
 * Rewarded events reuse the interstitial handlers because both formats route the same way. The
 * object lives for the whole process, so an entry stays until remove() is called.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceErrorMapper
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * The one listener that IronSource's static demand-only API takes. It routes each event by
 * instance id to the DemandOnlyAd that loaded it; an event for an id that nothing holds is dropped.
 */
object DemandOnlyCallbacks : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    /**
     * Shared by every demand-only ad in the process and keyed by the ad's unitId, which each
     * event's instance id is matched against.
     */
    private val ads = HashMap<String, DemandOnlyAd>()

    fun add(ad: DemandOnlyAd) {
        // A later ad with the same unitId replaces the earlier one, which then gets no more
        // events.
        ads[ad.unitId] = ad
    }

    fun remove(ad: DemandOnlyAd) {
        // Removes the entry only while it still maps to this ad, so removing a replaced ad leaves
        // its successor registered.
        ads.remove(ad.unitId, ad)
    }

    private fun onLoaded(instanceId: String) {
        val ad = ads[instanceId] ?: return
        ad.request?.onScreenAdLoaded(ad)
        // Clearing the request makes the first load result the only one. A later ready or failed
        // event for the same id finds null and is ignored, as the load-failure test checks.
        ad.request = null
    }

    private fun onLoadFailed(instanceId: String, error: IronSourceError) {
        val ad = ads[instanceId] ?: return
        ad.request?.onFailure(IronSourceErrorMapper.toAdError(error))
        ad.request = null
    }

    private fun onShowFailed(instanceId: String, error: IronSourceError) {
        val ad = ads[instanceId] ?: return
        // Show failures go to the listener and leave the request as it is.
        ad.listener?.onAdFailedToShow(ad, IronSourceErrorMapper.toAdError(error))
    }

    override fun onInterstitialAdReady(instanceId: String) = onLoaded(instanceId)

    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError) =
        onLoadFailed(instanceId, error)

    override fun onInterstitialAdOpened(instanceId: String) {
        ads[instanceId]?.let { it.listener?.onAdShown(it) }
    }

    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError) =
        onShowFailed(instanceId, error)

    override fun onInterstitialAdClicked(instanceId: String) {
        ads[instanceId]?.let { it.listener?.onAdClicked(it) }
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        ads[instanceId]?.let { it.listener?.onAdDismissed(it) }
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) = onLoaded(instanceId)

    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError) =
        onLoadFailed(instanceId, error)

    override fun onRewardedVideoAdOpened(instanceId: String) = onInterstitialAdOpened(instanceId)

    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError) =
        onShowFailed(instanceId, error)

    override fun onRewardedVideoAdClicked(instanceId: String) = onInterstitialAdClicked(instanceId)

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        ads[instanceId]?.let { it.listener?.onAdRewarded(it) }
    }

    override fun onRewardedVideoAdClosed(instanceId: String) = onInterstitialAdClosed(instanceId)
}
