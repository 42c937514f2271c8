/*
 * Implements MediationListener only to record calls: init, pause, resume and show each append a
 * string to one shared list, so a test can check which calls arrived and in what order. The banner
 * and disableAd calls do nothing.
 */
package com.melteno.strategy.fake

import android.app.Activity
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/** A mediation helper that MediationManager loads for "mediation_Fake"; it records what it is asked. */
class FakeHelper : MediationListener {
    override fun getMediation() = DGAdMedian.Unknown

    override fun init(activity: Activity, jsonObject: JSONObject, globalConfig: JSONObject, allMediation: ArrayList<String>) {
        calls.add("init:${jsonObject.optString("source")}:$allMediation")
    }

    override fun pause() { calls.add("pause") }
    override fun resume() { calls.add("resume") }
    override fun disableAd(adType: DGAdType) {}
    override fun hideBanner() {}
    override fun setBannerPosition(isTop: Boolean) {}
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        calls.add("show:$token:$transactionId")
    }

    companion object {
        /**
         * Held in the companion, so every instance writes to the same list and nothing here clears
         * it; a test must clear it itself.
         */
        val calls = mutableListOf<String>()
    }
}
