/*
 * A consent platform that first decides whether consent is needed, then shows a two-button dialog
 * that cannot be dismissed and stores the answer in the consent settings. Both answers end the
 * flow with status 3.
 */
package com.velvovik.internal.consent

import android.app.AlertDialog
import com.velvovik.internal.services.ServiceLocator

/** Asks consent to personalised ads in a plain dialog and stores the answer. */
internal class SimpleGdprPlatform : ConsentPlatform() {

    override fun prepare() {
        // With no activity available, prepare stops here and the flow stays pending.
        resolveActivity() ?: return
        // With forceTesting, debugGeography 1 (inside the EEA) requires consent and 2 does not.
        // Otherwise the IAB key decides.
        val required = if (forceTesting) debugGeography == 1 else ServiceLocator.consentSettings.isConsentRequired
        if (!required) {
            finishWithStatus(4)
            return
        }
        showing = true
        show()
    }

    override fun show() {
        val activity = resolveActivity() ?: return
        AlertDialog.Builder(activity)
            .setTitle("Personalised ads")
            .setMessage("May we use your data to show you personalised ads?")
            .setCancelable(false)
            .setPositiveButton("Accept") { _, _ -> answer(1) }
            .setNegativeButton("Decline") { _, _ -> answer(2) }
            .show()
    }

    private fun answer(consent: Int) {
        ServiceLocator.consentSettings.userConsent = consent
        finishWithStatus(3)
    }
}
