/*
 * Holds one event-map entry parsed by Gson from the server configuration: an event type plus the
 * exact event names and the name patterns that belong to it.
 */
package com.melteno.analytics.thinkingdata.control.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EventMapItem {
    /**
     * event type
     */
    @SerializedName("type")
    private String type;
    /**
     * event names
     */
    @SerializedName("event_name")
    private List<String> eventNames;
    /**
     * patterns matching event names
     */
    @SerializedName("event_name_pattern")
    private List<String> eventNamePatterns;

    /**
     * @return event type, never be NULL.
     */
    public String getType() {
        // A missing "type" in the JSON leaves the field null, so callers get "" instead.
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return event names
     */
    public List<String> getEventNames() {
        // When the JSON has no "event_name", a new empty list is returned on each call, so
        // anything added to it is not kept on this object.
        return eventNames == null ? new ArrayList<>() : eventNames;
    }

    public void setEventNames(List<String> eventNames) {
        this.eventNames = eventNames;
    }

    /**
     * @return patterns matching event names
     */
    public List<String> getEventNamePatterns() {
        // Same null handling as getEventNames: a fresh, unattached empty list when
        // "event_name_pattern" is absent.
        return eventNamePatterns == null ? new ArrayList<>() : eventNamePatterns;
    }

    public void setEventNamePatterns(List<String> eventNamePatterns) {
        this.eventNamePatterns = eventNamePatterns;
    }
}
