/*
 * Routes a MAX interstitial or rewarded ad to one network-specific collector and returns its
 * filtered advertiser fields. read first pins the AppLovin SDK version and maps the ad format to a
 * string. selectCollector then picks exactly one of the lazily loaded collectors by calling
 * supports reflectively. findAdapter digs the mediation adapter instance out of the ad's internal
 * fields, and collectFrom calls the collector's collect with whichever signature it declares,
 * keeping only seven known string keys. Every reflective step is wrapped in attempt, which logs
 * the failing action and returns null.
 */
package com.melteno.applovinadapter

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import java.util.Collections

internal object MaxTargetReader {
    /**
     * The list is built on first use and then cached. Names that fail to load or instantiate are
     * left out, so absent adapter modules are tolerated.
     */
    private val collectors by lazy {
        loadCollectors(listOf(
            "com.melteno.serafinoadapter.SerafinoAdTargetCollector",
            "com.melteno.facebookadapter.FacebookAdTargetCollector",
            "com.melteno.verveadapter.VerveAdTargetCollector",
            "com.melteno.unityadsadapter.UnityadsAdTargetCollector",
            "com.melteno.lineadapter.LineAdTargetCollector",
            "com.melteno.molocoadapter.MolocoAdTargetCollector",
            "com.melteno.inmobiadapter.InmobiAdTargetCollector",
            "com.melteno.bidmachineadapter.BidmachineAdTargetCollector",
            "com.melteno.googleadmanageradapter.GoogleAdManagerAdTargetCollector",
            "com.melteno.amazonadapter.AmazonAdTargetCollector",
            "com.melteno.fyberadapter.FyberAdTargetCollector",
            "com.melteno.mintegraladapter.MintegralAdTargetCollector",
            "com.melteno.zmaticooadapter.ZMaticooAdTargetCollector",
            "com.melteno.bigoadapter.BigoAdTargetCollector",
            "com.melteno.admobadapter.AdmobAdTargetCollector",
            "com.melteno.bytedanceadapter.BytedanceAdTargetCollector",
            "com.melteno.vungleadapter.VungleAdTargetCollector",
            "com.melteno.taurusxadapter.TaurusxAdTargetCollector",
            "com.melteno.chartboostadapter.ChartboostAdTargetCollector",
            "com.melteno.columbusadapter.ColumbusAdTargetCollector",
            "com.melteno.yandexadapter.YandexAdTargetCollector",
            "com.melteno.applovinadapter.ApplovinAdTargetCollector"))
    }

    /**
     * Each name must resolve to a class with a no-argument constructor; failures are logged and
     * dropped from the list.
     */
    internal fun loadCollectors(names: List<String>): List<Any> = names.mapNotNull { name ->
        attempt("创建渠道采集器") { Class.forName(name).getDeclaredConstructor().newInstance() }
    }

    internal fun selectCollector(
        candidates: List<Any>,
        network: String,
        format: String,
        version: String
    ): Any? {
        // A candidate without a three-String supports method, or one that throws, counts as not
        // matching instead of aborting the scan.
        val matched = candidates.filter { candidate ->
            attempt("检查渠道") {
                candidate.javaClass
                    .getMethod("supports", String::class.java, String::class.java, String::class.java)
                    .invoke(candidate, network, format, version) == true
            } == true
        }
        if (matched.size > 1) Log.w("AdTarget", "$network 存在重复采集器，跳过本次采集")
        // Zero matches and several matches both give null, so two collectors claiming one network
        // disable collection for it.
        return matched.singleOrNull()
    }

    internal fun collectFrom(
        reader: Any,
        adapter: Any,
        format: String,
        creativeId: String?,
        networkPlacement: String? = null
    ): Map<String, String>? = attempt("采集渠道素材") {
        // Tries the four-argument collect, then the three-argument one, then the two-argument one,
        // so collectors may declare only the parameters they use. A NoSuchMethodException from the
        // last form reaches attempt and yields null, and a non-Map result also ends with null.
        val result = try {
            reader.javaClass
                .getMethod("collect", Any::class.java, String::class.java, String::class.java, String::class.java)
                .invoke(reader, adapter, format, creativeId, networkPlacement)
        } catch (e: NoSuchMethodException) {
            try {
                reader.javaClass
                    .getMethod("collect", Any::class.java, String::class.java, String::class.java)
                    .invoke(reader, adapter, format, creativeId)
            } catch (e: NoSuchMethodException) {
                reader.javaClass
                    .getMethod("collect", Any::class.java, String::class.java)
                    .invoke(reader, adapter, format)
            }
        } as? Map<*, *> ?: return@attempt null
        // Keeps only these keys with String values and drops anything else a collector returns; an
        // empty result becomes null.
        listOf(
            "targetAppName",
            "appStoreId",
            "targetBundleId",
            "advertiserName",
            "advertiserDomain",
            "destinationUrl",
            "videoUrl").mapNotNull { key -> (result[key] as? String)?.let { key to it } }.toMap()
            .takeIf { it.isNotEmpty() }?.let { Collections.unmodifiableMap(it) }
    }

    /**
     * No exception from reading escapes this entry point; a failure is logged and null is
     * returned.
     */
    fun collect(ad: MaxAd): Map<String, String>? = attempt("读取广告素材") { read(ad) }

    private fun read(ad: MaxAd): Map<String, String>? {
        val version = AppLovinSdk.VERSION
        // Reading depends on internal field and class names, so any other MAX version is refused
        // with a warning.
        if (version != "13.3.1") {
            Log.w("AdTarget", "MAX $version 尚未适配素材桥接")
            return null
        }
        val format = when (ad.format) {
            MaxAdFormat.INTERSTITIAL -> "INTERSTITIAL"
            MaxAdFormat.REWARDED -> "REWARDED"
            else -> return null
        }
        // The collector is chosen before the adapter is located, so unsupported networks skip the
        // reflective walk.
        val collector = selectCollector(collectors, ad.networkName, format, version) ?: return null
        val adapter = attempt("读取 MAX Adapter") { findAdapter(ad) } ?: return null
        return collectFrom(collector, adapter, format, ad.creativeId, ad.networkPlacement)
    }

    private fun findAdapter(ad: MaxAd): Any? {
        var adClass: Class<*>? = ad.javaClass
        // Climbs the hierarchy looking for com.applovin.impl.q2; if that class is absent, the ad
        // is not read.
        while (adClass != null && adClass.name != "com.applovin.impl.q2") adClass = adClass.superclass
        if (adClass == null) return null
        // Field m must hold an instance of com.applovin.impl.mediation.h, and that object's field
        // g is returned as the adapter.
        val holder = field(ad, "m") ?: return null
        if (holder.javaClass.name != "com.applovin.impl.mediation.h") return null
        return field(holder, "g")
    }

    /**
     * Uses the same superclass walk as the collector's helper, but exceptions other than a missing
     * field propagate to the caller's attempt.
     */
    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        return null
    }

    /**
     * LinkageError is caught alongside Exception, so classes missing from absent SDK modules are
     * reported and turned into null.
     */
    private fun <T> attempt(action: String, block: () -> T?): T? = try {
        block()
    } catch (e: LinkageError) {
        report(action, e)
        null
    } catch (e: Exception) {
        report(action, e)
        null
    }

    /**
     * Logs only the action and the exception's simple class name, without its message or stack
     * trace.
     */
    private fun report(action: String, error: Throwable) {
        Log.w("AdTarget", "$action 失败：${error.javaClass.simpleName}")
    }
}
