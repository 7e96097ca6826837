/*
 * Looks up a class by name and returns null on any failure. It also logs errors that stop SDK
 * set-up under the tag "Sdk".
 */
package com.velvovik.internal

import android.util.Log

internal object ReflectUtils {

    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }

    /** Logs the error that stopped the SDK's set-up. */
    fun report(error: Throwable?) {
        DebugLog.log(error, StringBuilder("SDK is not initialized "), Log.ERROR, "Sdk")
    }
}
