/*
 * Defines the requests through which the host asks an adapter for a banner or a screen ad. Each
 * gets either a loaded ad or one failure, and the adapters drop any later result for it.
 */
package com.velvovik.mediation.core

import android.content.Context
import com.velvovik.sdk.AdFormat
import errors.AdError

/** A banner load that the mediation host asks for. It takes one result. */
interface MediationBannerRequest {
    val context: Context
    val unitId: String

    /** 1 large, 2 medium rectangle, anything else a standard banner. */
    fun getSizeId(): Int

    fun onBannerLoaded(ad: MediationAdBase)

    fun onFailure(error: AdError)
}

/** An interstitial or rewarded load that the mediation host asks for. It takes one result. */
interface MediationScreenRequest {
    val format: AdFormat
    val unitId: String

    fun onScreenAdLoaded(ad: MediationAdBase)

    fun onFailure(error: AdError)
}
