/*
 * One targeting rule from the configuration JSON, with filters for country, app version, user tag,
 * cohort day and event types, plus an optional lifecycle rate table. Gson fills the fields
 * directly. Some getters normalise absent values (rule id to "", event types to an empty list),
 * while countries, app version, priority and cohort days come back as stored and may be null.
 */
package com.melteno.analytics.thinkingdata.control.config.rule;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   : 单条规则
 * </pre>
 */
public class Rule {
    @SerializedName("rule_id")
    private String ruleId;

    @SerializedName("countries")
    private List<String> countries;

    @SerializedName("app_version")
    private AppVersion appVersion;

    @SerializedName("user_tag")
    private String userTag;

    @SerializedName("valid_from")
    private long validFrom;

    @SerializedName("event_type")
    private List<EventTypeConfig> eventType;

    @SerializedName("created_time")
    private long createdTime;

    @SerializedName("priority")
    private String priority;

    @SerializedName("cohort_day")
    private List<Integer> cohortDay;

    @SerializedName("rate_special_LC")
    private List<LifeCycle> rateSpecialLc;

    public String getRuleId() {
        // Never null, so callers such as ConfigHelper can call endsWith on it directly.
        return ruleId == null ? "" : ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<String> getCountries() {
        return countries;
    }

    public void setCountries(List<String> countries) {
        this.countries = countries;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Parses the comma-separated user_tag string on each call and returns null, not an empty list,
     * when the string is null or empty.
     */
    public List<String> getUserTag() {
        if(TextUtils.isEmpty(userTag)) {
            return null;
        }
        List<String> userTags = new ArrayList<>();
        // The regex also consumes whitespace around each comma, so " a , b,,c" yields "a", "b",
        // "c" once the empty piece between the double comma is dropped below.
        String[] ss = userTag.split("\\s*,\\s*");
        for(String s: ss) {
            if(!TextUtils.isEmpty(s)) {
                userTags.add(s);
            }
        }
        return userTags;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public List<EventTypeConfig> getEventType() {
        // A fresh empty list when absent, so additions to it are not stored on the rule.
        return eventType == null ? new ArrayList<>() : eventType;
    }

    public void setEventType(List<EventTypeConfig> eventType) {
        this.eventType = eventType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public List<Integer> getCohortDay() {
        return cohortDay;
    }

    public void setCohortDay(List<Integer> cohortDay) {
        this.cohortDay = cohortDay;
    }

    /**
     *
     * @return rate_special_LC rate
     */
    public float getRateSpecialLc(int cohortDay) {
        // Same lookup as ServerConfiguration.getRateWholeLc, applied to this rule's own table: the
        // last entry with fromDay at or below cohortDay wins, and 1.0 is returned when there is no
        // table or no entry matches.
        if(rateSpecialLc != null) {
            for(int k = rateSpecialLc.size()-1; k >= 0; k--) {
                if(rateSpecialLc.get(k).getFromDay() <= cohortDay) {
                    return rateSpecialLc.get(k).getRate();
                }
            }
        }
        return 1.f;
    }

    public boolean hasRateSpecialLc() {
        return rateSpecialLc != null && !rateSpecialLc.isEmpty();
    }

    /**
     * Despite its name, this setter fills the table that getRateSpecialLc and hasRateSpecialLc
     * read.
     */
    public void setRateWholeLc(List<LifeCycle> rateSpecialLc) {
        this.rateSpecialLc = rateSpecialLc;
    }
}
