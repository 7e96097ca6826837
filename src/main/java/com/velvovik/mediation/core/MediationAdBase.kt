/*
 * Defines the base that every loaded ad extends, which carries its listener and creative id. It
 * also defines the banner and screen interfaces through which the host displays an ad.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdListener

/**
 * Base of every loaded ad. The host sets `listener` before it calls showScreen or createView.
 */
abstract class MediationAdBase {

    var listener: MediationAdListener? = null

    /** The creative id that the network reported for the loaded ad, kept for the host. */
    var creativeId: String? = null
        private set

    fun setCreativeId(id: String?) {
        creativeId = id
    }

    /**
     * Subclasses override this. The rewarded ad reports expired before it loads and once the
     * network ad is no longer ready.
     */
    open fun isExpired(): Boolean = false

    open fun destroy() {
        // Dropping the listener stops later events from being delivered, as the banner test checks
        // after destroy.
        listener = null
    }
}

/** An ad loaded for one network unit id. */
abstract class MediationAdUnit : MediationAdBase() {
    var unitId: String = ""
}

/** Marks an ad loaded from a bid response. */
interface MediationBidAd

interface MediationBannerAd {
    fun createView(request: MediationBannerRequest, listener: MediationAdListener): android.view.View
}

interface MediationScreenAd {
    fun showScreen(listener: MediationAdListener)
}
