/*
 * Returns the activity's current display width and height in pixels, read from its resources'
 * display metrics, as a Point.
 */
package com.melteno.strategy.max.obf

import android.app.Activity
import android.graphics.Point

/**
 * 屏幕尺寸（像素）。
 */
object DisplaySizeHelper {
    fun getScreenSize(activity: Activity): Point {
        val metrics = activity.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}
