/*
 * Keeps one connectivity watcher for the whole process. Listeners register once each, and
 * startMonitoring registers the broadcast receiver only on its first call. Each connectivity
 * broadcast passes the active network, or null, to every registered listener.
 */
package com.melteno.googlead.common.fundation.json

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 监听网络连接变化，并通知已注册的 DGAdNetworkListener。
 */
@Suppress("DEPRECATION")
class DGAdNetwork private constructor(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<DGAdNetworkListener>()
    private var monitoring = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the service lookup fails, the cast gives null. Listeners then receive null, which
            // their contract reads as no network.
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkInfo = manager?.activeNetworkInfo
            listeners.forEach { it.onNetworkStatusDidChange(networkInfo) }
        }
    }

    fun registerListener(listener: DGAdNetworkListener) {
        listeners.addIfAbsent(listener)
    }

    fun startMonitoring() {
        if (monitoring) return
        monitoring = true
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        @Volatile
        private var instance: DGAdNetwork? = null

        @JvmStatic
        fun getInstance(context: Context): DGAdNetwork? = instance ?: synchronized(this) {
            // Built from the first caller's application context. If that context is null, the
            // method returns null and caches nothing, so a later call can try again.
            instance ?: DGAdNetwork(context.applicationContext ?: return null).also { instance = it }
        }
    }
}
