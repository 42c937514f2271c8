package com.melteno.googlead.event.userproperty

import android.content.Context
import android.content.SharedPreferences
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdHandler

/**
 * Keeps the lifetime eCPM user properties in step with the user profile: after each fill the types
 * whose fill count changed are set through userSet, and the counts it accepted are stored.
 */
internal object DGAdLifetimeValueTracker {
    private const val PREFS_NAME = "dg_ad_lifetime_value"

    private var preferences: SharedPreferences? = null
    private var userSet: (Map<String, Double>) -> Boolean = { false }

    private val fillListener = object : DGAdManagerListener {
        override fun onAdLoaded(adInfo: DGAdInfo) {
            // Queued, so the fill has reached the user profile first.
            DGAdHandler.postInMain({ sync() }, 0L)
        }
    }

    fun initialize(context: Context, userSet: (Map<String, Double>) -> Boolean) {
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        this.userSet = userSet
        DGAdHandler.adManagerListener.add(fillListener)
        sync()
    }

    private fun sync() {
        val prefs = preferences ?: return
        val batch = DGAdUserProfilePropertyMapper.build(UserProfileService::getSnapshot) { prefs.getLong(it.name, 0L) }
        if (batch.properties.isEmpty() || !userSet(batch.properties)) return
        prefs.edit().apply { batch.syncedFillCounts.forEach { (adType, count) -> putLong(adType.name, count) } }.apply()
    }
}
