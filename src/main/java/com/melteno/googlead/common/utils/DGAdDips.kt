/*
 * Multiplies dp by the screen density: 50 dp at density 2.0 is 100 px.
 */
package com.melteno.googlead.common.utils

import android.content.Context

/**
 * dp 与像素的换算。
 */
object DGAdDips {
    fun asFloatPixels(dips: Int, context: Context): Float = dips * context.resources.displayMetrics.density
}
