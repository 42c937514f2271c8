/*
 * Carries the properties to report and the fill counts they were taken from.
 */
package com.melteno.googlead.event.userproperty

import com.melteno.googlead.common.model.DGAdType

internal data class DGAdUserProfilePropertyBatch(
    val properties: MutableMap<String, Double>,
    val syncedFillCounts: MutableMap<DGAdType, Long>
)
