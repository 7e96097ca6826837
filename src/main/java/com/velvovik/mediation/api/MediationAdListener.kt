/*
 * Gathers the display callbacks that a loaded ad reports to the host, plus two ways to reach an
 * activity: contextService for the current one and findActivity for each ad.
 */
package com.velvovik.mediation.api

import android.app.Activity
import com.velvovik.mediation.core.MediationAdBase
import errors.AdError

/**
 * Display events of a loaded ad. The mediation host implements it and sets it on the ad before it
 * calls showScreen or createView.
 */
interface MediationAdListener {

    /**
     * The tests' host answers from a settable field, so a missing activity can be simulated.
     */
    val contextService: ContextService

    fun onShowStarted(ad: MediationAdBase)

    fun onAdShown(ad: MediationAdBase)

    fun onAdClicked(ad: MediationAdBase)

    fun onAdDismissed(ad: MediationAdBase)

    fun onAdFailedToShow(ad: MediationAdBase, error: AdError)

    fun onAdRewarded(ad: MediationAdBase)

    fun findActivity(ad: MediationAdBase): Activity?

    fun interface ContextService {
        /** The current activity, or null. */
        fun getActivity(): Activity?
    }
}
