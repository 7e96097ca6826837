/*
 * Loads a bid-backed IronSource interstitial on construction and adapts its callbacks to the
 * mediation layer. The loader result goes once to the stored request, which is then dropped, and
 * the loaded ad is kept for showScreen. showScreen checks readiness, finds an activity, attaches
 * this object as the ad's listener and shows the ad. After that, shown, click, dismiss and
 * show-failure events are relayed to the mediation listener.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceErrorMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBidAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenRequest
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import errors.AdError

class InterstitialDemandAd(
    request: MediationScreenRequest,
    bidResponse: String
) : MediationAdBase(), MediationScreenAd, MediationBidAd, InterstitialAdLoaderListener, InterstitialAdListener {

    private var request: MediationScreenRequest? = request

    private var interstitialAd: InterstitialAd? = null

    init {
        // Creating the object is enough to start loading; the outcome arrives in
        // onInterstitialAdLoaded or onInterstitialAdLoadFailed.
        val interstitialAdRequest = InterstitialAdRequest
            .Builder(request.unitId, bidResponse)
            .build()

        InterstitialAdLoader.loadAd(interstitialAdRequest, this)
    }

    override fun destroy() {
        super.destroy()
        interstitialAd?.let {
            // Cleared first, so a later destroy call skips this block.
            interstitialAd = null
            it.listener = null
            destroy()
        }
    }

    override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
        this.interstitialAd = interstitialAd
        setCreativeId(interstitialAd.adInfo.adId)
        request?.onScreenAdLoaded(this)
        // Set to null after reporting, so a second loader callback cannot reach the request again.
        request = null
    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError) {
        request?.onFailure(IronSourceErrorMapper.toAdError(error))
        request = null
    }

    override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
        listener?.onAdShown(this)
    }

    override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
        listener?.onAdClicked(this)
    }

    override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
        listener?.onAdDismissed(this)
    }

    override fun onInterstitialAdFailedToShow(
        interstitialAd: InterstitialAd,
        error: IronSourceError
    ) {
        listener?.onAdFailedToShow(this, IronSourceErrorMapper.toAdError(error))
    }

    override fun showScreen(listener: MediationAdListener) {
        val ad = interstitialAd
        // Covers both an ad that never loaded and one the SDK no longer reports as ready to show.
        if (ad == null || !ad.isReadyToShow()) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // When no activity is found, the method returns without showing and without any callback
        // to the listener.
        val activity = listener.findActivity(this) ?: return
        // Attaching here routes the ad's show events to the callbacks above.
        ad.listener = this
        ad.show(activity)
        // Reported right after the show call, without waiting for onInterstitialAdShown.
        listener.onShowStarted(this)
    }
}
