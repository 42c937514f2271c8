/*
 * Configs for every supported ad type, plus all validation error messages collected while parsing.
 */
package com.melteno.googlead.common.userprofile

import com.melteno.googlead.common.model.DGAdType

internal data class UserProfileConfigParseResult(
    val configs: Map<DGAdType, UserProfileConfig>,
    val errors: List<String>,
)
