/*
 * Carries the SDK config to services that implement applyServices, such as the consent manager.
 */
package com.velvovik.internal.main

import core.Sdk

/** What the SDK hands its services when it is set up. */
class ServiceContainer(val settings: Sdk.Config)

interface ServiceConsumer {
    fun applyServices(services: ServiceContainer)
}
