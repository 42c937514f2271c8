package com.melteno.googlead.common.model

object DGAdCachePoolSnapshots {
    /**
     * Volatile so a provider registered on one thread is seen by snapshot calls on other threads.
     */
    @Volatile
    private var provider: DGAdCachePoolSnapshotProvider? = null

    @JvmStatic
    fun register(provider: DGAdCachePoolSnapshotProvider) {
        // Only one provider is held; registering replaces any earlier one.
        this.provider = provider
    }

    @JvmStatic
    fun unregister(provider: DGAdCachePoolSnapshotProvider) {
        // The identity check keeps a stale provider's unregister from clearing a newer
        // registration.
        if (this.provider === provider) this.provider = null
    }

    @JvmStatic
    fun snapshot(adType: DGAdType): List<DGAdInfo> = snapshotOrNull(adType).orEmpty()

    /**
     * Returns a copy of the provider snapshot, including an empty list, or null when no
     * provider is registered.
     */
    @JvmStatic
    fun snapshotOrNull(adType: DGAdType): List<DGAdInfo>? =
        provider?.snapshot(adType)?.toList()
}
