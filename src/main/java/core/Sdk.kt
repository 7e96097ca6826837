/*
 * Holds the shared config and sets up the SDK. initialize registers the application, gives the
 * consent manager the config and marks the SDK initialized, then asks for the automatic consent
 * flow.
 */
package core

import android.app.Application
import com.velvovik.internal.main.ServiceContainer
import com.velvovik.internal.services.ServiceLocator
import org.json.JSONObject

object Sdk {

    class Config {
        var debugMode = false
        var testDeviceIds: List<String> = emptyList()
        /** The SDK's configuration, e.g. {"consentPlatform":1}. No configuration server exists, so the app sets it. */
        var configuration: JSONObject? = null
    }

    val config = Config()

    /** Sets up the SDK, then presents the SDK's own consent flow at most once. */
    fun initialize(application: Application) {
        try {
            ServiceLocator.activityTracker.register(application)
            ServiceLocator.consentManager.applyServices(ServiceContainer(config))
            ServiceLocator.isInitialized = true
        } catch (e: Exception) {
            // An Exception is stored rather than thrown, and presentAutomatically still runs
            // afterwards. An Error is not caught.
            ServiceLocator.initError = e
        }
        ServiceLocator.consentManager.presentAutomatically()
    }
}
