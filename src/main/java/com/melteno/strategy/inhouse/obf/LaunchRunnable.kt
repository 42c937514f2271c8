/*
 * Lets RequestManager post or time a later launch: running it just calls launch.
 */
package com.melteno.strategy.inhouse.obf

/**
 * A deferred RequestManager.launch.
 */
class LaunchRunnable(private val requestManager: RequestManager) : Runnable {
    override fun run() {
        requestManager.launch()
    }
}
