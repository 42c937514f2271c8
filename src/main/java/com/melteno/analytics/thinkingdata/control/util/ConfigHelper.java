/*
 * Loads the analytics server configuration and refreshes it from the network. requestServerConfig
 * first hands the listener a configuration through onResult, taken from the cached JSON in
 * UserPrefs or, if that is missing or unparsable, from the bundled asset file. It then fetches the
 * remote JSON with Retrofit. On success it stores that JSON under the same cache key and calls
 * onRefreshSuccess without passing the new configuration on, so the refreshed data is only picked
 * up by a later loadCacheConfig. Parse problems go through debugCrash, which throws in debug
 * builds and only logs otherwise.
 */
package com.melteno.analytics.thinkingdata.control.util;

import android.util.Log;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ConfigHelper {
    private static final String configCacheKey = "ta_server_config_key";
    private static final Gson gson = new Gson();

    /**
     * Read when each request builds its Retrofit instance, so setHost only affects requests made
     * after it is called.
     */
    private static String host = "https://res.config-host.example";

    public static void setHost(String configHost) {
        host = configHost;
    }

    public static void requestServerConfig(final Listener listener, TALabel taLabel, boolean isTest) {
        loadCacheConfig(listener, taLabel);

        // Builds the remote file name from the package name and build flavour, for example package
        // "a.b" with isTest false gives "a.b.prod.json".
        String preFileName = AppContext.getContext().getPackageName();
        if(isTest) {
            preFileName += ".test";
        } else {
            preFileName += ".prod";
        }
        preFileName += ".json";
        request(preFileName, listener, taLabel);
    }

    private static void loadCacheConfig(Listener listener, TALabel taLabel) {
        // A cached entry that fails to parse counts as no cache and falls through to the bundled
        // asset.
        if(UserPrefs.contains(configCacheKey)) {
            String str = UserPrefs.getStringForKey(configCacheKey, "");
            final ServerConfiguration configuration = deserialize(str, ServerConfiguration.class);
            if(configuration != null) {
                listener.onResult(configuration);
                return;
            }
        }
        loadAssetConfig(listener, taLabel);
    }

    private static void loadAssetConfig(final Listener listener, TALabel taLabel) {
        FileUtil.readAssetFileDataAsync(AppContext.getContext(), "ta_server_config.json", jsonStr -> {
            // Outside debug builds debugCrash only logs, so execution continues and deserialize
            // returns null for the empty string.
            if(jsonStr == null || jsonStr.isEmpty()) {
                debugCrash("本地资源未配置", taLabel);
            }

            final ServerConfiguration configuration = deserialize(jsonStr, ServerConfiguration.class);
            if(configuration == null) {
                debugCrash("ta_server_config.json 解析失败", taLabel);
            } else {
                // Appends "local" to each asset rule id so rules from the bundled file can be told
                // apart from server rules; the endsWith check keeps an id that already ends in
                // "local" from being suffixed again.
                for(Rule rule: configuration.getRules()) {
                    if(rule == null) {
                        continue;
                    }
                    String ruleId = rule.getRuleId();
                    if(!ruleId.endsWith("local")) {
                        rule.setRuleId(ruleId + "local");
                    }
                }
            }
            // Outside debug builds this can deliver null when the asset is missing or unparsable,
            // so onResult implementations must handle a null configuration.
            listener.onResult(configuration);
        });
    }

    private static void debugCrash(String reason, TALabel taLabel) {
        ThinkingData thinkingData = ThinkingData.sharedInstance(taLabel);
        Log.e(thinkingData.TAG, reason);
        if(AppContext.getInstance().isDebug()) {
            throw new IllegalStateException(reason);
        }
    }

    private static void request(String fileName, Listener listener, TALabel taLabel) {
        // A new Retrofit instance is built on every call; the path appended to host ends with "/"
        // so relative endpoint paths resolve beneath it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host + "/platform/ta/") // 基础URL
                .addConverterFactory(GsonConverterFactory.create()) // 添加Gson转换器
                .build();

        ApiService apiService = retrofit.create(ApiService.class);
        Call<JsonObject> getDataTask = apiService.getData(fileName);

        getDataTask.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                ThinkingData thinkingData = ThinkingData.sharedInstance(taLabel);
                if (response.isSuccessful() && response.body() != null) {
                    // The body is parsed here only to check that it fits ServerConfiguration;
                    // unparsable JSON is reported as a failure and is never written to the cache.
                    ServerConfiguration serverConfiguration = deserialize(response.body().toString(), ServerConfiguration.class);
                    if(serverConfiguration == null) {
                        debugCrash("线上配置解析失败", taLabel);
                        listener.onRefreshFailure(response.message());
                        return;
                    }

                    Log.i(thinkingData.TAG, "onResponse success");
                    // The raw JSON text is cached rather than the parsed object, and
                    // loadCacheConfig parses it again later.
                    UserPrefs.setStringForKey(configCacheKey, response.body().toString());

                    {
                        thinkingData.trackGlobalEvent("event_meta_cdn_fetch", null);
                    }

                    listener.onRefreshSuccess();
                } else {
                    Log.e(thinkingData.TAG, "onResponse failure: " + response.message());
                    listener.onRefreshFailure(response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ThinkingData taInstance = ThinkingData.sharedInstance(taLabel);
                Log.e(taInstance.TAG, "onFailure: " + t.getMessage());
                listener.onRefreshFailure(t.getMessage());
            }
        });
    }

    /**
     * Returns null for null or empty input and for any exception thrown by Gson, so callers only
     * ever need a null check.
     */
    public static <T> T deserialize(String json, Class<T> cls) {
        if(json == null || json.isEmpty()) { return null; }

        T result;
        try {
            result = gson.fromJson(json, cls);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * onResult carries the configuration that was loaded locally; onRefreshSuccess and
     * onRefreshFailure only report the outcome of the network refresh.
     */
    public interface Listener {
        void onResult(ServerConfiguration configuration);
        void onRefreshSuccess();
        void onRefreshFailure(String msg);
    }

    private interface ApiService {
        @GET("{fileName}")
        Call<JsonObject> getData(@Path("fileName") String fileName);
    }
}
