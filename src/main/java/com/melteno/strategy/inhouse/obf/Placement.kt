package com.melteno.strategy.inhouse.obf

import android.app.Activity
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.strategy.inhouse.InHouseHelper
import org.json.JSONObject

/**
 * One InHouse ad type, configured by ConfigHolder.json[placementId]:
 * "options" (load pacing and timeouts, see RequestManager and ScheduleGroup), "units" (each with
 * "id", "class", "platform", "grade", "price", "extras", and "bid_class" for a bidding unit),
 * "slots" (grade -> {"delay", "start"}), "bid_group" and "count_group". Without a config the
 * placement loads nothing.
 */
abstract class Placement(
    placementId: String?,
    val helper: InHouseHelper,
    val adType: DGAdType,
    private val startRouterKey: String
) {
    var token: String? = null
    /** The ad on screen. */
    private var adapter: AdAdapter? = null
    val options: JSONObject
    val unitIds = LinkedHashMap<String, JSONObject>()
    val requestManager: RequestManager?
    val scheduleGroup: ScheduleGroup?
    val cacheGroup: CacheGroup?

    init {
        val config = placementId?.let { ConfigHolder.instance?.json?.optJSONObject(it) }
        options = config?.optJSONObject("options") ?: JSONObject()
        val units = config?.optJSONArray("units")
        for (i in 0 until (units?.length() ?: 0)) {
            val unit = units!!.getJSONObject(i)
            unitIds[unit.getString("id")] = unit
        }
        requestManager = config?.let { RequestManager(this) }
        scheduleGroup = config?.let { ScheduleGroup(this) }
        cacheGroup = config?.let { CacheGroup(this, it) }
    }

    val activity: Activity?
        get() = ActivityHolder.activityRef?.get()

    fun start(start: Boolean) {
        if (start) {
            // MAX waits for this signal before it loads the same type.
            DGRouter.postValue(startRouterKey, null)
            requestManager?.running = true
            scheduleGroup?.start()
            cacheGroup?.start()
        } else {
            requestManager?.stop()
            scheduleGroup?.stop()
            cacheGroup?.stop()
        }
    }

    fun show(adapter: AdAdapter) {
        setAdapter(adapter)
        adapter.show()
    }

    fun setAdapter(adapter: AdAdapter?) {
        this.adapter = adapter
    }

    /** The unit is cached, or queued, loading, bidding or waiting to be asked again. */
    fun isBusy(unit: JSONObject): Boolean {
        val id = unit.optString("id")
        return AdCache.getInstance().hasCache(adType, unit) || requestManager?.has(id) == true ||
            scheduleGroup?.has(id) == true
    }

    /** A new ad of a waterfall unit, at its configured price. */
    fun newAdapter(unit: JSONObject) = AdAdapter(this, unit, unit.optDouble("price", 0.0), extrasOf(unit))

    fun extrasOf(unit: JSONObject): HashMap<String, String> {
        val extras = unit.optJSONObject("extras") ?: JSONObject()
        return extras.keys().asSequence().associateWithTo(HashMap()) { extras.getString(it) }
    }
}
