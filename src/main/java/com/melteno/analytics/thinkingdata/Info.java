/*
 * Holds app-wide identity and context values for analytics in static fields. Account id, device id
 * and UUID are also saved in UserPrefs, and their getters reload them from there whenever the
 * in-memory copy is null or empty, so they work in a fresh process before any setter runs. Device
 * id and UUID are write-once, while the account id is overwritten on every set. User-tag calls are
 * passed on to the UserTagManager singleton.
 */
package com.melteno.analytics.thinkingdata;

import android.text.TextUtils;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.common.UserPrefs;

import java.util.List;

public class Info {
    /**
     * Changing these keys would hide ids already saved under the old names.
     */
    private static final String accountIdKey = "account_id_key";
    private static final String deviceIdKey = "device_id_key";
    private static final String uuIdKey = "ta_uuid_key";

    /**
     * appOpenTime, bundleId and countryCode are kept only in memory and are lost on restart.
     */
    private static long appOpenTime;
    private static String bundleId = "";
    private static String accountId = "";
    private static String deviceId = "";
    private static String uuId = "";
    private static String countryCode = "";

    private static BannerAdConfig bannerAdConfig;

    public static void setAppOpenTime(long time) {
        appOpenTime = time;
    }

    public static void setCountryCode(String code) {
        // Null becomes "", so getCountryCode never returns null.
        countryCode = code == null ? "" : code;
    }

    public static void setBundleId(String id) {
        // Unlike setCountryCode, this stores null as given.
        bundleId = id;
    }

    public static void setUserTag(String tag) {
        UserTagManager.getInstance().setUserTag(tag);
    }

    public static void setAccountId(String id) {
        accountId = id;
        // Always overwrites, so a later call replaces an id saved in an earlier run.
        UserPrefs.setStringForKey(accountIdKey, id);
    }

    public static void setDeviceId(String id) {
        // getDeviceId reloads from prefs first, so an id saved in an earlier run blocks a new one;
        // an empty id is ignored.
        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(getDeviceId())) {
            deviceId = id;
            UserPrefs.setStringForKey(deviceIdKey, id);
        }
    }

    public static void setBannerAdConfig(BannerAdConfig cfg) {
        bannerAdConfig = cfg;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static long getAppOpenTime() {
        return appOpenTime;
    }

    public static String getBundleId() {
        return bundleId;
    }

    public static String getUserTag() {
        // Returns the single stored legacy tag; getUserTags returns every active tag, timed ones
        // included.
        return UserTagManager.getInstance().getLegacyUserTag();
    }

    public static List<String> getUserTags() {
        return UserTagManager.getInstance().getActiveTags();
    }

    public static long getUserTagVersion() {
        return UserTagManager.getInstance().getVersion();
    }

    public static String getAccountId() {
        // An empty value also triggers a reload, so after setAccountId("") each call reads prefs
        // again.
        if (accountId == null || accountId.isEmpty()) {
            accountId = UserPrefs.getStringForKey(accountIdKey, "");
        }
        return accountId;
    }

    public static String getDeviceId() {
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UserPrefs.getStringForKey(deviceIdKey, "");
        }
        return deviceId;
    }

    public static String getUUId() {
        if (TextUtils.isEmpty(uuId)) {
            uuId = UserPrefs.getStringForKey(uuIdKey, "");
        }
        return uuId;
    }

    /**
     * 设置 UUId, 只设置一次
     *
     * @param id 唯一id
     */
    public static void setUUId(String id) {
        // Same once-only rule as setDeviceId, checked against prefs through getUUId.
        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(getUUId())) {
            uuId = id;
            UserPrefs.setStringForKey(uuIdKey, id);
        }
    }

    public static BannerAdConfig getBannerAdConfig() {
        return bannerAdConfig;
    }
}
