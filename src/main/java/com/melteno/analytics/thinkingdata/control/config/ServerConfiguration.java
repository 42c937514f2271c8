/*
 * Top-level configuration that Gson builds from the server or cached JSON: rules, a whitelist,
 * event-map entries and a lifecycle rate table. Its list getters replace absent JSON keys with
 * empty lists so callers can iterate without null checks. getRateWholeLc turns a cohort day into a
 * rate by looking it up in the lifecycle table, and hasRateWholeLc tells callers whether such a
 * table exists at all.
 */
package com.melteno.analytics.thinkingdata.control.config;

import com.melteno.analytics.thinkingdata.control.config.rule.LifeCycle;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConfiguration {
    @SerializedName("rules")
    private List<Rule> rules;
    @SerializedName("whitelist")
    private List<String> whitelist;
    @SerializedName("event_map")
    private List<EventMapItem> eventMap;
    @SerializedName("rate_whole_LC")
    private List<LifeCycle> rateWholeLc;

    /**
     *
     * @return Rule List, never be NULL.
     */
    public List<Rule> getRules() {
        return rules == null ? new ArrayList<>() : rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    /**
     *
     * @return white list, never be NULL.
     */
    public List<String> getWhitelist() {
        return whitelist == null ? new ArrayList<>() : whitelist;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    /**
     *
     * @return event_map, never be NULL.
     */
    public List<EventMapItem> getEventMap() {
        // Unlike the other getters, this fallback is Collections.emptyList(), which is immutable,
        // so callers must not add to the returned list.
        return eventMap == null ? Collections.emptyList() : eventMap;
    }

    public void setEventMap(List<EventMapItem> eventMap) {
        this.eventMap = eventMap;
    }

    /**
     *
     * @return rate_whole_LC rate
     */
    public float getRateWholeLc(int cohortDay) {
        // Scans from the last entry back and returns the rate of the first one whose fromDay is at
        // or below cohortDay. With entries in ascending fromDay order this picks the latest
        // threshold reached, for example fromDay 0, 7, 30 with rates 1.0, 0.5, 0.2 and cohortDay
        // 10 gives 0.5.
        if(rateWholeLc != null) {
            for(int k = rateWholeLc.size()-1; k >= 0; k--) {
                if(rateWholeLc.get(k).getFromDay() <= cohortDay) {
                    return rateWholeLc.get(k).getRate();
                }
            }
        }
        // Reached with no table, or when cohortDay is below every fromDay (for example cohortDay
        // -1 with a first fromDay of 0); 1.0 then means the rate is left unscaled.
        return 1.f;
    }

    public boolean hasRateWholeLc() {
        return rateWholeLc != null && !rateWholeLc.isEmpty();
    }

    public void setRateWholeLc(List<LifeCycle> rateWholeLc) {
        this.rateWholeLc = rateWholeLc;
    }
}
