/*
 * Hides how one AdMob full-screen format loads and shows. Each Listener callback has an empty
 * default, so an implementation reports only the events its format has.
 */
package com.melteno.strategy.admob.obf

import com.google.android.gms.ads.FullScreenContentCallback

/**
 * 按广告位加载、展示一种 AdMob 全屏广告；回调都在主线程。
 */
interface AdProvider {
    fun load(unitId: String, listener: Listener)

    fun show(ad: Any, listener: Listener)

    interface Listener {
        fun onLoaded(ad: Any) {}
        fun onFailed(code: Int, message: String) {}
        fun onShown() {}
        fun onPaid(valueMicros: Long) {}
        fun onRewarded() {}
        fun onHidden() {}
    }
}

/** 把 AdMob 的展示阶段转给 Listener。 */
internal class FullScreenForwarder(private val listener: AdProvider.Listener) : FullScreenContentCallback() {
    /**
     * Only the shown and dismissed stages are forwarded; the other content callbacks keep the
     * superclass defaults.
     */
    override fun onAdShowedFullScreenContent() = listener.onShown()

    override fun onAdDismissedFullScreenContent() = listener.onHidden()
}
