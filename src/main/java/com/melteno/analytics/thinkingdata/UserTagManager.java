/*
 * Keeps the user's analytics tags in a lazily loaded singleton. It combines permanent tags with
 * tags that expire after a number of hours, and saves both as JSON in UserPrefs next to a single
 * legacy tag string. Every non-private method is synchronized and first calls ensureLoaded, which
 * reads the stored state once and moves a legacy tag into the list when no list key exists yet.
 * Every mutator first purges expired tags, bumps the version on any change and writes the changed
 * state back. Callers can compare getVersion results to notice a changed tag set.
 */
package com.melteno.analytics.thinkingdata;

import com.melteno.common.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class UserTagManager {
    private static final String USER_TAG_KEY = "user_type_key";
    private static final String USER_TAGS_KEY = "ta_user_tags_v2_key";
    private static final String USER_TAG_EXPIRY_KEY = "ta_user_tag_expiry_v2_key";
    private static final long MILLIS_PER_HOUR = 3600_000L;
    private static final Gson GSON = new Gson();
    private static final Type TAG_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();
    private static final Type TAG_EXPIRY_TYPE = new TypeToken<LinkedHashMap<String, Long>>() {
    }.getType();

    private final LinkedHashSet<String> tags = new LinkedHashSet<>();
    private final LinkedHashMap<String, Long> expiringTags = new LinkedHashMap<>();
    private boolean loaded;
    private long version;
    /**
     * Earliest expiry among the timed tags, or Long.MAX_VALUE when there are none; getVersion uses
     * it to avoid scanning the map.
     */
    private long nextExpiryAt = Long.MAX_VALUE;

    private UserTagManager() {
    }

    static UserTagManager getInstance() {
        return Holder.INSTANCE;
    }

    synchronized boolean setUserTag(String tag) {
        String normalized = normalize(tag);
        if (normalized == null) {
            return false;
        }
        ensureLoaded();
        boolean changed = removeExpiredTags(System.currentTimeMillis());
        // Replaces the whole permanent set with this one tag, leaving timed tags alone; nothing
        // changes only when the set is already exactly {tag}.
        boolean tagsChanged = tags.size() != 1 || !tags.contains(normalized);
        if (tagsChanged) {
            tags.clear();
            tags.add(normalized);
            changed = true;
            version++;
        }
        // Checked on its own so a legacy value that differs from the set is rewritten even when
        // the set is unchanged; that repair alone does not make the method return true.
        boolean legacyChanged = !normalized.equals(UserPrefs.getStringForKey(USER_TAG_KEY, ""));
        if (tagsChanged || legacyChanged) {
            persistTagsAndLegacy(normalized);
        }
        return changed;
    }

    synchronized boolean addUserTag(String tag) {
        String normalized = normalize(tag);
        if (normalized == null) {
            return false;
        }
        ensureLoaded();
        boolean changed = removeExpiredTags(System.currentTimeMillis());
        // The legacy tag becomes the added tag only when it was new to the set.
        if (tags.add(normalized)) {
            changed = true;
            version++;
            persistTags();
            UserPrefs.setStringForKey(USER_TAG_KEY, normalized);
        }
        return changed;
    }

    synchronized boolean removeUserTag(String tag) {
        String normalized = normalize(tag);
        if (normalized == null) {
            return false;
        }
        ensureLoaded();
        boolean changed = removeExpiredTags(System.currentTimeMillis());
        boolean removed = tags.remove(normalized);
        // A tag can be both permanent and timed, so both collections are cleared of it.
        boolean removedExpiring = expiringTags.remove(normalized) != null;
        if (removed || removedExpiring) {
            changed = true;
            version++;
            persistTags();
            persistExpiringTags();
            updateLegacyTag(normalized);
            recalculateNextExpiry();
        }
        return changed;
    }

    synchronized boolean setUserTagWithDuration(String tag, int durationHours) {
        String normalized = normalize(tag);
        if (normalized == null || durationHours <= 0) {
            return false;
        }
        ensureLoaded();
        boolean changed = removeExpiredTags(System.currentTimeMillis());
        long expiresAt = calculateExpiresAt(durationHours);
        Long previous = expiringTags.put(normalized, expiresAt);
        // A repeat call almost always computes a new timestamp, so it counts as a change. For
        // example, 2 hours gives now + 7,200,000 ms.
        if (previous == null || previous != expiresAt) {
            changed = true;
            version++;
            persistExpiringTags();
            recalculateNextExpiry();
        }
        return changed;
    }

    synchronized List<String> getActiveTags() {
        ensureLoaded();
        removeExpiredTags(System.currentTimeMillis());
        // Permanent tags come first in insertion order, then timed tags not already listed; the
        // set drops duplicates.
        LinkedHashSet<String> active = new LinkedHashSet<>(tags);
        active.addAll(expiringTags.keySet());
        return new ArrayList<>(active);
    }

    synchronized String getLegacyUserTag() {
        ensureLoaded();
        return UserPrefs.getStringForKey(USER_TAG_KEY, "");
    }

    synchronized long getVersion() {
        ensureLoaded();
        // Expired tags are purged only once the earliest expiry has passed, so the version
        // reflects lapsed tags.
        if (nextExpiryAt <= System.currentTimeMillis()) {
            removeExpiredTags(System.currentTimeMillis());
        }
        return version;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set first, so a malformed stored value, whose parse error is swallowed, still counts as
        // loaded and is not read again.
        loaded = true;
        // Whether the list key exists, not its content, decides migration, so a saved empty list
        // does not bring the legacy tag back.
        boolean hasV2Tags = UserPrefs.contains(USER_TAGS_KEY);
        String json = UserPrefs.getStringForKey(USER_TAGS_KEY, "");
        if (!json.isEmpty()) {
            try {
                List<String> storedTags = GSON.fromJson(json, TAG_LIST_TYPE);
                if (storedTags != null) {
                    for (String storedTag : storedTags) {
                        String normalized = normalize(storedTag);
                        if (normalized != null) {
                            tags.add(normalized);
                        }
                    }
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        if (!hasV2Tags) {
            String legacy = normalize(UserPrefs.getStringForKey(USER_TAG_KEY, ""));
            if (legacy != null) {
                tags.add(legacy);
                persistTags();
            }
        }

        String expiryJson = UserPrefs.getStringForKey(USER_TAG_EXPIRY_KEY, "");
        if (!expiryJson.isEmpty()) {
            try {
                Map<String, Long> storedExpiryTag = GSON.fromJson(expiryJson, TAG_EXPIRY_TYPE);
                if (storedExpiryTag != null) {
                    for (Map.Entry<String, Long> entry : storedExpiryTag.entrySet()) {
                        String normalized = normalize(entry.getKey());
                        // Entries with a null expiry are dropped.
                        if (normalized != null && entry.getValue() != null) {
                            expiringTags.put(normalized, entry.getValue());
                        }
                    }
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        // Must run before the purge, because removeExpiredTags recalculates only when it removes
        // something.
        recalculateNextExpiry();
        // Loading can itself bump the version and rewrite prefs when stored timed tags have
        // lapsed.
        removeExpiredTags(System.currentTimeMillis());
    }

    private boolean removeExpiredTags(long now) {
        boolean removed = false;
        Iterator<Map.Entry<String, Long>> iterator = expiringTags.entrySet().iterator();
        while (iterator.hasNext()) {
            // A tag whose expiry equals now counts as expired.
            if (iterator.next().getValue() <= now) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            version++;
            persistExpiringTags();
            recalculateNextExpiry();
        }
        return removed;
    }

    private void updateLegacyTag(String removedTag) {
        if (!removedTag.equals(UserPrefs.getStringForKey(USER_TAG_KEY, ""))) {
            return;
        }
        // Falls back to the last remaining permanent tag in insertion order, or "" when none is
        // left. For example, removing legacy tag c from [a, b, c] makes b the legacy tag.
        String next = "";
        for (String tag : tags) {
            next = tag;
        }
        UserPrefs.setStringForKey(USER_TAG_KEY, next);
    }

    private void persistTags() {
        UserPrefs.setStringForKey(USER_TAGS_KEY, GSON.toJson(new ArrayList<>(tags)));
    }

    private void persistTagsAndLegacy(String tag) {
        android.content.SharedPreferences.Editor editor = UserPrefs.getSharedPreferences().edit();
        editor.putString(USER_TAGS_KEY, GSON.toJson(new ArrayList<>(tags)));
        editor.putString(USER_TAG_KEY, tag);
        editor.apply();
    }

    private void persistExpiringTags() {
        UserPrefs.setStringForKey(USER_TAG_EXPIRY_KEY, GSON.toJson(expiringTags));
    }

    private void recalculateNextExpiry() {
        // Resetting to MAX means an empty map leaves no pending expiry.
        nextExpiryAt = Long.MAX_VALUE;
        for (Long value : expiringTags.values()) {
            if (value != null) {
                nextExpiryAt = Math.min(nextExpiryAt, value);
            }
        }
    }

    private long calculateExpiresAt(int durationHours) {
        long now = System.currentTimeMillis();
        try {
            // On overflow the tag gets Long.MAX_VALUE, which never satisfies value <= now, so it
            // never expires.
            long duration = Math.multiplyExact((long) durationHours, MILLIS_PER_HOUR);
            return Math.addExact(now, duration);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private String normalize(String tag) {
        if (tag == null) {
            return null;
        }
        // Trimmed; null or blank input gives null, which every public mutator rejects by returning
        // false.
        String normalized = tag.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Holder class, so the instance is built on the first getInstance call, with JVM class
     * initialization keeping it to one.
     */
    private static final class Holder {
        private static final UserTagManager INSTANCE = new UserTagManager();
    }
}
