/*
 * Provides the configuration helpers that ServerControl uses while picking and applying a rule:
 * install-day cohort windows, p0 to p9 priority comparison, user-tag overlap, and mapping event
 * names to types. The event map's name patterns are compiled once at construction into
 * eventPatterns. There is one list per map item, in the same order, so resolveEventMapType can
 * pair items and patterns by index.
 */
package com.melteno.analytics.thinkingdata.control;

import com.melteno.analytics.thinkingdata.control.config.EventMapItem;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class ServerControlExtension {

    private final ServerConfiguration configuration;
    /**
     * Index i holds the compiled patterns of event map item i; null items and empty or invalid
     * patterns leave an empty list, so the indices stay aligned.
     */
    private final List<List<Pattern>> eventPatterns = new ArrayList<>();

    ServerControlExtension(ServerConfiguration configuration) {
        this.configuration = configuration;
        compileEventPatterns();
    }

    /**
     * A missing or malformed window (not two values, a null or negative start, or an end before
     * the start) matches everyone. Otherwise start and end are inclusive, and an end of -1 means
     * no upper limit. Example: [3, -1] matches install day 5, and [0, 7] rejects day 8.
     */
    boolean isCohortMatched(List<Integer> cohortDay, int installDay) {
        if (cohortDay == null || cohortDay.size() != 2) {
            return true;
        }

        Integer start = cohortDay.get(0);
        Integer end = cohortDay.get(1);
        if (start == null || end == null || start < 0
                || (end != -1 && end < start)) {
            return true;
        }
        return installDay >= start && (end == -1 || installDay <= end);
    }

    /**
     * Returns null when either value is not p0 to p9 or both are equal, so the caller falls back
     * to match rank; otherwise 1 means the left has the lower digit. Example: p1 against p3 gives
     * 1.
     */
    Integer comparePriority(String leftValue, String rightValue) {
        Integer left = parsePriority(leftValue);
        Integer right = parsePriority(rightValue);
        if (left == null || right == null || left.equals(right)) {
            return null;
        }
        return left < right ? 1 : -1;
    }

    boolean hasAnyUserTag(List<String> requiredTags, List<String> currentTags) {
        if (requiredTags == null || requiredTags.isEmpty()) {
            return true;
        }
        for (String requiredTag : requiredTags) {
            if (currentTags.contains(requiredTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact names, compared ignoring case, are checked across every item before any pattern, so a
     * name match in a later item beats a pattern match in an earlier one.
     */
    String resolveEventMapType(String eventName) {
        if (eventName == null || eventName.isEmpty()) {
            return null;
        }

        List<EventMapItem> eventMap = configuration.getEventMap();
        for (EventMapItem item : eventMap) {
            if (item != null && containsEventNameIgnoreCase(item.getEventNames(), eventName)) {
                return item.getType();
            }
        }

        for (int i = 0; i < eventMap.size(); i++) {
            EventMapItem item = eventMap.get(i);
            if (item == null) {
                continue;
            }
            // find matches anywhere in the name unless the pattern is anchored, and the patterns
            // were compiled to ignore case.
            for (Pattern pattern : eventPatterns.get(i)) {
                if (pattern.matcher(eventName).find()) {
                    return item.getType();
                }
            }
        }
        return null;
    }

    boolean hasEventMap() {
        return !configuration.getEventMap().isEmpty();
    }

    private void compileEventPatterns() {
        for (EventMapItem item : configuration.getEventMap()) {
            List<Pattern> compiledPatterns = new ArrayList<>();
            if (item != null) {
                for (String pattern : item.getEventNamePatterns()) {
                    if (pattern == null || pattern.isEmpty()) {
                        continue;
                    }
                    try {
                        compiledPatterns.add(Pattern.compile(pattern,
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
                    } catch (PatternSyntaxException ignored) {
                        // Invalid patterns are skipped.
                    }
                }
            }
            eventPatterns.add(compiledPatterns);
        }
    }

    private boolean containsEventNameIgnoreCase(List<String> eventNames, String eventName) {
        for (String configuredName : eventNames) {
            if (eventName.equalsIgnoreCase(configuredName)) {
                return true;
            }
        }
        return false;
    }

    private Integer parsePriority(String priority) {
        // Only a single lowercase p followed by one digit is accepted; p10 or P1 yields null.
        if (priority == null || !priority.matches("p[0-9]")) {
            return null;
        }
        return priority.charAt(1) - '0';
    }
}
