/*
 * Adds up banner ad revenue for each combination of mediation, platform, unit and unit id in a
 * singleton list. The list is restored from UserPrefs JSON when the singleton is built and
 * rewritten after every change. addAdData merges revenue into a matching entry or appends a new
 * one, getData returns the list as JSON, and reset empties it and deletes the stored key.
 */
package com.melteno.analytics.thinkingdata.banner;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BannerAdDataManager {
    private static class BannerAdDataManagerStatic {
        private static final BannerAdDataManager INSTANCE = new BannerAdDataManager();
    }

    private final String TAG = "AnalyticsThinkingData";
    private final String KEY = "melteno.analytics.thinkingdata.banner.BannerAdDataManager.banner_revenue";
    private final Gson gson;
    private List<BannerAdData> adList;

    private BannerAdDataManager() {
        gson = new Gson();
        String dataStr = UserPrefs.getStringForKey(KEY, "");
        if (!TextUtils.isEmpty(dataStr)) {
            Type type = new TypeToken<List<BannerAdData>>() {
            }.getType();
            try {
                adList = gson.fromJson(dataStr, type);
            } catch (JsonSyntaxException e) {
                // In debug builds a malformed stored value makes construction fail; otherwise it
                // is logged and the list starts empty.
                if (AppContext.getInstance().isDebug()) {
                    throw new RuntimeException(e);
                } else {
                    Log.e(TAG, "BannerAdDataManager: " + e);
                }
            }
        }
        // Covers no stored value, a failed parse, and JSON that parses to null.
        if (null == adList) {
            adList = new ArrayList<>();
        }
    }

    public static BannerAdDataManager shared() {
        return BannerAdDataManagerStatic.INSTANCE;
    }

    public void addAdData(double revenue, String ad_platform, String ad_source, String ad_format, String ad_unit_name) {
        if (null == ad_unit_name) {
            // Normalized so a null name matches entries stored with "".
            ad_unit_name = "";
        }
        boolean found = false;
        // Linear search in which all four fields must match; only the first match receives the
        // revenue.
        for (BannerAdData data : adList) {
            if (data.getMediation().equals(ad_platform)
                    && data.getPlatform().equals(ad_source)
                    && data.getUnit().equals(ad_format)
                    && data.getUnitId().equals(ad_unit_name)) {
                data.addRevenue(revenue);
                found = true;
                break;
            }
        }
        if (!found) {
            adList.add(new BannerAdData(revenue, ad_platform, ad_source, ad_format, ad_unit_name));
        }
        // Rewrites the whole list to prefs after every add.
        updateCacheData();
    }

    public int getTotalTimes() {
        int res = 0;
        for (BannerAdData d : adList) {
            res += d.getTimes();
        }
        return res;
    }

    public String getData() {
        // An empty list gives "" rather than "[]".
        if (null == adList || adList.isEmpty()) return "";
        return gson.toJson(adList);
    }

    public void reset() {
        adList.clear();
        updateCacheData();
    }

    private void updateCacheData() {
        // An empty list removes the key instead of storing "[]", so the next construction starts
        // fresh.
        if (null == adList || adList.isEmpty()) {
            SharedPreferences.Editor editor = UserPrefs.getSharedPreferences().edit();
            editor.remove(KEY);
            editor.apply();
        } else {
            UserPrefs.setStringForKey(KEY, gson.toJson(adList));
        }
    }
}
