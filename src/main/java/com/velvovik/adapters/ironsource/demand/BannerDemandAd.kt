/*
 * Loads a bid-backed IronSource banner as soon as it is constructed and reports the result to the
 * mediation request once. On success it keeps the view, becomes the view's listener and relays
 * clicks and impressions to the mediation listener. createView hands out the kept view, so it
 * works only after a successful load.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceErrorMapper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerRequest
import com.velvovik.mediation.core.MediationBidAd
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener

class BannerDemandAd(
    request: MediationBannerRequest,
    bidResponse: String
) : MediationAdBase(), MediationBannerAd, MediationBidAd, BannerAdLoaderListener, BannerAdViewListener {

    private var request: MediationBannerRequest? = request

    private var bannerView: BannerAdView? = null

    init {
        // Size id 1 gives a large banner and 2 a medium rectangle; any other id, for example 0 or
        // 3, falls back to the standard banner.
        val size = when(request.getSizeId()) {
            1 -> AdSize.large()
            2 -> AdSize.mediumRectangle()
            else -> AdSize.banner()
        }
        val bannerRequest = BannerAdRequest.Builder(
            request.context,
            request.unitId,
            bidResponse,
            size
        ).build()

        // The outcome arrives in onBannerAdLoaded or onBannerAdLoadFailed below.
        BannerAdLoader.loadAd(bannerRequest, this)
    }

    override fun createView(
        request: MediationBannerRequest,
        listener: MediationAdListener
    ) = bannerView!!

    override fun destroy() {
        super<MediationAdBase>.destroy()
        bannerView?.let {
            // Cleared first, so a later destroy call skips this block.
            bannerView = null
            it.listener = null
            destroy()
        }
    }

    override fun onBannerAdClicked(bannerAd: BannerAdView) {
        listener?.onAdClicked(this)
    }

    override fun onBannerAdLoadFailed(error: IronSourceError) {
        request?.onFailure(IronSourceErrorMapper.toAdError(error))
        // Dropped after the first result, so the request gets only one outcome.
        request = null
    }

    override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
        bannerView = bannerAdView
        // Without this, clicks and impressions on the view would not reach onBannerAdClicked and
        // onBannerAdShown.
        bannerAdView.listener = this
        setCreativeId(bannerAdView.adInfo.adId)
        request?.onBannerLoaded(this)
        request = null
    }

    override fun onBannerAdShown(bannerAd: BannerAdView) {
        listener?.onAdShown(this)
    }
}
