/*
 * Prints a message with the error's stack trace appended to the caller's builder, at the given log
 * level and tag.
 */
package com.velvovik.internal

import android.util.Log

internal object DebugLog {
    fun log(error: Throwable?, message: StringBuilder, level: Int, tag: String) {
        Log.println(level, tag, message.append(Log.getStackTraceString(error)).toString())
    }
}
