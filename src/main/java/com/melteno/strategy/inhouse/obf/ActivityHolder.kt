package com.melteno.strategy.inhouse.obf

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity the InHouse ads load and show with.
 */
object ActivityHolder {
    var activityRef: WeakReference<Activity>? = null
}
