/*
 * Runs tasks on the main thread through one Handler bound to the main looper, created when the
 * object is first used.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

/** Runs tasks on the main looper. */
object Dispatcher {

    private val handler = Handler(Looper.getMainLooper())

    /** Runs on a later turn of the main looper. */
    fun post(task: Runnable) {
        handler.post(task)
    }

    /** Runs at once on the main thread, and posts from any other thread. */
    fun postNow(task: Runnable) {
        // On the main thread the task has finished before postNow returns. From any other thread
        // it waits its turn in the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
    }

    fun postDelayed(delayMillis: Long, task: Runnable) {
        handler.postDelayed(task, delayMillis)
    }
}
