/*
 * Turns an IronSource error into the SDK's AdError: the no-fill codes of every format give the
 * shared NO_FILL, no internet gives NO_CONNECTION, and load timeouts give TIMEOUT.
 */
package com.velvovik.adapters.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError
import errors.AdError

object IronSourceErrorMapper {

    fun toAdError(error: IronSourceError): AdError {
        // Known codes return the shared constants, which the tests compare by identity. Any other
        // code builds a new AdError with code 0, so code c with message m becomes "IronSource
        // error c: m".
        return when (error.errorCode) {
            IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW,
            IronSourceError.ERROR_BN_LOAD_NO_FILL,
            IronSourceError.ERROR_IS_LOAD_NO_FILL,
            IronSourceError.ERROR_RV_LOAD_NO_FILL -> AdError.NO_FILL
            IronSourceError.ERROR_NO_INTERNET_CONNECTION -> AdError.NO_CONNECTION
            IronSourceError.ERROR_BN_INSTANCE_LOAD_TIMEOUT,
            IronSourceError.ERROR_LOAD_FAILED_TIMEOUT,
            IronSourceError.ERROR_DO_IS_LOAD_TIMED_OUT,
            IronSourceError.ERROR_DO_RV_LOAD_TIMED_OUT -> AdError.TIMEOUT
            else -> AdError(
                AdError.INTERNAL_ERROR,
                "IronSource error ${error.errorCode}: ${error.errorMessage}"
            )
        }
    }
}
