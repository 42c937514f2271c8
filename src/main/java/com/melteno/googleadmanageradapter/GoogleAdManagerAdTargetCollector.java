/*
 * Extracts a video URL and an app-store link from the rendered HTML of a loaded Google Ad Manager
 * interstitial or rewarded ad. collect confirms the adapter's exact class and versions,
 * readMaterial follows a fixed field chain to an HTML string, and readHtml scans that string with
 * a small tag tokenizer. The scanner skips comments and raw-text elements and tracks whether it is
 * inside a video. It collects distinct http or https URLs from video and source src attributes,
 * and from anchor hrefs that yield a store id. A value is reported only when exactly one distinct
 * URL of its kind was found.
 */
package com.melteno.googleadmanageradapter;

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

public final class GoogleAdManagerAdTargetCollector {
    public boolean supports(final String networkName, final String adFormat, final String maxSdkVersion) {
        return supportsNetwork(
                networkName,
                adFormat,
                "Google Ad Manager",
                "GoogleAdManager");
    }

    public Map<String, String> collect(final Object networkObject, final String format) {
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) {
            return null;
        }
        // The getters run only once the class name matches, and a null or different version ends
        // collection.
        if (networkObject == null
                || !"com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter"
                        .equals(networkObject.getClass().getName())
                || !"24.5.0".equals(call(networkObject, "getSdkVersion"))
                || !"24.5.0.0".equals(call(networkObject, "getAdapterVersion"))) {
            return null;
        }
        // No nonEmpty step is needed because readHtml already returns null instead of an empty
        // map.
        return readMaterial(networkObject, format);
    }

    // Follows the loaded ad down to its rendered HTML snapshot.
    static Map<String, String> readMaterial(final Object adapterObject, final String format) {
        final boolean interstitial = "INTERSTITIAL".equals(format);
        if (!interstitial && !"REWARDED".equals(format)) {
            return null;
        }
        // Each hop returns null on a missing field, and a value that is not a String in the end
        // reaches readHtml as null.
        final Object ad = field(adapterObject, interstitial ? "interstitialAd" : "rewardedAd");
        final Object loader = field(ad, interstitial ? "zzc" : "zzb");
        final Object result = field(loader, interstitial ? "zzj" : "zzi");
        final Object wrapper = field(result, "zzb");
        final Object html = field(field(wrapper, "zzs"), "zza");
        return readHtml(html instanceof String ? (String) html : null);
    }

    private static boolean supportsNetwork(
            final String networkName,
            final String adFormat,
            final String... candidates) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) return false;
        for (final String candidate : candidates) if (candidate.equalsIgnoreCase(networkName)) return true;
        return false;
    }

    /**
     * Group 1 is the attribute name. Groups 2, 3 and 4 hold a double-quoted, single-quoted or
     * unquoted value, and all three are null for a bare attribute such as disabled.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+)))?");
    /**
     * Group 1 is "/" for a closing tag and group 2 is the name. The name must start with a letter,
     * so "<!DOCTYPE" and "< 3" do not match and those tags are skipped.
     */
    private static final Pattern TAG_NAME = Pattern.compile("^\\s*(/?)\\s*([a-zA-Z][\\w:-]*)");
    /**
     * Covers hex and decimal character references and five named entities. Other entity names are
     * left untouched.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|quot|apos|lt|gt);");

    static Map<String, String> readHtml(final String html) {
        // Inputs longer than 524,288 characters (512 × 1024) are refused outright.
        if (html == null || html.length() > 524_288) return null;
        // The sets drop repeats, so the same URL appearing twice still counts as one.
        final Set<String> videoUrls = new LinkedHashSet<String>();
        final Set<String> storeUrls = new LinkedHashSet<String>();
        boolean sameDocumentVideo = false;
        for (int offset = 0; offset < html.length(); ) {
            final int open = html.indexOf('<', offset);
            if (open < 0) break;
            // An unterminated comment, like an unterminated tag below, stops the scan but keeps
            // the URLs found before it.
            if (html.startsWith("<!--", open)) {
                final int close = html.indexOf("-->", open + 4);
                if (close < 0) break;
                offset = close + 3;
                continue;
            }
            final int tagEnd = tagEnd(html, open + 1);
            if (tagEnd < 0) break;
            final String inside = html.substring(open + 1, tagEnd);
            offset = tagEnd + 1;
            final Matcher name = TAG_NAME.matcher(inside);
            if (!name.find()) continue;
            final String tag = name.group(2).toLowerCase(Locale.ROOT);
            final boolean opening = name.group(1).isEmpty();
            if (opening && skippedElement(tag)) {
                // Skipping raw-text content keeps markup inside scripts or templates from being
                // read as tags. If such an element never closes, the whole result is null, unlike
                // the break above.
                offset = tag.equals("template") ? skipTemplate(html, offset) : skipRawText(html, offset, tag);
                if (offset < 0) return null;
                continue;
            }
            final String attrs = inside.substring(name.end());
            if (tag.equals("video")) {
                // Each video tag resets the flag. An opening tag that is not self-closing sets it
                // and a closing tag clears it, so source tags count only between <video> and
                // </video>.
                sameDocumentVideo = opening && !inside.trim().endsWith("/");
                if (opening) addUrl(videoUrls, attribute(attrs, "src"));
            } else if (opening && tag.equals("source") && sameDocumentVideo) {
                addUrl(videoUrls, attribute(attrs, "src"));
            } else if (opening && tag.equals("a")) {
                final String href = attribute(attrs, "href");
                // Only anchors whose href passes storeId are kept, and other links are ignored.
                if (storeId(href) != null) storeUrls.add(href);
            }
        }
        final Map<String, String> result = new LinkedHashMap<String, String>();
        // Two different video URLs make the video ambiguous, so neither is reported.
        if (videoUrls.size() == 1) result.put("videoUrl", videoUrls.iterator().next());
        if (storeUrls.size() == 1) {
            final String url = storeUrls.iterator().next();
            result.put("destinationUrl", url);
            result.put("appStoreId", storeId(url));
            if ("play.google.com".equalsIgnoreCase(uri(url).getHost())) result.put("targetBundleId", storeId(url));
        }
        return result.isEmpty() ? null : Collections.unmodifiableMap(result);
    }

    private static boolean skippedElement(final String tag) {
        return tag.equals("script")
                || tag.equals("style")
                || tag.equals("iframe")
                || tag.equals("template")
                || tag.equals("noscript")
                || tag.equals("textarea")
                || tag.equals("title");
    }

    /**
     * Returns the offset just past the '>' of the matching closing tag, or -1 if there is none.
     * The name is compared ignoring case and must be followed by '>', '/' or whitespace, so
     * "</scripts" does not end a script.
     */
    private static int skipRawText(final String html, int offset, final String tag) {
        final String closing = "</" + tag;
        for (;;) {
            final int open = html.indexOf('<', offset);
            if (open < 0) return -1;
            final int end = open + closing.length();
            if (!html.regionMatches(true, open, closing, 0, closing.length())
                    || end >= html.length()
                    || (html.charAt(end) != '>'
                            && html.charAt(end) != '/'
                            && !Character.isWhitespace(html.charAt(end)))) {
                offset = open + 1;
                continue;
            }
            final int tagEnd = tagEnd(html, end);
            return tagEnd < 0 ? -1 : tagEnd + 1;
        }
    }

    /**
     * Called with offset just past an opening template, so depth starts at 1. Nested templates
     * raise it, and the close that brings it to 0 returns the offset after its '>'. Comments and
     * raw-text elements inside are skipped so their contents cannot close the template.
     */
    private static int skipTemplate(final String html, int offset) {
        int depth = 1;
        for (;;) {
            final int open = html.indexOf('<', offset);
            if (open < 0) return -1;
            if (html.startsWith("<!--", open)) {
                final int close = html.indexOf("-->", open + 4);
                if (close < 0) return -1;
                offset = close + 3;
                continue;
            }
            final int tagEnd = tagEnd(html, open + 1);
            if (tagEnd < 0) return -1;
            final Matcher name = TAG_NAME.matcher(html.substring(open + 1, tagEnd));
            offset = tagEnd + 1;
            if (!name.find()) continue;
            final String tag = name.group(2).toLowerCase(Locale.ROOT);
            final boolean opening = name.group(1).isEmpty();
            if (tag.equals("template")) {
                depth += opening ? 1 : -1;
                if (depth == 0) return offset;
            } else if (opening && skippedElement(tag)) {
                offset = skipRawText(html, offset, tag);
                if (offset < 0) return -1;
            }
        }
    }

    /**
     * Returns the index of the '>' that ends a tag begun at start, ignoring any '>' inside single
     * or double quotes. A bare '<' comes first, or no '>' appears within 8192 characters past
     * start, gives -1.
     */
    private static int tagEnd(final String html, final int start) {
        char quote = 0;
        for (int index = start; index < html.length() && index - start <= 8192; index++) {
            final char current = html.charAt(index);
            if (quote != 0) {
                if (current == quote) quote = 0;
            } else if (current == '\'' || current == '"') quote = current;
            else if (current == '>') return index;
            else if (current == '<') return -1;
        }
        return -1;
    }

    /**
     * The first attribute with the wanted name, compared case-insensitively, wins. Its value is
     * entity-decoded and trimmed: "&#x41;&amp;" becomes "A&".
     */
    private static String attribute(final String source, final String wanted) {
        final Matcher match = ATTRIBUTE.matcher(source);
        while (match.find()) {
            if (!wanted.equalsIgnoreCase(match.group(1))) continue;
            final String raw;
            if (match.group(2) != null) raw = match.group(2);
            else if (match.group(3) != null) raw = match.group(3);
            else raw = match.group(4);
            // A bare attribute with no value yields null.
            if (raw == null) return null;
            final Matcher entity = ENTITY.matcher(raw);
            final StringBuffer decoded = new StringBuffer();
            while (entity.find()) {
                final String value = entity.group(1);
                String replacement = entity.group();
                try {
                    if (value.startsWith("#")) {
                        // Numbers too large for int throw NumberFormatException, which is an
                        // IllegalArgumentException, and invalid code points are skipped. In both
                        // cases the entity text stays unchanged.
                        final int point = Integer.parseInt(
                                value.substring(value.startsWith("#x") ? 2 : 1),
                                value.startsWith("#x") ? 16 : 10);
                        if (Character.isValidCodePoint(point)) replacement = new String(Character.toChars(point));
                    } else {
                        final String[] names = {"amp", "quot", "apos", "lt", "gt"};
                        final String[] values = {"&", "\"", "'", "<", ">"};
                        for (int index = 0; index < names.length; index++) if (names[index].equals(value)) {
                            replacement = values[index];
                        }
                    }
                } catch (final IllegalArgumentException ignored) {
                }
                // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference
                // or an escape.
                entity.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
            }
            entity.appendTail(decoded);
            return decoded.toString().trim();
        }
        return null;
    }

    /**
     * Accepts only absolute http or https URIs of at most 8192 characters that have a host and no
     * user info. Anything else, including a parse failure, gives null.
     */
    private static URI uri(final String value) {
        try {
            if (value == null || value.length() > 8192) return null;
            final URI uri = new URI(value);
            if((!"https".equalsIgnoreCase(uri.getScheme())&&!"http".equalsIgnoreCase(uri.getScheme()))||uri.getHost()==null||uri.getUserInfo()!=null){return null;}
            return uri;
        } catch (final URISyntaxException ignored) {
            return null;
        }
    }

    private static void addUrl(final Set<String> values, final String value) {
        if (uri(value) != null) values.add(value);
    }

    /**
     * For Play links the path must be exactly /store/apps/details with a single id parameter. A
     * second id= pair or a decode failure gives null, and the id must look like a dotted package
     * name such as com.example.game.
     */
    private static String storeId(final String value) {
        final URI uri = uri(value);
        if (uri == null) return null;
        if ("play.google.com".equalsIgnoreCase(uri.getHost()) && "/store/apps/details".equals(uri.getPath())) {
            String result = null;
            for (final String pair : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&")) {
                if (!pair.startsWith("id=")) continue;
                if (result != null) return null;
                try { result = URLDecoder.decode(pair.substring(3), "UTF-8"); }
                catch(final Exception ignored){return null;}
            }
            return result != null && result.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? result : null;
        }

        if ("apps.apple.com".equalsIgnoreCase(uri.getHost()) || "itunes.apple.com".equalsIgnoreCase(uri.getHost())) {
            // For Apple hosts the path must contain /id followed by digits and then "/" or the end
            // of the path, so "/us/app/game/id123456" yields "123456".
            final Matcher match = Pattern.compile("/id([0-9]+)(?:/|$)").matcher(uri.getPath());
            if (match.find()) return match.group(1);
        }
        return null;
    }

    /**
     * The first class from the runtime class upward that declares the name wins, and any failure
     * gives null.
     */
    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    final Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (final NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (final Exception | LinkageError ignored) {
            return null;
        }
        return null;
    }

    /**
     * There is no setAccessible call here. getMethod finds public no-argument methods only, and
     * any failure gives null.
     */
    private static Object call(final Object target, final String name) {
        if (target == null) return null;
        try { return target.getClass().getMethod(name).invoke(target); }
        catch (final Exception | LinkageError ignored) { return null; }
    }

}
