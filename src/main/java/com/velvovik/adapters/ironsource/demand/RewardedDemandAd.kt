/*
 * Loads a bid-backed IronSource rewarded ad on construction and adapts its callbacks to the
 * mediation layer. The loader result goes once to the stored request, which is then dropped, and
 * the loaded ad is kept for showScreen and for the expiry check. showScreen checks readiness,
 * finds an activity, attaches this object as the ad's listener and shows the ad. After that,
 * shown, click, dismiss, show-failure and reward events are relayed to the mediation listener.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceErrorMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBidAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenRequest
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import errors.AdError

class RewardedDemandAd(
    request: MediationScreenRequest,
    bidResponse: String
) : MediationAdBase(), MediationScreenAd, MediationBidAd, RewardedAdLoaderListener, RewardedAdListener {

    private var request: MediationScreenRequest? = request

    private var rewardedAd: RewardedAd? = null

    init {
        // Creating the object is enough to start loading; the outcome arrives in
        // onRewardedAdLoaded or onRewardedAdLoadFailed.
        val rewardedAdRequest = RewardedAdRequest
            .Builder(request.unitId, bidResponse)
            .build()

        RewardedAdLoader.loadAd(rewardedAdRequest, this)
    }

    override fun destroy() {
        super.destroy()
        rewardedAd?.let {
            // Cleared first, so a later destroy call skips this block.
            rewardedAd = null
            it.listener = null
            destroy()
        }
    }

    // An ad that is missing or no longer ready to show counts as expired
    override fun isExpired(): Boolean {
        // Example: before onRewardedAdLoaded runs, rewardedAd is null, so the ?. call yields null,
        // and null != true makes the ad count as expired.
        return super.isExpired() || rewardedAd?.isReadyToShow() != true
    }

    override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
        this.rewardedAd = rewardedAd
        setCreativeId(rewardedAd.adInfo.adId)
        request?.onScreenAdLoaded(this)
        // Set to null after reporting, so a second loader callback cannot reach the request again.
        request = null
    }

    override fun onRewardedAdLoadFailed(error: IronSourceError) {
        request?.onFailure(IronSourceErrorMapper.toAdError(error))
        request = null
    }

    override fun onRewardedAdShown(rewardedAd: RewardedAd) {
        listener?.onAdShown(this)
    }

    override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onRewardedAdFailedToShow(
        rewardedAd: RewardedAd,
        error: IronSourceError
    ) {
        listener?.onAdFailedToShow(this, IronSourceErrorMapper.toAdError(error))
    }

    override fun onUserEarnedReward(rewardedAd: RewardedAd) {
        // The reward is relayed as soon as the SDK reports it, separately from the dismiss event.
        listener?.onAdRewarded(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = rewardedAd
        // Covers both an ad that never loaded and one the SDK no longer reports as ready to show.
        if (ad == null || !ad.isReadyToShow()) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // When no activity is found, the method returns without showing and without any callback
        // to the listener.
        val activity = listener.findActivity(this) ?: return
        // Attaching here routes the ad's show and reward events to the callbacks above.
        ad.listener = this
        ad.show(activity)
        // Reported right after the show call, without waiting for onRewardedAdShown.
        listener.onShowStarted(this)
    }
}
