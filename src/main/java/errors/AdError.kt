/*
 * Describes an ad failure by code and message. The shared constants let callers compare known
 * failures by identity, while code 0 marks errors built on the fly.
 */
package errors

/** An ad load or show failure: a code and a message. */
class AdError(val code: Int, val message: String) {

    override fun toString() = "AdError($code, $message)"

    companion object {
        const val INTERNAL_ERROR = 0

        @JvmField val NOT_READY = AdError(1, "Ad not ready")
        @JvmField val NO_CONNECTION = AdError(2, "No internet connection")
        @JvmField val NO_FILL = AdError(3, "No fill")
        @JvmField val TIMEOUT = AdError(4, "Timeout")
    }
}
