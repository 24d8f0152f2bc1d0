/*
 * Runs four regex passes in order over the HTML and returns the result; null input gives null.
 */
package com.android.mail.utils;

import java.util.regex.Pattern;

/** Removes what may run or load on its own from HTML: scripts, frames, objects and event handlers. */
public final class HtmlSanitizer {
    private static final Pattern BLOCKS = Pattern.compile(
            "(?is)<(script|iframe|frame|frameset|object|embed|applet|style)\\b.*?(</\\1\\s*>|$)");
    private static final Pattern SINGLE_TAGS = Pattern.compile("(?i)<(meta|link|base|form|input)\\b[^>]*>");
    private static final Pattern HANDLERS = Pattern.compile(
            "(?i)(?:\\s|(?<=<[a-z][^\\s/>]{0,30}|[^=\\s][\"']|[\\s/])/)+on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    private static final Pattern JS_URLS = Pattern.compile(
            "(?i)(href|src)\\s*=\\s*(\"\\s*javascript:[^\"]*\"|'\\s*javascript:[^']*'|javascript:[^\"'>\\s]*)");

    private HtmlSanitizer() {
    }

    public static String sanitizeHtml(String html) {
        if (html == null) {
            return null;
        }
        // Whole blocks go first so tags and handlers inside them vanish with them; an unclosed
        // block is cut to the end of the text.
        String result = BLOCKS.matcher(html).replaceAll("");
        result = SINGLE_TAGS.matcher(result).replaceAll("");
        result = HANDLERS.matcher(result).replaceAll("");
        // A javascript: href or src value becomes "#", keeping the attribute name as written
        // through group 1.
        return JS_URLS.matcher(result).replaceAll("$1=\"#\"");
    }
}
