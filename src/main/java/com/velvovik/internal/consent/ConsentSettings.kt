/*
 * Holds the user's consent state and reads from shared preferences whether GDPR applies.
 * resolveStatus lets an answered dialog turn a later failure into "obtained": 12 with userConsent
 * 2 gives 3, while 13 stays 13.
 */
package com.velvovik.internal.consent

import android.preference.PreferenceManager
import com.velvovik.internal.services.ServiceLocator

internal class ConsentSettings {

    /** 1 when the user is under the age of consent, 0 when unknown. */
    var ageOfConsent = 0

    /** 1 accepted, 2 declined, 0 not asked. The simple dialog sets it. */
    var userConsent = 0

    /** True when the IAB TCF key that consent platforms write says GDPR applies. */
    val isConsentRequired: Boolean
        get() {
            // Without a registered application there are no preferences to read, so consent counts
            // as not required.
            val app = ServiceLocator.activityTracker.application ?: return false
            @Suppress("DEPRECATION")
            return PreferenceManager.getDefaultSharedPreferences(app).getInt("IABTCF_gdprApplies", 0) == 1
        }

    /** A failure (10, 11 or 12) counts as obtained once the user has answered a consent dialog. */
    fun resolveStatus(code: Int): Int =
        if (code in 10..12 && userConsent != 0) 3 else code
}
