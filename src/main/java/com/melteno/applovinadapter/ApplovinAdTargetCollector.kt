/*
 * Pulls advertiser identity out of a loaded AppLovin interstitial or rewarded ad by reflection,
 * for one exact SDK and adapter version. supports is the cheap gate on network name, format and
 * MAX version. collect then checks the adapter's own class and versions, reads the loaded ad from
 * a per-format field and hands it to readMaterial. readMaterial gathers getter results and JSON
 * keys into a map, then storeIdentity adds store ids parsed from the destination URL. Every
 * reflective step goes through safely, so a missing member or a thrown exception yields null
 * instead of propagating.
 */
package com.melteno.applovinadapter

import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.Collections

/** 采集 AppLovin SDK 13.3.1 / Adapter 13.3.1 的广告标识。 */
internal class ApplovinAdTargetCollector {
    /**
     * The network name is compared ignoring case, but the format is not; "applovin" with
     * "REWARDED" and "13.3.1" passes, while "rewarded" fails.
     */
    fun supports(networkName: String, format: String, maxSdkVersion: String): Boolean =
        networkName.equals("AppLovin", ignoreCase = true) &&
            maxSdkVersion == "13.3.1" && format in setOf("INTERSTITIAL", "REWARDED")

    fun collect(adapter: Any, format: String): Map<String, String>? = safely {
        // Each guard returns null rather than an empty map, so callers can tell an unsupported
        // adapter apart from an ad with no readable material.
        if (adapter.javaClass.name != "com.applovin.mediation.adapters.AppLovinMediationAdapter" ||
            call(adapter, "getSdkVersion") != "13.3.1" ||
            call(adapter, "getAdapterVersion") != "13.3.1") return@safely null
        val fieldName = when (format) {
            "INTERSTITIAL" -> "loadedInterstitialAd"
            "REWARDED" -> "loadedRewardedAd"
            else -> return@safely null
        }
        val ad = field(adapter, fieldName) ?: return@safely null
        // Only these two ad classes are read; any other loaded object stops collection with null.
        if (ad.javaClass.name !in setOf("com.applovin.impl.sdk.ad.a", "com.applovin.impl.b7")) return@safely null
        readMaterial(ad)
    }

    internal fun readMaterial(source: Any): Map<String, String> {
        val values = mutableMapOf<String, String>().apply {
            (call(source, "getAdDomain") as? String)?.let { put("advertiserDomain", it) }
            // Any non-null result is turned into text, so a non-String return still becomes
            // destinationUrl, which storeIdentity later parses.
            call(source, "m")?.let { put("destinationUrl", "$it") }
            (call(source, "S") as? String)?.let { put("videoUrl", it) }

            val adObject = json(source, "adObject", "synchronizedAdObject")
            val fullResponse = json(source, "fullResponse", "synchronizedFullResponse")
            // Each output key tries its aliases in order on adObject first. fullResponse is
            // consulted only when adObject yields nothing, and there the generic app_name and
            // bundle_id aliases are dropped.
            listOf(
                "targetAppName" to listOf("targetAppName", "target_app_name", "app_name"),
                "appStoreId" to listOf("appStoreId", "app_store_id"),
                "targetBundleId" to listOf("targetBundleId", "target_bundle_id", "bundle_id"),
                "advertiserName" to listOf("advertiserName", "advertiser_name")
            ).forEach { (key, names) ->
                (text(adObject, names)
                    ?: text(fullResponse, names.filter { it != "app_name" && it != "bundle_id" }))
                    ?.let { put(key, it) }
            }
        }
        // This runs after the JSON pass, so ids parsed from the URL never overwrite values taken
        // from the ad's JSON.
        storeIdentity(values["destinationUrl"], values)
        return Collections.unmodifiableMap(values)
    }

    /**
     * A JSONObject stored directly in the field wins. Otherwise a() is called on the fallback
     * field's value, and the result is kept only if it is a JSONObject.
     */
    private fun json(source: Any, directField: String, fallbackField: String): JSONObject? =
        field(source, directField) as? JSONObject
            ?: field(source, fallbackField)?.let { call(it, "a") as? JSONObject }

    /**
     * Returns the first alias whose value is a String that is non-blank after trimming and is not
     * the literal "null" in any case. Numbers and nested objects are skipped, and a null json
     * gives null.
     */
    private fun text(json: JSONObject?, names: List<String>): String? =
        names.firstNotNullOfOrNull { name ->
            (json?.opt(name) as? String)?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }
        }

    private fun storeIdentity(url: String?, values: MutableMap<String, String>) {
        safely<Unit> {
            url ?: return@safely
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            val android = scheme in setOf("https", "http") &&
                host == "play.google.com" && uri.path == "/store/apps/details" ||
                scheme == "market" && host == "details"
            val bundleId = if (android) {
                // Takes the first id= query parameter, so ?hl=en&id=com.foo.bar gives com.foo.bar.
                // A value without a dotted package shape ends the whole step with nothing stored.
                uri.rawQuery?.split('&')
                    ?.firstOrNull { it.substringBefore('=') == "id" }
                    ?.substringAfter('=', "")
                    ?.let { URLDecoder.decode(it, "UTF-8") }
                    ?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) }
                    ?: return@safely
            } else {
                if (scheme !in setOf("https", "http") || host !in setOf("apps.apple.com", "itunes.apple.com"))
                    return@safely
                // /us/app/foo/id123456789 gives 123456789; the digits must end the path or be
                // followed by a slash.
                val appStoreId = Regex("""/id([0-9]+)(?:/|$)""").find(uri.path ?: "")
                    ?.groupValues?.get(1) ?: return@safely
                if (!values.containsKey("appStoreId")) values["appStoreId"] = appStoreId
                return@safely
            }
            if (!values.containsKey("targetBundleId")) values["targetBundleId"] = bundleId
            // For Play links the package name also fills appStoreId when the JSON supplied none.
            if (!values.containsKey("appStoreId")) values["appStoreId"] = bundleId
        }
    }

    /**
     * Walks up the superclass chain so inherited private fields are found; it returns null when no
     * class declares the name.
     */
    private fun field(target: Any, name: String): Any? = safely {
        var owner: Class<*>? = target.javaClass
        while (owner != null) {
            try {
                return@safely owner.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                owner = owner.superclass
            }
        }
        null
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones; anything else
     * throws and becomes null.
     */
    private fun call(target: Any, name: String): Any? = safely { target.javaClass.getMethod(name).invoke(target) }

    /**
     * LinkageError is caught too, so a missing SDK class produces null instead of an error.
     */
    private fun <T> safely(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    } catch (e: LinkageError) {
        null
    }
}
