/*
 * Loads the native library once using double-checked locking on a volatile flag; a load that
 * throws leaves the flag unset, so later calls retry.
 */
package com.melteno.nativecore

object NativeCoreLoader {
    private const val LIBRARY_NAME = "melteno_native_core"

    @Volatile
    private var loaded = false

    /**
     * 统一加载入口（幂等）。
     * 首次调用会做实际装载，后续重复调用不会有额外开销。
     */
    fun load() {
        if (loaded) {
            return
        }
        synchronized(this) {
            if (!loaded) {
                System.loadLibrary(LIBRARY_NAME)
                loaded = true
            }
        }
    }
}
