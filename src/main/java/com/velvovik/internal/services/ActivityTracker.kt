/*
 * Follows the app's activity lifecycle to know the application and the activity now resumed. It
 * passes each resume to the active consent platform so that a flow waiting for UI can go on.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Keeps the application and the resumed activity. */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {

    var application: Application? = null
        private set
    private var resumed: Activity? = null

    fun register(application: Application) {
        // Registering the same application twice would add the lifecycle callbacks twice and
        // double every resume event.
        if (this.application === application) return
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun applicationContext(): Context? = application?.applicationContext

    fun currentActivity(): Activity? = resumed

    override fun onActivityResumed(activity: Activity) {
        resumed = activity
        // Restarts a consent flow that waits for UI.
        ServiceLocator.consentManager.platform?.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only when the paused activity is the one held, so a pause of another activity
        // leaves the resumed one in place.
        if (resumed === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
