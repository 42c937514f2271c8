/*
 * Wraps AdMob SDK initialization in one static call that logs the consent flag and passes the
 * activity and completion listener to MobileAds.initialize.
 */
package com.melteno.admobadapter;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.melteno.googlead.common.utils.DGAdLog;

/**
 * AdMob SDK 的封装：Admob 与 InHouse 两个聚合都经它初始化 AdMob。
 */
public final class AdmobHelper {
    private static final String TAG = "AdmobHelper";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private AdmobHelper() {}

    /**
     * 初始化 AdMob SDK；初始化完成后回调 listener（主线程）。每次调用都会回调。
     */
    public static void initAdmob(Activity activity, boolean isAgreeGDPR, OnInitializationCompleteListener listener) {
        DGAdLog.INSTANCE.d(TAG, "初始化 AdMob SDK, isAgreeGDPR=" + isAgreeGDPR);
        MobileAds.initialize(activity, listener);
    }
}
