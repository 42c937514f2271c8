/*
 * Constants for the ad config request: the version sent as verid, the request URLs and the local
 * file pattern.
 */
package com.melteno.griffin

object GriffinConfig {
    const val CONFIG_VERSION: Int = 4
    const val AD_CONFIG_URL = "https://ads-api.example/config/bid?"
    const val AD_CONFIG_TEST_URL = "http://192.168.100.61:3560/config/bid?"
    const val DEFAULT_LOCAL_AD_CONFIG = "ad_config/ad_config_%s.txt"
}
