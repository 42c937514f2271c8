/*
 * A main-thread event bus in which listeners register under a string key and receive values
 * published under that key. setValue only notifies the listeners registered now. postValue also
 * appends the value to a per-key history. postLatestValue keeps one value per key and dataKey.
 * addObserver replays the history and then the latest values to each new listener, so late
 * listeners still catch up. The publish methods pass through canUse, which drops values off the
 * main thread or when the value is an Activity or Fragment. Because of that thread rule, the maps
 * have no locking.
 */
package com.melteno.googlead.common.model

import android.app.Activity
import android.os.Looper
import android.util.ArrayMap
import androidx.fragment.app.Fragment
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.utils.DGAdLog

object DGRouter {

    private const val TAG = "Router"

    /**
     * Listeners are called in the order they registered. The same listener can be added twice and
     * is then called twice.
     */
    private val listenerMap = ArrayMap<String, ArrayList<RouterListener>>()
    /**
     * No method here removes from this map, so each postValue grows the key's history for the life
     * of the process.
     */
    private val dataMap by lazy { ArrayMap<String, ArrayList<Any?>>() }
    /**
     * Maps each key to a map from dataKey to that dataKey's most recent value. Posting the same
     * dataKey again overwrites the old value.
     */
    private val latestDataMap by lazy { ArrayMap<String, ArrayMap<String, Any?>>() }

    /**
     * Nothing is stored, so a listener registered after this call never sees the value.
     */
    fun setValue(key: String, data: Any?) {
        if (!canUse(data)) {
            return
        }

        notifyObservers(key, data)

    }

    fun postValue(key: String, data: Any?) {
        if (!canUse(data)) {
            return
        }

        if (dataMap.containsKey(key)) {
            dataMap[key]?.add(data)
        } else {
            val dataList = ArrayList<Any?>()
            dataList.add(data)
            dataMap[key] = dataList
        }

        // Observers present now receive only the new value; the stored list is for later ones.
        notifyObservers(key, data)

    }

    /**
     * Example: posting ("k","a",1), then ("k","a",2), then ("k","b",3) leaves a later observer to
     * receive 2 and 3 only. The order follows ArrayMap iteration, not posting order.
     */
    fun postLatestValue(key: String, dataKey: String, data: Any?) {
        if (!canUse(data)) {
            return
        }

        latestDataMap[key] = (latestDataMap[key] ?: ArrayMap<String, Any?>().also {
            latestDataMap[key] = it
        }).apply {
            this[dataKey] = data
        }
        notifyObservers(key, data)
    }

    /**
     * Once the last dataKey is gone, the whole key is dropped, so later observers get no
     * latest-value replay for it.
     */
    fun clearLatestValue(key: String, dataKey: String) {
        val latestData = latestDataMap[key] ?: return
        latestData.remove(dataKey)
        if (latestData.isEmpty()) {
            latestDataMap.remove(key)
        }
    }

    /**
     * Replay runs synchronously and only to this listener: first the full history, then the latest
     * values. Unlike the publish methods, this call has no main-thread check.
     */
    fun addObserver(key: String, routerListener: RouterListener) {
        if (listenerMap.containsKey(key)) {
            listenerMap[key]?.add(routerListener)
        } else {
            listenerMap[key] = ArrayList<RouterListener>().also {
                it.add(routerListener)
            }
        }
        tryNotifyObservers(key, routerListener)
        tryNotifyLatestObserver(key, routerListener)
    }

    /**
     * Only the listeners go. Stored history and latest values stay and are replayed to the next
     * observer of this key.
     */
    fun removeObserver(key: String) {
        listenerMap.remove(key)
    }

    /**
     * Removes the listener from one key only, the last key in iteration order whose list contains
     * it, and only its first occurrence there. If no key matches, the lookup uses an empty key.
     */
    fun removeObserver(routerListener: RouterListener) {
        var key = ""
        for (entry in listenerMap.entries) {
            if (entry.value.contains(routerListener)) {
                key = entry.key
            }
        }
        listenerMap[key]?.remove(routerListener)
    }

    private fun tryNotifyObservers(
        key: String,
        routerListener: RouterListener,
    ) {
        dataMap[key]?.let {
            for (data in it) {
                routerListener.onResult(data)
            }
        }
    }

    /**
     * The values are copied into a list first, so a listener that posts a latest value during
     * replay does not change the collection being iterated.
     */
    private fun tryNotifyLatestObserver(
        key: String,
        routerListener: RouterListener,
    ) {
        latestDataMap[key]?.values?.toList()?.let {
            for (data in it) {
                routerListener.onResult(data)
            }
        }
    }

    private fun notifyObservers(key: String, dataList: List<Any?>) {
        if (!listenerMap.containsKey(key)) {
            DGAdLog.w(TAG, "当前不存在 $key, 请注册!!!")
            return
        }

        listenerMap[key]?.let {
            for (onChangeListener in it) {
                for (data in dataList) {
                    onChangeListener.onResult(data)
                }
            }
        }
    }

    /**
     * A key whose listener list exists but is empty does not log the warning. Only a key that was
     * never added, or was removed, does.
     */
    private fun notifyObservers(key: String, data: Any?) {
        if (!canUse(data)) {
            return
        }

        if (!listenerMap.containsKey(key)) {
            DGAdLog.w(TAG, "当前不存在 $key, 请注册!!!")
            return
        }

        listenerMap[key]?.let {
            for (onChangeListener in it) {
                onChangeListener.onResult(data)
            }
        }

    }

    /**
     * Null passes whenever the caller is on the main thread.
     */
    private fun canUse(data: Any?): Boolean {
        return isMainThread() && !isActivity(data)
    }

    private fun isMainThread(): Boolean {
        if (!Looper.getMainLooper().isCurrentThread) {
            DGAdLog.e(TAG, "当前不是主线程, 该功能只能在主线程使用!!!")
        }
        return Looper.getMainLooper().isCurrentThread
    }

    private fun isActivity(data: Any?): Boolean {
        if (data == null) {
            return false
        }

        // Subclasses count too, since this uses is-checks. Only the androidx Fragment is checked.
        val isLifecycleData = data is Activity || data is Fragment
        if (isLifecycleData) {
            DGAdLog.e(TAG, "数据不能传与生命周期相关的, Activity或Fragment等, 需使用常规数据!!!")
        }
        return isLifecycleData

    }

}
