/*
 * Loads and shows an IronSource demand-only rewarded video or interstitial, chosen by whether the
 * request format is rewarded. load registers this unit with the shared DemandOnlyCallbacks object
 * and installs that object as the IronSource listener before loading. destroy unregisters the
 * unit. showScreen checks readiness by unit id and reports a not-ready failure when the ad cannot
 * be shown.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnit
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenRequest
import com.velvovik.sdk.AdFormat
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import errors.AdError

class DemandOnlyAd(request: MediationScreenRequest) : MediationAdUnit(), MediationScreenAd {

    /**
     * Every format other than rewarded takes the interstitial path.
     */
    private val isRewarded: Boolean = request.format == AdFormat.REWARDED

    var request: MediationScreenRequest? = request

    fun load(activity: Activity, unitId: String) {
        // Stored before loading because showScreen later checks readiness and shows by this id.
        this.unitId = unitId
        DemandOnlyCallbacks.add(this)
        if (isRewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyCallbacks)
            IronSource.loadISDemandOnlyRewardedVideo(activity, unitId)
        } else {
            IronSource.setISDemandOnlyInterstitialListener(DemandOnlyCallbacks)
            IronSource.loadISDemandOnlyInterstitial(activity, unitId)
        }
    }

    override fun destroy() {
        super.destroy()
        DemandOnlyCallbacks.remove(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        listener.contextService.getActivity()?.let {
            // Gives the SDK's context provider the current activity before showing; this is
            // skipped when no activity is available.
            ContextProvider.getInstance().updateActivity(it)
        }

        if (isRewarded) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                // Set again here, so show events reach DemandOnlyCallbacks even if another
                // listener was installed after loading.
                IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyCallbacks)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
                return
            }
        } else if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
            IronSource.setISDemandOnlyInterstitialListener(DemandOnlyCallbacks)
            IronSource.showISDemandOnlyInterstitial(unitId)
            return
        }
        // Reached only when the instance is not ready to show
        listener.onAdFailedToShow(this, AdError.NOT_READY)
    }
}
