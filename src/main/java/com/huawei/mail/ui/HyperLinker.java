package com.huawei.mail.ui;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns web addresses, mail addresses and phone numbers in the text of an HTML mail body into
 * links.
 */
public final class HyperLinker {
    /** The text between two tags of an HTML body, e.g. "hello" in "&lt;p&gt;hello&lt;/p&gt;". */
    public static final Pattern HTML_CONTENT_PATTERN = Pattern.compile("(?<=>)[^<>]+(?=<)");
    public static final Pattern WEB_URL = Patterns.WEB_URL;
    /** Phone numbers of 7 to 20 digits, with optional +, spaces, dots, hyphens and brackets. */
    public static final Pattern WEB_PHONE = Pattern.compile("\\+?\\(?\\d[\\d\\s.()\\-]{5,22}\\d");
    /** Dates such as 2024-05-01, 2024/5/1 or 01.05.2024, which must not be taken for phone numbers. */
    public static final Pattern DATE_PATTERN = Pattern.compile(
            "\\b(\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}|\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{4})\\b");

    private static final Pattern LINK_OR_PLAIN = Pattern.compile("<a\\s[^>]*>.*?</a>", Pattern.CASE_INSENSITIVE);

    private HyperLinker() {
    }

    /** Links the web and mail addresses in text. */
    public static String link(String text) {
        return replaceOutsideLinks(text, Patterns.EMAIL_ADDRESS, "mailto:",
                (s) -> replaceOutsideLinks(s, WEB_URL, "", null));
    }

    /** Links the phone numbers in text that are not dates. */
    public static String highlightBody(String text) {
        return replaceOutsideLinks(text, WEB_PHONE, "tel:", null);
    }

    private interface Next {
        String apply(String plain);
    }

    /** Wraps each match of pattern in an anchor, skipping text already inside an anchor. */
    private static String replaceOutsideLinks(String text, Pattern pattern, String scheme, Next next) {
        final StringBuilder out = new StringBuilder(text.length());
        final Matcher anchors = LINK_OR_PLAIN.matcher(text);
        int start = 0;
        while (anchors.find()) {
            out.append(linkPlain(text.substring(start, anchors.start()), pattern, scheme, next));
            out.append(anchors.group());
            start = anchors.end();
        }
        out.append(linkPlain(text.substring(start), pattern, scheme, next));
        return out.toString();
    }

    private static String linkPlain(String plain, Pattern pattern, String scheme, Next next) {
        final StringBuilder out = new StringBuilder(plain.length());
        final Matcher m = pattern.matcher(plain);
        int start = 0;
        while (m.find()) {
            final String found = m.group();
            if (pattern == WEB_PHONE && DATE_PATTERN.matcher(found).find()) {
                continue;
            }
            final String before = plain.substring(start, m.start());
            out.append(next != null ? next.apply(before) : before);
            String target = scheme + found;
            if (pattern == WEB_URL && !found.contains("://")) {
                target = "http://" + found;
            } else if (pattern == WEB_PHONE) {
                target = scheme + found.replaceAll("[\\s.()\\-]", "");
            }
            out.append("<a href=\"").append(target).append("\">").append(found).append("</a>");
            start = m.end();
        }
        final String rest = plain.substring(start);
        out.append(next != null ? next.apply(rest) : rest);
        return out.toString();
    }
}
