/*
 * Holds at most one process-wide Tap to Pay provider; registering again replaces it, and readers
 * get null until one is registered.
 */
package com.solreza.sdk.taptopay

/**
 * Singleton registry for the Tap to Pay provider.
 *
 * Register your implementation at app startup:
 * ```
 * TapToPayRegistry.register(MyTapToPayProvider(context))
 * ```
 */
object TapToPayRegistry {

    /**
     * Volatile so a provider set on one thread is seen by reads on other threads.
     */
    @Volatile
    private var provider: TapToPayProvider? = null

    fun register(provider: TapToPayProvider) {
        this.provider = provider
    }

    fun unregister() {
        this.provider = null
    }

    fun getProvider(): TapToPayProvider? = provider

    fun isRegistered(): Boolean = provider != null
}
