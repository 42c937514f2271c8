/*
 * Extracts a video URL and a single app-store destination from the bid HTML of an interstitial or
 * rewarded ad held by one particular mediation adapter. collect checks the format, the exact
 * adapter class name and pinned SDK and adapter versions before readMaterial reflects into the ad
 * controller. The markup comes from a string field or, failing that, from a rendering bundle.
 * readHtml walks the tags, ignoring comments and raw-text elements, and keeps a value only when it
 * is unambiguous. Every lookup degrades to null instead of throwing.
 */
package com.melteno.amazonadapter;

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

public final class AmazonAdTargetCollector {
    /**
     * Groups: 1 is the name, 2 a double-quoted value, 3 a single-quoted value, 4 an unquoted
     * value. All value groups are null for a bare attribute.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+)))?");
    /**
     * An empty group 1 marks an opening tag, and "/" marks a closing one. Group 2 is the tag name,
     * which is lowercased later.
     */
    private static final Pattern TAG_NAME = Pattern.compile("^\\s*(/?)\\s*([a-zA-Z][\\w:-]*)");
    /**
     * Only numeric entities and these five named ones are decoded. Others such as "&nbsp;" pass
     * through unchanged.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|quot|apos|lt|gt);");

    public boolean supports(String platform, String adFormat, String maxSdkVersion) {
        // maxSdkVersion is not consulted. Names are compared case-insensitively, and a null
        // platform never matches.
        return supportsNetwork(platform, adFormat, "Amazon", "Amazon Publisher Services");
    }

    /**
     * Null is returned unless the format, class name and both version strings all match.
     */
    public Map<String, String> collect(Object adapter, String adFormat) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) {
            return null;
        }
        if (adapter == null || !"com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter".equals(
                adapter.getClass().getName())) return null;
        // call yields null when either method is missing or throws, which fails these comparisons.
        if (!"11.1.0".equals(call(adapter, "getSdkVersion")) || !"11.1.0.1".equals(call(adapter, "getAdapterVersion"))) {
            return null;
        }
        return readMaterial(adapter, adFormat);
    }

    // Reads the bid markup from the ad controller, falling back to the rendering bundle.
    static Map<String, String> readMaterial(Object adapter, String adFormat) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return null;
        // field tolerates a null target, so a missing controller or apsAd leads to null html here.
        Object inner = field(adapter,
                "INTERSTITIAL".equals(adFormat) ? "interstitialAdController" : "rewardedAdController");
        Object apsAd = field(inner, "apsAd");
        Object html = field(apsAd, "extrasAsString");
        // The rendering bundle is consulted only when extrasAsString is not a non-empty string. If
        // there is no bundle, html keeps its earlier value, and an empty string later yields null
        // from readHtml.
        if (!(html instanceof String) || ((String) html).isEmpty()) {
            Object bundle = field(apsAd, "renderingBundle");
            if (bundle != null) {
                try { html = bundle.getClass().getMethod("getString", String.class)
                        .invoke(bundle, "bid_html_template"); }
                catch (Exception | LinkageError ignored) { return null; }
            }
        }
        return readHtml(html instanceof String ? (String) html : null);
    }

    private static boolean supportsNetwork(String platform, String adFormat, String... names) {
        // An unsupported format returns false before any name is compared.
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return false;
        for (String name : names) {
            if (name.equalsIgnoreCase(platform)) return true;
        }
        return false;
    }

    static Map<String, String> readHtml(String html) {
        // Input above 524,288 characters is refused.
        if (html == null || html.length() > 512 * 1024) return null;
        Set<String> videos = new LinkedHashSet<>();
        Set<String> destinations = new LinkedHashSet<>();
        // Set by an opening, non-self-closing video tag and cleared by its closing tag, so that
        // source src values are taken only inside it.
        boolean inVideo = false;
        int pos = 0;
        while (pos < html.length()) {
            int start = html.indexOf('<', pos);
            if (start < 0) break;
            int end;
            if (html.startsWith("<!--", start)) {
                end = html.indexOf("-->", start + 4);
                // An unclosed comment stops scanning but keeps what was already collected.
                if (end < 0) break;
                pos = end + 3;
                continue;
            }
            end = tagEnd(html, start + 1);
            // A tag without a reachable '>' likewise stops the scan.
            if (end < 0) break;
            String tagBody = html.substring(start + 1, end);
            pos = end + 1;
            Matcher tag = TAG_NAME.matcher(tagBody);
            if (!tag.find()) continue;
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean open = tag.group(1).isEmpty();
            if (open && skippedElement(name)) {
                pos = name.equals("template") ? skipTemplate(html, pos) : skipRawText(html, pos, name);
                // When a raw-text element never closes, the method gives up and returns null.
                if (pos < 0) return null;
            } else if (name.equals("video")) {
                inVideo = open && !tagBody.trim().endsWith("/");
                if (open) addUrl(videos, attribute(tagBody.substring(tag.end()), "src"));
            } else if (open && name.equals("source") && inVideo) {
                addUrl(videos, attribute(tagBody.substring(tag.end()), "src"));
            } else if (open && name.equals("a")) {
                String href = attribute(tagBody.substring(tag.end()), "href");
                // An a tag counts only when its href yields a Play or Apple store id.
                if (storeId(href) != null) destinations.add(href);
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        // Exactly one distinct URL is required, and duplicates merge in the set. With two
        // different sources, videoUrl is omitted.
        if (videos.size() == 1) out.put("videoUrl", videos.iterator().next());
        if (destinations.size() == 1) {
            String destination = destinations.iterator().next();
            out.put("destinationUrl", destination);
            out.put("appStoreId", storeId(destination));
            // storeId succeeded for this destination, so uri() cannot be null here. targetBundleId
            // is added only for Play links.
            if ("play.google.com".equalsIgnoreCase(uri(destination).getHost())) out.put("targetBundleId", storeId(destination));
        }
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    private static boolean skippedElement(String name) {
        return name.equals("script") || name.equals("style") || name.equals("iframe") ||
                name.equals("template") || name.equals("noscript") || name.equals("textarea") ||
                name.equals("title");
    }

    /**
     * Returns the index after the closing tag's '>', or -1. The closing name is matched ignoring
     * case and must be followed by '>', '/' or whitespace, so "</style>" closes style but
     * "</styles>" does not.
     */
    private static int skipRawText(String html, int pos, String name) {
        String closing = "</" + name;
        while (true) {
            int close = html.indexOf('<', pos);
            if (close < 0) return -1;
            // Requiring room for one more character keeps the charAt calls in bounds.
            if (close + closing.length() < html.length() &&
                    html.regionMatches(true, close, closing, 0, closing.length()) &&
                    (html.charAt(close + closing.length()) == '>' || html.charAt(close + closing.length()) == '/'
                            || Character.isWhitespace(html.charAt(close + closing.length())))) {
                int end = tagEnd(html, close + closing.length());
                return end < 0 ? -1 : end + 1;
            }
            pos = close + 1;
        }
    }

    /**
     * Depth starts at 1 for the template just opened. Each nested opening adds one and each
     * closing subtracts one, and the position after the tag reaching 0 is returned. Raw-text
     * elements and comments inside are jumped over.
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
     * Quotes hide '>' and '<' until the matching quote closes. The search gives up with -1 after
     * 8,193 characters.
     */
    private static int tagEnd(String html, int pos) {
        char quote = 0;
        for (int i = pos; i < html.length() && i - pos <= 8192; i++) {
            char ch = html.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '>') {
                return i;
            } else if (ch == '<') {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the value of the first attribute called name, compared without case, after entity
     * decoding and trimming, or null when it is absent or has no value.
     */
    private static String attribute(CharSequence source, String name) {
        Matcher matcher = ATTRIBUTE.matcher(source);
        while (matcher.find()) {
            if (!name.equalsIgnoreCase(matcher.group(1))) continue;
            String value = matcher.group(2) != null ? matcher.group(2) :
                    matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            // A bare attribute ends the search with null even if a valued one follows.
            if (value == null) return null;
            Matcher entityMatcher = ENTITY.matcher(value);
            StringBuffer buffer = new StringBuffer();
            while (entityMatcher.find()) {
                String entity = entityMatcher.group(1);
                String replacement = entityMatcher.group();
                try {
                    if (entity.startsWith("#")) {
                        int radix = entity.startsWith("#x") ? 16 : 10;
                        // "&#65;" and "&#x41;" both give "A". Values that overflow int or are
                        // invalid code points leave the entity text as it was.
                        int codePoint = Integer.parseInt(entity.substring(entity.startsWith("#x") ? 2 : 1), radix);
                        if (Character.isValidCodePoint(codePoint)) replacement = new String(Character.toChars(codePoint));
                    } else {
                        String[] entityNames = {"amp", "quot", "apos", "lt", "gt"};
                        String[] entityValues = {"&", "\"", "'", "<", ">"};
                        for (int i = 0; i < entityNames.length; i++) {
                            if (entityNames[i].equals(entity)) replacement = entityValues[i];
                        }
                    }
                } catch (IllegalArgumentException ignored) {}
                // quoteReplacement keeps '\' and '$' in decoded text literal.
                entityMatcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
            entityMatcher.appendTail(buffer);
            return buffer.toString().trim();
        }
        return null;
    }

    /**
     * Returns null for strings over 8,192 characters, unparseable URIs, schemes other than http or
     * https, a missing host, or any user info.
     */
    private static URI uri(String value) {
        try {
            if (value == null || value.length() > 8192) return null;
            URI uri = new URI(value);
            if (!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null) return null;
            return uri;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static void addUrl(Set<String> set, String value) { if (uri(value) != null) set.add(value); }

    /**
     * Yields the Play package name or the numeric Apple id, or null for any other host or shape.
     */
    private static String storeId(String value) {
        URI uri = uri(value);
        if (uri == null) return null;
        if ("play.google.com".equalsIgnoreCase(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String id = null;
            // Exactly one id parameter is accepted. For example "id=com.example.app&hl=en" gives
            // "com.example.app", while a repeated id gives null.
            for (String part : query.split("&")) {
                if (!part.startsWith("id=")) continue;
                if (id != null) return null;
                // A malformed percent escape makes decode throw, which rejects the link.
                try { id = URLDecoder.decode(part.substring(3), "UTF-8"); }
                catch (Exception ignored) { return null; }
            }
            // The pattern requires a leading letter and at least one dotted segment.
            return id != null && id.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? id : null;
        }
        if ("apps.apple.com".equalsIgnoreCase(uri.getHost()) || "itunes.apple.com".equalsIgnoreCase(uri.getHost())) {
            // Matches "/id" followed by digits up to "/" or the end of the path, as in
            // "/app/x/id987".
            Matcher matcher = Pattern.compile("/id([0-9]+)(?:/|$)").matcher(uri.getPath());
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /**
     * Walks up the superclass chain until a declared field of that name is found, forcing access.
     * Any reflective error yields null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
                catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
            }
        } catch (Exception | LinkageError ignored) {}
        return null;
    }

    /**
     * Invokes a public no-argument method by name, and any failure returns null.
     */
    private static Object call(Object target, String name) {
        if (target == null) return null;
        try { return target.getClass().getMethod(name).invoke(target); }
        catch (Exception | LinkageError ignored) { return null; }
    }
}
