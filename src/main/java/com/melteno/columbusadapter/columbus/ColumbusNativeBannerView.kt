/*
 * Shows a Columbus native ad as a banner view. Building an instance inflates the banner layout
 * into a ViewDelegate. The init block then creates the NativeAd and attaches a listener that sends
 * SDK events to private handlers. A caller gets an instance from create and calls loadAd. On
 * success, the load handler fills the layout and then reports onAdLoaded, and getBannerView
 * returns the filled view. Failures, from a blank unit id to an expired ad, are reported through
 * BannerListener.onAdError rather than thrown. destroy clears the NativeAd, so a later loadAd
 * reports an error.
 */
package com.melteno.columbusadapter.columbus

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.melteno.columbusadapter.R
import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.AdListener
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ

/**
 * The constructor is private, so instances come only from create.
 */
@Suppress("unused")
class ColumbusNativeBannerView private constructor(
    private val context: Context,
    private val unitId: String,
    private val bannerListener: BannerListener,
) {
    /**
     * Every callback passes this wrapper rather than the SDK's NativeAd.
     */
    interface BannerListener {
        fun onAdLoaded(ad: ColumbusNativeBannerView)

        fun onAdError(
            ad: ColumbusNativeBannerView,
            error: NativeAdError?,
        )

        fun onAdClicked(ad: ColumbusNativeBannerView)

        fun onLoggingImpression(ad: ColumbusNativeBannerView)
    }

    /**
     * Stays null if creation failed, and is set back to null by destroy.
     */
    private var nativeAd: NativeAd? = null
    /**
     * initBanner reads viewDelegate, so this declaration must stay above the init block, because
     * Kotlin runs initializers in source order.
     */
    private val viewDelegate = createBannerDelegate()

    private class ViewDelegate(
        val rootView: View,
        val unitId: String,
    ) {
        // An expired ad hides the root and skips all binding and the interaction registration.
        fun bind(ad: NativeAd) {
            if (ad.hasExpired()) {
                DGAdLog.e("ColumbusNativeBannerView", "bind: AD has expired ! ")
                rootView.visibility = View.GONE
                return
            } else {
                DGAdLog.e("ColumbusNativeBannerView", "bind: ad = $ad")
                rootView.visibility = View.VISIBLE
            }
            // A null or empty value hides its view. For example, an ad with a null adBrand hides
            // brandView while the other fields still show.
            bindTextOrGone(R.id.titleView, ad.adTitle)
            bindTextOrGone(R.id.bodyView, ad.adBody)
            bindTextOrGone(R.id.brandView, ad.adBrand)
            bindTextOrGone(R.id.sponsoredView, ad.sponsored)
            bindTextOrGone(R.id.actionButton, ad.adCallToAction)

            val iconView: ImageView? = optImageView(R.id.iconView)
            if (iconView != null) {
                ad.setIcon(iconView)
            }
            val mediaView: MediaView? = optMediaView(R.id.mediaView)
            if (mediaView != null) {
                mediaView.setNativeAd(ad as cioccoiococ)
            }
            // Registered last, after every child view has been filled.
            ad.registerViewForInteraction(rootView)
        }

        private fun bindTextOrGone(
            id: Int,
            text: String?,
        ) {
            // Returns silently if the layout has no view with this id or the view is not a
            // TextView.
            val view = optTextView(id) ?: return
            if (text.isNullOrEmpty()) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                view.text = text
            }
        }

        // The safe cast gives null for a view of the wrong type instead of throwing; reified makes
        // that check possible at runtime.
        private inline fun <reified T : View> optView(id: Int): T? = rootView.findViewById<View>(id) as? T

        private fun optTextView(id: Int): TextView? = optView(id)

        private fun optImageView(id: Int): ImageView? = optView(id)

        private fun optMediaView(id: Int): MediaView? = optView(id)
    }

    init {
        initBanner()
    }

    /**
     * Null if inflation failed. Before a load it returns the inflated layout, still unbound.
     */
    fun getBannerView(): View? = viewDelegate?.rootView

    /** 初始化Banner广告 */
    private fun initBanner() {
        // These checks run inside the constructor, so onAdError can fire before create returns. A
        // unit id made only of spaces also counts as blank.
        if (unitId.isBlank()) {
            DGAdLog.e("ColumbusNativeBannerView", "unitId is empty")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        if (viewDelegate == null) {
            DGAdLog.e("ColumbusNativeBannerView", "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        // A failure to create the ad becomes MEDIATION_ERROR and leaves nativeAd null, so a later
        // loadAd reports a second error.
        try {
            nativeAd = NativeAd(context, unitId)
        } catch (t: Throwable) {
            DGAdLog.e("ColumbusNativeBannerView", "Create native ad error $t")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }
        nativeAd?.setAdEventListener(
            object : AdListener {
                override fun onAdLoaded(ad: NativeAd?) {
                    onNativeAdLoaded(ad)
                }

                override fun onAdError(error: NativeAdError?) {
                    onNativeAdError(error)
                }

                override fun onAdClicked(ad: NativeAd?) {
                    onNativeAdClicked(ad)
                }

                override fun onLoggingImpression(ad: NativeAd?) {
                    onNativeLoggingImpression(ad)
                }
            },
        )
    }

    /**
     * 加载广告
     */
    fun loadAd(bid: String?) {
        DGAdLog.i("ColumbusNativeBannerView", "loadAd: bid = $bid")
        // The local copy lets the mutable property be smart-cast after the null check.
        val nativeAd = nativeAd
        if (nativeAd == null) {
            DGAdLog.e("ColumbusNativeBannerView", "loadAd: nativeAd is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        // isEmpty is true for both null and "", so setBid runs only for a non-empty bid.
        if (!TextUtils.isEmpty(bid)) {
            nativeAd.setBid(bid)
        }
        nativeAd.loadAd()
    }

    private fun onNativeAdLoaded(ad: NativeAd?) {
        // A null, expired or not-yet-loaded ad is reported as NO_FILL, while a missing view
        // delegate is reported as MEDIATION_ERROR.
        if (ad == null) {
            DGAdLog.e("ColumbusNativeBannerView", "onNativeAdLoaded: AD is Null! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (ad.hasExpired()) {
            DGAdLog.e("ColumbusNativeBannerView", "onNativeAdLoaded: AD has expired! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        if (!ad.isAdLoaded()) {
            DGAdLog.e("ColumbusNativeBannerView", "onNativeAdLoaded: AD is not loaded! ")
            bannerListener.onAdError(this, NativeAdError.NO_FILL)
            return
        }
        val viewDelegate = this.viewDelegate
        if (viewDelegate == null) {
            DGAdLog.e("ColumbusNativeBannerView", "Banner view delegate is null")
            bannerListener.onAdError(this, NativeAdError.MEDIATION_ERROR)
            return
        }

        DGAdLog.i("ColumbusNativeBannerView", "onNativeAdLoaded: ad = $ad")
        // Binding comes before onAdLoaded, so the listener already sees a filled getBannerView.
        viewDelegate.bind(ad)
        bannerListener.onAdLoaded(this)
    }

    private fun onNativeAdError(error: NativeAdError?) {
        // The defaults 0, "" and false are used only for this log line; the error, possibly null,
        // is passed on unchanged.
        DGAdLog.e(
            "ColumbusNativeBannerView",
            "onNativeAdError: code = ${error?.errorCode ?: 0}, " +
                "message = ${error?.errorMessage ?: ""}, " +
                "isFromServerError = ${error?.isFromServerError ?: false}",
        )
        bannerListener.onAdError(this, error)
    }

    private fun onNativeAdClicked(ad: NativeAd?) {
        DGAdLog.i("ColumbusNativeBannerView", "onNativeAdClicked: ad = $ad")
        bannerListener.onAdClicked(this)
    }

    private fun onNativeLoggingImpression(ad: NativeAd?) {
        DGAdLog.i("ColumbusNativeBannerView", "onNativeLoggingImpression: ad = $ad")
        bannerListener.onLoggingImpression(this)
    }

    /**
     * An exception from the SDK's destroy is logged and swallowed. The inflated view is kept, so
     * getBannerView still returns it, and a repeat call is harmless.
     */
    fun destroy() {
        DGAdLog.i("ColumbusNativeBannerView", "destroy")
        try {
            nativeAd?.destroy()
        } catch (t: Throwable) {
            DGAdLog.e("ColumbusNativeBannerView", "destroy error $t")
        }
        nativeAd = null
    }

    private fun createBannerDelegate(): ViewDelegate? {
        val view = createBannerView() ?: return null
        return ViewDelegate(view, unitId)
    }

    private fun createBannerView(): View? {
        // A LAYOUT_ID of 0 is treated as "no layout". Because the layout is inflated at
        // construction, a new value affects only instances created afterwards.
        if (LAYOUT_ID == 0) {
            DGAdLog.e("ColumbusNativeBannerView", "Banner view id is 0")
            return null
        }
        return try {
            // The view is inflated without a parent, so the inflater sets no layout params. The
            // next line sets full width (-1) and content height instead.
            val view = LayoutInflater.from(context).inflate(LAYOUT_ID, null)
            view.layoutParams = ViewGroup.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)
            view
        } catch (t: Throwable) {
            DGAdLog.e("ColumbusNativeBannerView", "Create banner view error $t")
            null
        }
    }

    companion object {
        /**
         * Mutable and shared by all instances, so callers can swap the layout before calling
         * create.
         */
        var LAYOUT_ID = R.layout.banner_columbus_native

        /**
         * JvmStatic lets Java callers call create directly on the class.
         */
        @JvmStatic
        fun create(
            context: Context,
            unitId: String,
            listener: BannerListener,
        ): ColumbusNativeBannerView = ColumbusNativeBannerView(context, unitId, listener)
    }
}
