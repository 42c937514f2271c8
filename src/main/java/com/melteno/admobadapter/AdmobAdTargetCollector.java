/*
 * Pulls a video URL and an app-store destination out of the HTML of an interstitial or rewarded ad
 * held by one specific mediation adapter. collect accepts only a matching adapter class name and
 * exact SDK and adapter version strings. readMaterial then follows a chain of private fields to
 * the markup string. readHtml scans that markup tag by tag, skipping comments and raw-text
 * elements, and reports a value only when exactly one distinct candidate was found. Lookups that
 * fail yield null rather than throwing.
 */
package com.melteno.admobadapter;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdmobAdTargetCollector {
    /**
     * Group 1 is the attribute name, and groups 2, 3 and 4 hold a double-quoted, single-quoted or
     * unquoted value. The value part is optional, so a bare attribute such as "muted" matches with
     * all three value groups null.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+)))?");
    /**
     * Group 1 is "/" for a closing tag and empty for an opening one, and group 2 is the tag name.
     * Leading whitespace is allowed, so "< / a" reads as a closing a tag.
     */
    private static final Pattern TAG_NAME = Pattern.compile("^\\s*(/?)\\s*([a-zA-Z][\\w:-]*)");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|quot|apos|lt|gt);");

    /**
     * Only platform and adFormat decide the result, and maxSdkVersion is ignored. A null platform gives
     * false, since equalsIgnoreCase(null) is false.
     */
    public boolean supports(String platform, String adFormat, String maxSdkVersion) { return supportsNetwork(platform, adFormat, "AdMob Network", "AdMob", "Google AdMob", "Google"); }

        /**
         * Returns null for any format other than INTERSTITIAL or REWARDED, for a null adapter, or
         * when the version checks fail.
         */
        public Map<String, String> collect(Object adapter, String adFormat) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return null;
        // call gives null when a method is absent or throws, so such an adapter simply fails these
        // equality checks.
        if (adapter != null && "com.applovin.mediation.adapters.GoogleMediationAdapter".equals(adapter.getClass().getName())
                && "24.5.0".equals(call(adapter, "getSdkVersion")) && "24.5.0.1".equals(call(adapter, "getAdapterVersion"))) {
            return readMaterial(adapter, adFormat);
        }
        return null;
    }

    // Walks the adapter's private fields down to the ad markup string.
    static Map<String, String> readMaterial(Object adapter, String adFormat) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return null;
        Object ad = field(adapter, "INTERSTITIAL".equals(adFormat) ? "interstitialAd" : "rewardedAd");
        // field returns null for a null target, so a break anywhere in this chain yields null, and
        // readHtml(null) then returns null. Interstitials go through zzc then zzj, and rewarded
        // ads through zzb then zzi.
        Object value = field(field(field(field(field(ad, "INTERSTITIAL".equals(adFormat) ? "zzc" : "zzb"), "INTERSTITIAL".equals(adFormat) ? "zzj" : "zzi"), "zzb"), "zzs"), "zza");
        return readHtml(value instanceof String ? (String) value : null);
    }

        private static boolean supportsNetwork(String platform, String adFormat, String... names) {
        // The format is checked first, so an unsupported format gives false whatever the platform
        // is.
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return false;
        for (String name : names) if (name.equalsIgnoreCase(platform)) return true;
        return false;
    }

    static Map<String, String> readHtml(String html) {
        // Markup longer than 512 * 1024 = 524,288 characters is rejected outright.
        if (html == null || html.length() > 512 * 1024) return null;
        Set<String> videos = new LinkedHashSet<String>();
        Set<String> destinations = new LinkedHashSet<String>();
        // True between an opening video tag and its closing tag, so that source tags count only
        // inside a video.
        boolean inVideo = false;
        int pos = 0;
        while (pos < html.length()) {
            int start = html.indexOf('<', pos);
            if (start < 0) break;
            int end;
            if (html.startsWith("<!--", start)) {
                end = html.indexOf("-->", start + 4);
                // An unterminated comment ends the scan, but URLs gathered before it are still
                // reported.
                if (end < 0) break;
                pos = end + 3;
                continue;
            }
            end = tagEnd(html, start + 1);
            // A tag with no reachable '>' also ends the scan instead of failing the whole result.
            if (end < 0) break;
            String tagBody = html.substring(start + 1, end);
            pos = end + 1;
            Matcher tag = TAG_NAME.matcher(tagBody);
            // Bodies such as "!DOCTYPE html" do not match TAG_NAME and are passed over.
            if (!tag.find()) continue;
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean open = tag.group(1).isEmpty();
            if (open && skippedElement(name)) {
                pos = name.equals("template") ? skipTemplate(html, pos) : skipRawText(html, pos, name);
                // An opened raw-text element with no closing tag makes the whole result null, not
                // just partial.
                if (pos < 0) return null;
            } else if (name.equals("video")) {
                // For "<video src=a.mp4/>" the trimmed body ends with "/", so no later source tags
                // are attributed to it. A closing video tag resets the flag to false.
                inVideo = open && !tagBody.trim().endsWith("/");
                if (open) addUrl(videos, attribute(tagBody.substring(tag.end()), "src"));
            } else if (open && name.equals("source") && inVideo) {
                addUrl(videos, attribute(tagBody.substring(tag.end()), "src"));
            } else if (open && name.equals("a")) {
                String href = attribute(tagBody.substring(tag.end()), "href");
                // Only links from which storeId extracts an id are kept as destinations.
                if (storeId(href) != null) destinations.add(href);
            }
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        // Sets collapse repeated URLs, but two different video URLs leave videoUrl out entirely.
        if (videos.size() == 1) out.put("videoUrl", videos.iterator().next());
        if (destinations.size() == 1) {
            String destination = destinations.iterator().next();
            out.put("destinationUrl", destination);
            out.put("appStoreId", storeId(destination));
            // uri(destination) is non-null here because storeId already parsed it. A bundle id is
            // recorded only for Play links, where the store id is the package name.
            if ("play.google.com".equalsIgnoreCase(uri(destination).getHost())) out.put("targetBundleId", storeId(destination));
        }
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    private static boolean skippedElement(String name) {
        return name.equals("script") || name.equals("style") || name.equals("iframe") || name.equals("template")
                || name.equals("noscript") || name.equals("textarea") || name.equals("title");
    }

    /**
     * Skips to just past "</name>", matched case-insensitively. For name "script", "</SCRIPT >"
     * ends the skip but "</scripts>" does not, because the next character must be '>', '/' or
     * whitespace.
     */
    private static int skipRawText(String html, int pos, String name) {
        String closing = "</" + name;
        while (true) {
            int close = html.indexOf('<', pos);
            if (close < 0) return -1;
            // The strict "<" bound keeps the following charAt inside the string.
            if (close + closing.length() < html.length()
                    && html.regionMatches(true, close, closing, 0, closing.length())
                    && (html.charAt(close + closing.length()) == '>' || html.charAt(close + closing.length()) == '/'
                    || Character.isWhitespace(html.charAt(close + closing.length())))) {
                int end = tagEnd(html, close + closing.length());
                return end < 0 ? -1 : end + 1;
            }
            pos = close + 1;
        }
    }

    /**
     * Counts nested template tags from a depth of 1 and returns the position after the template
     * tag that brings the depth to 0. Comments and raw-text elements inside are skipped whole, so
     * tags within them are not counted.
     */
    private static int skipTemplate(String html, int pos) {
        int depth = 1;
        while (true) {
            int start = html.indexOf('<', pos);
            if (start < 0) return -1;
            if (html.startsWith("<!--", start)) {
                int end = html.indexOf("-->", start + 4);
                if (end < 0) return -1;
                pos = end + 3;
                continue;
            }
            int end = tagEnd(html, start + 1);
            if (end < 0) return -1;
            Matcher tag = TAG_NAME.matcher(html.substring(start + 1, end));
            pos = end + 1;
            if (!tag.find()) continue;
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean open = tag.group(1).isEmpty();
            if (name.equals("template")) {
                depth += open ? 1 : -1;
                if (depth == 0) return pos;
            } else if (open && skippedElement(name)) {
                pos = skipRawText(html, pos, name);
                if (pos < 0) return -1;
            }
        }
    }

    /**
     * Returns the index of the first '>' outside single or double quotes, or -1 on an unquoted
     * '<', on the end of input, or after 8,193 characters without a close.
     */
    private static int tagEnd(String html, int pos) {
        char quote = 0;
        for (int i = pos; i < html.length() && i - pos <= 8192; i++) {
            char ch = html.charAt(i);
            if (quote != 0) { if (ch == quote) quote = 0; }
            else if (ch == '\'' || ch == '"') quote = ch;
            else if (ch == '>') return i;
            else if (ch == '<') return -1;
        }
        return -1;
    }

    /**
     * Returns the first attribute named `wanted`, matched case-insensitively, entity-decoded and
     * trimmed. For example, href="a&amp;b" gives "a&b".
     */
    private static String attribute(CharSequence text, String wanted) {
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            if (!wanted.equalsIgnoreCase(matcher.group(1))) continue;
            // The first attribute with the wanted name decides the result. If it has no value,
            // null is returned without checking later attributes.
            String value = matcher.group(2) == null ? matcher.group(3) == null ? matcher.group(4) : matcher.group(3) : matcher.group(2);
            if (value == null) return null;
            Matcher entity = ENTITY.matcher(value);
            StringBuffer buffer = new StringBuffer();
            while (entity.find()) {
                String name = entity.group(1);
                String replacement = entity.group();
                try {
                    if (name.startsWith("#")) {
                        // "&#x41;" parses 41 in base 16 to 65, giving "A". An oversized number
                        // throws NumberFormatException, and an invalid code point fails the check;
                        // either way the entity text is kept.
                        int code = Integer.parseInt(name.substring(name.startsWith("#x") ? 2 : 1), name.startsWith("#x") ? 16 : 10);
                        if (Character.isValidCodePoint(code)) replacement = new String(Character.toChars(code));
                    } else {
                        String[] names = {"amp", "quot", "apos", "lt", "gt"};
                        String[] values = {"&", "\"", "'", "<", ">"};
                        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) replacement = values[i];
                    }
                } catch (IllegalArgumentException ignored) {}
                // Quoting is needed because a decoded "&#36;" yields "$", which appendReplacement
                // would otherwise treat as a group reference.
                entity.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
            entity.appendTail(buffer);
            return buffer.toString().trim();
        }
        return null;
    }

    private static URI uri(String value) {
        try {
            if (value == null || value.length() > 8192) return null;
            URI parsed = new URI(value);
            return ("https".equalsIgnoreCase(parsed.getScheme()) || "http".equalsIgnoreCase(parsed.getScheme()))
                    && parsed.getHost() != null && parsed.getUserInfo() == null ? parsed : null;
        } catch (URISyntaxException ignored) { return null; }
    }

    private static void addUrl(Set<String> values, String value) { if (uri(value) != null) values.add(value); }

    /**
     * Play links need the exact path /store/apps/details. Apple links need a path segment like
     * "/id123456789".
     */
    private static String storeId(String value) {
        URI parsed = uri(value);
        if (parsed == null) return null;
        if ("play.google.com".equalsIgnoreCase(parsed.getHost()) && "/store/apps/details".equals(parsed.getPath())) {
            String query = parsed.getRawQuery() == null ? "" : parsed.getRawQuery();
            String id = null;
            for (String part : query.split("&")) {
                if (!part.startsWith("id=")) continue;
                // A second id parameter makes the link ambiguous, so it is rejected.
                if (id != null) return null;
                try { id = URLDecoder.decode(part.substring(3), "UTF-8"); }
                catch (Exception ignored) { return null; }
            }
            // The id needs at least one dot, so "com.example.app" passes and "app" does not.
            return id != null && id.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? id : null;
        }
        if ("apps.apple.com".equalsIgnoreCase(parsed.getHost()) || "itunes.apple.com".equalsIgnoreCase(parsed.getHost())) {
            // "/us/app/name/id123456789" gives "123456789". "/id12abc" fails because the digits
            // must be followed by "/" or the end of the path.
            Matcher matcher = Pattern.compile("/id([0-9]+)(?:/|$)").matcher(parsed.getPath());
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /**
     * Searches the class and then each superclass for a declared field, so a subclass field
     * shadows one of the same name above it. Any reflective failure gives null.
     */
    private static Object field(Object target, String name) { if (target == null) return null; try { Class<?> type = target.getClass(); while (type != null) { try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); } } } catch (Exception | LinkageError ignored) {} return null; }

    /**
     * Only public no-argument methods are found, and any failure gives null.
     */
    private static Object call(Object target, String name) { if (target == null) return null; try { return target.getClass().getMethod(name).invoke(target); } catch (Exception | LinkageError ignored) { return null; } }
}
