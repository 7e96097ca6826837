/*
 * Holds the process-wide consent manager, consent settings and activity tracker as replaceable
 * vars, which the tests swap out before each case, plus the set-up state.
 */
package com.velvovik.internal.services

import com.velvovik.internal.consent.ConsentFlowManager
import com.velvovik.internal.consent.ConsentSettings

internal object ServiceLocator {
    var consentManager = ConsentFlowManager()
    var consentSettings = ConsentSettings()
    var activityTracker = ActivityTracker()
    var isAutoPresent = false
    /** Bit 1 is set once the activity tracker holds the application. */
    val flags: Int
        get() = if (activityTracker.application != null) 1 else 0
    var isInitialized = false
    var initError: Throwable? = null
}
