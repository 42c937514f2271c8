/*
 * Holds optional details about an ad's target app, advertiser and URLs, and normalized returns a
 * copy with each field cleaned by its own rule. Every value first goes through text, which trims
 * it and drops empty, overlong or literal "null" strings. Domains, click URLs and video URLs then
 * get stricter URI checks. Any exception thrown while parsing is caught by safely and counts as a
 * rejection, so that field becomes null.
 */
package com.melteno.googlead.common.model

import java.net.URI
import java.util.Locale

data class AdTargetInfo(
    val targetAppName: String? = null,
    val appStoreId: String? = null,
    val targetBundleId: String? = null,
    val advertiserName: String? = null,
    val advertiserDomain: String? = null,
    val destinationUrl: String? = null,
    val videoUrl: String? = null,
) {
    fun normalized(): AdTargetInfo {
        return copy(
            targetAppName = text(targetAppName),
            appStoreId = text(appStoreId),
            targetBundleId = text(targetBundleId),
            advertiserName = text(advertiserName),
            advertiserDomain = advertiserDomain(advertiserDomain),
            destinationUrl = clickUrl(destinationUrl),
            videoUrl = videoUrl(videoUrl),
        )
    }

    /**
     * The checks run after trimming, so "  NULL " becomes null, and so does any string longer than
     * 4096 characters.
     */
    private fun text(value: Any?): String? =
        value?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 4096 && !it.equals("null", true) }

    private fun advertiserDomain(value: Any?): String? =
        text(value)?.lowercase(Locale.ROOT)?.takeIf { normalized ->
            return@takeIf safely {
                val uri = URI("https://$normalized")
                uri.host?.equals(normalized, ignoreCase = true) == true &&
                    uri.rawUserInfo == null &&
                    uri.port == -1 &&
                    uri.rawPath.isNullOrEmpty() &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null
            } == true
        }

    private fun clickUrl(value: Any?): String? =
        text(value)?.let { url ->
            safely {
                val uri = URI(url)
                // A URL with no scheme, such as a relative path, is rejected.
                val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return@safely null
                // Any scheme not listed, such as a custom app link, is returned unchanged.
                when (scheme) {
                    "http", "https" -> {
                        val authority = uri.host
                            ?.takeIf { it.isNotBlank() }
                            ?.let { uri.rawAuthority.substringAfterLast('@') }
                            ?: return@safely null
                        "$scheme://$authority${uri.rawPath.orEmpty()}"
                    }
                    "javascript", "data", "file", "content" -> null
                    else -> url
                }
            }
        }

    /**
     * A video URL is kept exactly as written, but only when it is absolute http or https with a
     * non-blank host.
     */
    private fun videoUrl(value: Any?): String? =
        text(value)?.takeIf { url ->
            safely {
                val uri = URI(url)
                uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                    !uri.host.isNullOrBlank()
            } == true
        }

    private fun <T> safely(block: () -> T): T? =
        try {
            block()
        } catch (e: Exception) {
            null
        }
}
