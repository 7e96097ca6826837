/*
 * Shares the fullscreen ad now on screen. While it is set, a consent flow ends with 12.
 */
package com.velvovik.internal.content.screen

import com.velvovik.mediation.core.MediationScreenAd

object FullscreenAdHolder {
    /** The screen ad being shown, or null. The mediation host sets it. */
    var current: MediationScreenAd? = null
}
