/*
 * Builds the UMP-based consent platform for the given application.
 */
package com.velvovik.internal.consent

import android.app.Application

internal object UmpPlatformFactory {
    fun create(app: Application): ConsentPlatform = UmpConsentPlatform(app)
}
