/*
 * Stand-in for the analytics reporter TA (ThinkingData) of this SDK family, not in this build. It keeps what it
 * is given, in order: each tracked event as {eventName, paramsJson}, and each user-property JSON.
 */
package com.melteno.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TA {
    public static final List<String[]> tracked = new CopyOnWriteArrayList<>();
    public static final List<String> userSets = new CopyOnWriteArrayList<>();

    private TA() {}

    public static void track(String eventName, String paramsJson) {
        tracked.add(new String[] {eventName, paramsJson});
    }

    public static void userSet(String json) {
        userSets.add(json);
    }
}
