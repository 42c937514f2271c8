/*
 * Decides whether analytics collection is on for one SDK instance. It picks one rule from the
 * server configuration and samples this device against that rule's per-type rates. isOn runs the
 * rule selection lazily (cohort window, user-tag, country and version filters, then priority),
 * caches the outcome in rule and isTAOn, and reports a fresh match through a tracked event and the
 * listener. isEventOnWithType and both getEventType methods read the cached rule, so they see a
 * rule only after isOn has run. A stored user switch overrides everything, whitelisted account or
 * device IDs are on when that switch is unset, and a change in the user-tag version clears the
 * cache so the next isOn selects again.
 */
package com.melteno.analytics.thinkingdata.control;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.config.rule.AppVersion;
import com.melteno.analytics.thinkingdata.control.config.rule.EventTypeConfig;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.DeviceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK服务端控制
 */
public class ServerControl implements IRateControl {

    /**
     * Base preference key; initKey prefixes it with the label for non-default instances so each
     * instance keeps its own switch.
     */
    private static final String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";

    /**
     * Sampling decision per event type. It is filled once from the chosen rule on the first query
     * and emptied by invalidateRuleCache.
     */
    private final Map<String, Boolean> eventOnMap = new HashMap<>();

    private TALabel label;

    // 接口下发的配置文件
    private ServerConfiguration config = null;
    private ServerControlExtension extension = null;
    // 命中的规则
    private Rule rule = null;
    // 匹配成功时的监听
    private RateControlListener listener = null;
    // 本地用户上下线状态
    private Boolean userEnabled = null;
    // ta开关状态
    private Boolean isTAOn = null;
    // 命中的 hash 值
    private Integer hashModNumber = null;
    /**
     * User-tag version seen at the last check; -1 means none is recorded yet, so the first refresh
     * only stores the version and does not clear the cache.
     */
    private long userTagVersion = -1L;
    // 当前实例用户上下线开关key
    private String ta_user_enabled_key = "";

    /**
     * 构造函数
     *
     * @param label    实例标签
     * @param config   接口下发的配置文件
     * @param listener 匹配成功时的监听
     */
    public ServerControl(TALabel label, ServerConfiguration config, RateControlListener listener) {
        super();
        this.label = label;
        this.config = config;
        this.extension = new ServerControlExtension(config);
        this.listener = listener;
        this.initKey(this.label);
        // The stored switch is loaded only if it was ever written; otherwise userEnabled stays
        // null and the server rules decide.
        if (UserPrefs.contains(ta_user_enabled_key)) {
            userEnabled = UserPrefs.getBoolForKey(ta_user_enabled_key, true);
        }
    }

    /**
     * SDK是否开启
     *
     * @return 是否开启
     */
    @Override
    public boolean isOn() {
        // An explicit user switch, stored or set through userEnable, short-circuits the rules and
        // the whitelist.
        if (userEnabled != null) {
            return userEnabled;
        }
        // This runs before the isTAOn check, so a tag change clears isTAOn and forces a new
        // selection in this same call.
        refreshExpiredUserTagsIfNeeded();
        // 支持无规则时判断白名单开关
        if (isTAOn == null) {
            // 全局采样
            globalSampling();
            // Collection is on only when some rule matched; the value stays cached until
            // invalidateRuleCache resets it.
            isTAOn = rule != null;
            if (rule != null) {
                // Reached only on a fresh selection, so the meta event is tracked once per
                // selection and not on every isOn call.
                createMatchParams();
            }
        }
        // The whitelist is checked on each call and is not cached, so it turns collection on even
        // when no rule matched.
        return isTAOn || isWhitelistUser();
    }

    /**
     * 根据上报类型判断是否开启
     *
     * @param eventType 事件类型
     * @return 是否开启
     */
    @Override
    public boolean isEventOnWithType(String eventType) {
        // Same precedence as isOn: the user switch first, then the whitelist, then the rule's
        // sampled rates.
        if (userEnabled != null) {
            return userEnabled;
        }
        if (isWhitelistUser()) {
            return true;
        }
        // Filled lazily; while rule is null the map stays empty and every type reports off, so
        // isOn must have selected a rule first.
        if (eventOnMap.isEmpty() && rule != null) {
            for (EventTypeConfig etc : rule.getEventType()) {
                eventOnMap.put(etc.getType(), isTrackingWithLc(etc.getRate()));
            }
        }
        // Types that the chosen rule does not list are always reported off.
        return eventOnMap.containsKey(eventType) && Boolean.TRUE.equals(eventOnMap.get(eventType));
    }

    @Override
    public boolean isUserEnabled() {
        // Reads the persisted value with a default of true, so it reports enabled when userEnable
        // was never called, even though isOn then follows the server rules.
        return UserPrefs.getBoolForKey(ta_user_enabled_key, true);
    }

    @Override
    public void userEnable(boolean state) {
        // From now on userEnabled alone decides isOn and isEventOnWithType; the stored key also
        // carries the choice to later instances with the same label.
        userEnabled = state;
        isTAOn = state;
        UserPrefs.setBoolForKey(ta_user_enabled_key, state);
    }

    /**
     * 事件是否开启（暂不支持）
     *
     * @param eventName 事件名称
     * @return 是否开启
     */
    @Override
    public boolean isEventOnWithName(String eventName) {
        return true;
    }

    /**
     * 获取有过滤条件的事件的类型
     *
     * @param eventName 事件名称
     * @return 事件类型，如无配置，默认：biz
     */
    @Override
    public String getEventType(String eventName) {
        if (rule == null) {
            return "biz";
        }
        // The first EventTypeConfig whose event list contains the name wins, so the rule's list
        // order settles names that are listed under two types.
        for (EventTypeConfig etc : rule.getEventType()) {
            if (etc.getEvents().contains(eventName)) {
                return etc.getType();
            }
        }
        return "biz";
    }

    @Override
    public String getEventType(String eventName, JSONObject properties) {
        if (rule == null) {
            return "biz";
        }
        // A type given in the event's own properties takes precedence, but only when the chosen
        // rule defines that type; an empty or unknown value falls through.
        String declaredType = properties == null ? "" : properties.optString("type", "");
        if (hasEventType(declaredType)) {
            return declaredType;
        }
        // Without an event map the result is the same as the one-argument overload.
        if (!extension.hasEventMap()) {
            return getEventType(eventName);
        }
        // Explicit event lists in the rule are checked before the configuration's name and pattern
        // map.
        String ruleEventType = findRuleEventType(eventName);
        if (ruleEventType != null) {
            return ruleEventType;
        }
        String configuredType = extension.resolveEventMapType(eventName);
        // A mapped type that the rule does not define becomes biz, so every branch returns either
        // a type the rule lists or biz.
        return hasEventType(configuredType) ? configuredType : "biz";
    }

    @Override
    public void onUserTagsChanged() {
        // Clears the rule and the sampling cache and records the current tag version, so the next
        // isOn does not invalidate a second time.
        invalidateRuleCache();
        userTagVersion = Info.getUserTagVersion();
    }

    /**
     * Outcome of filtering one rule: maxPriority is the highest MatchPriority reached, or -1 on
     * any failure; matchSuccessTimes counts filters that matched real configuration.
     */
    static class MatchResult {
        // 最大优先级
        int maxPriority;

        // 匹配规则次数
        int matchSuccessTimes;

        MatchResult(int matchTimes, int priority) {
            matchSuccessTimes = matchTimes;
            maxPriority = priority;
        }
    }

    // 规则命中优先级
    enum MatchPriority {
        /**
         * Ranks how specific a match is: a user-tag match outranks a version match, which outranks
         * a country match, and an empty filter scores 0.
         */
        MATCH_FAIL(-1),

        NULL_CONFIG_SUCCESS(0),
        COUNTRY_SUCCESS(1),
        VERSION_SUCCESS(2),
        USER_TAG_SUCCESS(3);

        private final int priority;

        MatchPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }


    /***************************** 白名单判断 ******************************/

    private boolean isWhitelistUser() {
        if (config == null) {
            return false;
        }
        return config.getWhitelist().contains(Info.getAccountId()) || config.getWhitelist().contains(Info.getDeviceId());
    }


    /***************************** 全局配置判断 ******************************/

    private void globalSampling() {
        // maxMatch holds the creation time of the current pick and breaks ties between rules of
        // equal match rank.
        long maxMatch = 0L;
        // Starting at rank 0 lets the first passing rule be chosen even when all its filters are
        // empty, provided its creation time is zero or later.
        MatchResult maxMatchResult = new MatchResult(0, 0);

        int installDay = getInstallDay();
        // this.rule is not reset here; it is already null on entry, because isOn calls this only
        // while isTAOn is null, which holds only after construction or invalidateRuleCache.
        for (Rule rule : this.config.getRules()) {
            if (!isRuleValid(rule.getValidFrom())) {
                continue;
            }
            // Rules whose cohort window excludes the user's install day are skipped before any
            // filter runs.
            if (!extension.isCohortMatched(rule.getCohortDay(), installDay)) {
                continue;
            }
            List<MatchPriority> filterResults = getFilterResults(rule);
            MatchResult curMatchResult = matchCalculate(filterResults);
            if (curMatchResult.maxPriority < 0) {
                continue;
            }
            if (this.rule != null) {
                // Explicit p0 to p9 priorities outrank match rank, and the lower digit wins.
                // Example: with p2 as the current pick, a candidate p1 gives 1 and replaces it
                // even if it matched fewer filters; a candidate p3 gives -1 and is skipped.
                Integer ruleComparison = extension.comparePriority(rule.getPriority(), this.rule.getPriority());
                if (ruleComparison != null) {
                    if (ruleComparison < 0) {
                        continue;
                    }
                    maxMatch = rule.getCreatedTime();
                    this.rule = rule;
                    maxMatchResult = curMatchResult;
                    continue;
                }
            }
            // Reached when there is no current pick or the priorities are missing, malformed or
            // equal; the higher match rank then decides.
            if (curMatchResult.maxPriority < maxMatchResult.maxPriority) {
                continue;
            }
            if (curMatchResult.maxPriority > maxMatchResult.maxPriority) {
                // 优先级大的赋值
                maxMatch = rule.getCreatedTime();
                this.rule = rule;
                maxMatchResult = curMatchResult;
                continue;
            } else if (rule.getCreatedTime() < maxMatch) {
                continue;
            }

            // Equal rank: a rule with the same or a later creation time replaces the pick, so
            // among ties the newest rule wins, and at equal times the later one in the list wins.
            maxMatch = rule.getCreatedTime();
            this.rule = rule;
            maxMatchResult = curMatchResult;
        }
    }

    private boolean isRuleValid(long validFrom) {
        // validFrom is compared with the wall clock in milliseconds; a rule that starts in the
        // future is logged and ignored.
        if (System.currentTimeMillis() < validFrom) {
            Log.e(ThinkingData.sharedInstance(this.label).TAG, "ValidFrom: " + validFrom);
            return false;
        }
        return true;
    }

    /* 判断规则是否匹配 */
    private List<MatchPriority> getFilterResults(Rule rule) {
        // All three filters run for every rule, since the list is built before matchCalculate
        // inspects it.
        return Arrays.asList(userTagFiltering(rule.getUserTag()), countryFiltering(rule.getCountries()), versionFiltering(rule.getAppVersion()));
    }

    // 计算匹配结果：任一过滤失败即失败，否则统计命中次数与最大优先级
    private MatchResult matchCalculate(List<MatchPriority> filterResults) {
        MatchResult result = new MatchResult(0, 0);
        for (MatchPriority mr : filterResults) {
            if (mr == MatchPriority.MATCH_FAIL) {
                // Any failure fails the whole rule. Example: USER_TAG_SUCCESS, NULL_CONFIG_SUCCESS
                // and VERSION_SUCCESS give maxPriority 3 and matchSuccessTimes 2.
                return new MatchResult(mr.getPriority(), mr.getPriority());
            }

            if (mr != MatchPriority.NULL_CONFIG_SUCCESS) {
                result.matchSuccessTimes++;
            }
            result.maxPriority = Math.max(result.maxPriority, mr.getPriority());
        }
        return result;
    }

    /**
     * 判断当前用户的标签与规则配置中的标签是否有交集
     *
     * @param userTags 规则中配置的标签
     * @return 匹配结果
     */
    private MatchPriority userTagFiltering(List<String> userTags) {
        if (userTags == null || userTags.isEmpty()) {
            // 配置为空
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        List<String> activeUserTags = Info.getUserTags();
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(ThinkingData.sharedInstance(this.label).TAG, "activeUserTags: " + activeUserTags + " userTags: " + userTags);
        }
        // One shared tag is enough; the user's tags are read from Info on each call.
        if (extension.hasAnyUserTag(userTags, activeUserTags)) {
            return MatchPriority.USER_TAG_SUCCESS;
        } else {
            return MatchPriority.MATCH_FAIL;
        }
    }

    /* 国家过滤 */
    private MatchPriority countryFiltering(List<String> countries) {
        if (countries == null || countries.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        // Falls back to the device's country code when Info has none; the comparison ignores case,
        // and a null code matches no country, so the rule fails.
        String countryCode = Info.getCountryCode();
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = DeviceUtil.getCountryCode(AppContext.getContext());
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(ThinkingData.sharedInstance(this.label).TAG, "countryCode: " + countryCode + " countries: " + countries);
        }
        for (String country : countries) {
            if (country.equalsIgnoreCase(countryCode)) {
                return MatchPriority.COUNTRY_SUCCESS;
            }
        }
        return MatchPriority.MATCH_FAIL;
    }

    /* 版本过滤 */
    private MatchPriority versionFiltering(AppVersion appVersion) {
        if (appVersion == null) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        String maxVersion = appVersion.getMaxVersion();
        String minVersion = appVersion.getMinVersion();
        List<String> versionList = appVersion.getVersionList();
        // A version block with no bounds and no list counts as unconfigured, not as a version
        // match.
        if ((maxVersion == null || maxVersion.isEmpty()) &&
                (minVersion == null || minVersion.isEmpty()) &&
                (versionList == null || versionList.isEmpty())) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        try {
            PackageInfo packageInfo = AppContext.getContext().getPackageManager()
                    .getPackageInfo(AppContext.getContext().getPackageName(), 0);
            // Checked against the app's versionName. Both bounds are inclusive, and the list needs
            // an exact string match. Example: 1.2 against a max of 1.10 is below it, because
            // segments compare as numbers (2 < 10).
            String version = packageInfo.versionName;
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(this.label).TAG, "version: " + version
                        + " max: " + maxVersion
                        + " min: " + minVersion
                        + " list: " + versionList);
            }

            if (maxVersion != null && !maxVersion.isEmpty() && compareVersions(version, maxVersion) > 0) {
                return MatchPriority.MATCH_FAIL;
            } else if (minVersion != null && !minVersion.isEmpty() && compareVersions(version, minVersion) < 0) {
                return MatchPriority.MATCH_FAIL;
            } else if (versionList != null && !versionList.isEmpty() && !versionList.contains(version)) {
                return MatchPriority.MATCH_FAIL;
            }
        } catch (Exception e) {
            // Any error, including a versionName or bound that is not dot-separated digits, fails
            // the rule instead of propagating.
            Log.e(ThinkingData.sharedInstance(this.label).TAG, "versionFiltering error: " + e);
            return MatchPriority.MATCH_FAIL;
        }

        return MatchPriority.VERSION_SUCCESS;
    }

    private static int compareVersions(String v1, String v2) {
        String[] parts1 = validateAndSplit(v1);
        String[] parts2 = validateAndSplit(v2);

        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            // Missing segments count as 0, so 1.2 and 1.2.0 compare equal.
            int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
            int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }
        return 0;
    }

    private static String[] validateAndSplit(String version) {
        // 空值检查
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("版本号不能为空");
        }

        // 分割并验证各部分
        String[] parts = version.split("\\.");
        // split drops trailing empty strings, so "." yields no parts and is rejected here, while
        // "1.2." passes as 1.2; an inner empty part, as in "1..2", fails the digit check below.
        if (parts.length == 0) {
            throw new IllegalArgumentException("无效版本格式: ");
        }

        for (String part : parts) {
            // 检查是否为纯数字
            if (!part.matches("\\d+")) {
                throw new IllegalArgumentException(
                        "非数字版本部分: " + part + " 在版本号中: " + version
                );
            }
        }
        return parts;
    }

    /* 初始化key */
    private void initKey(TALabel label) {
        // The default instance uses TA_USER_ENABLED; other instances put the label's string form
        // and an underscore in front of it.
        ta_user_enabled_key = String.format("%s%s", label == TALabel.DEFAULT ? "" : String.format("%s_", label.toString()), TA_USER_ENABLED_KEY);
    }

    /* 规则判断后埋点 */
    private void createMatchParams() {
        try {
            JSONObject props = new JSONObject();
            // The event records the rule id and, for each type, the configured rate and this
            // device's sampled result under the keys type_rate and type_result.
            props.put("rule_id", this.rule.getRuleId());
            for (EventTypeConfig etc : this.rule.getEventType()) {
                props.put(String.format("%s_%s", etc.getType(), "rate"), etc.getRate());
                props.put(String.format("%s_%s", etc.getType(), "result"), isTrackingWithLc(etc.getRate()));
            }
            ThinkingData.sharedInstance(this.label).trackGlobalEvent("event_meta_cfg", props);
            // The listener is told only after the event is tracked; an exception from either is
            // logged and not rethrown.
            listener.onMatchingSuccess();
        } catch (Exception e) {
            Log.e(ThinkingData.sharedInstance(this.label).TAG, "createMatchParams: " + e);
        }
    }

    /* 根据 UUID hash 取模 100 与配置的采样率的大小判断是否开启 */
    private boolean isTracking(float rate) {
        // The UUID hash is computed once and kept for the instance's lifetime; invalidateRuleCache
        // does not reset it, so a re-selected rule samples this device the same way.
        if (this.hashModNumber == null) {
            this.hashModNumber = AccountHashMod.hashAndMod100(Info.getUUId());
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "isTracking hashModNumber: " + this.hashModNumber);
            }
        }
        // The rate is a fraction that is truncated, not rounded. For example, 0.3 gives 30 and is
        // on when the hash value is below 30.
        return ((int) (rate * 100.0f)) > this.hashModNumber;
    }

    private boolean isTrackingWithLc(float rate) {
        // The configured rate is capped by the lc value for the install day: the rule's own value
        // if it has one, else the configuration-wide one, else 1. Example: a rate of 0.8 with an
        // lc of 0.5 samples at 0.5.
        float lc = 1.0f;
        int installDay = getInstallDay();
        if (this.rule != null && this.rule.hasRateSpecialLc()) {
            lc = this.rule.getRateSpecialLc(installDay);
        } else if (this.config != null && this.config.hasRateWholeLc()) {
            lc = this.config.getRateWholeLc(installDay);
        }
        return isTracking(Math.min(rate, lc));
    }

    // 获取用户安装日
    private int getInstallDay() {
        // The install day always comes from the default instance's listener, whatever this
        // instance's label is; without a listener it is 0.
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getListener() == null ? 0 : ThinkingData.sharedInstance(TALabel.DEFAULT).getListener().getUserInstallDay();
    }

    private boolean hasEventType(String eventType) {
        if (eventType == null || eventType.isEmpty() || rule == null) {
            return false;
        }
        for (EventTypeConfig etc : rule.getEventType()) {
            if (eventType.equals(etc.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as getEventType(String), but returns null on no match so the caller can try the
     * event map next.
     */
    private String findRuleEventType(String eventName) {
        if (rule == null) {
            return null;
        }
        for (EventTypeConfig etc : rule.getEventType()) {
            if (etc.getEvents().contains(eventName)) {
                return etc.getType();
            }
        }
        return null;
    }

    private void refreshExpiredUserTagsIfNeeded() {
        long currentVersion = Info.getUserTagVersion();
        // The first call (version -1) only records the version; later, a changed version drops the
        // cached rule and the sampling results.
        if (userTagVersion >= 0 && userTagVersion != currentVersion) {
            invalidateRuleCache();
        }
        userTagVersion = currentVersion;
    }

    /**
     * Only rule-derived state is cleared; the user switch and the cached hash are kept.
     */
    private void invalidateRuleCache() {
        rule = null;
        isTAOn = null;
        eventOnMap.clear();
    }

}
