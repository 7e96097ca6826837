/*
 * The screen-ad formats a MediationScreenRequest can ask for.
 */
package com.velvovik.sdk

enum class AdFormat {
    INTERSTITIAL,
    REWARDED
}
