package com.android.emailcommon.utility;

import android.text.Html;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Snippets, search text and small HTML edits of message bodies. */
public class TextUtilities {
    /** The longest snippet kept for a message. */
    public static final int MAX_SNIPPET_LENGTH = 200;
    private static final Pattern STYLE_OR_SCRIPT = Pattern.compile(
            "(?is)<(style|script|head|title)[^>]*>.*?</\\1\\s*>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern WHITESPACE = Pattern.compile("[\\s\\u00a0]+");
    private static final Pattern BLOCKQUOTE_TAG = Pattern.compile("(?i)</?blockquote[^>]*>");
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(</body\\s*>|$)");
    private static final Pattern SIGNATURE_DIV = Pattern.compile(
            "(?is)<div id=\"hw_signature\">.*?</div>");
    private static final String HIGHLIGHT_END = "</span>";
    private static final Pattern HIGHLIGHT_SKIP = Pattern.compile(
            "(?is)<(style|script|head|title)\\b[^>]*>.*?</\\1\\s*>|<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("(?i)&#?[a-z0-9]+;");

    private static String sHighlightColor = "#ffff00";

    public static void setHighlightColor(String color) {
        sHighlightColor = color;
    }

    /** The text of an HTML body: no tags, styles or scripts, entities decoded. */
    private static String htmlToText(String html) {
        String text = STYLE_OR_SCRIPT.matcher(html).replaceAll(" ");
        text = TAG.matcher(text).replaceAll(" ");
        return Html.fromHtml(text.replace("&nbsp;", " "), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    private static String collapse(String text, int maxLength) {
        String s = WHITESPACE.matcher(text).replaceAll(" ").trim();
        return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public static String makeSnippetFromHtmlText(String html) {
        return html == null ? null : collapse(htmlToText(html), MAX_SNIPPET_LENGTH);
    }

    public static String makeSnippetFromPlainText(String text) {
        return text == null ? null : collapse(text, MAX_SNIPPET_LENGTH);
    }

    /** All the text of an HTML body, for full-text search. */
    public static String makeSearchContentFromHtmlText(String html) {
        return html == null ? null : collapse(htmlToText(html), 0);
    }

    public static String makeSearchContentFromPlainText(String text) {
        return text == null ? null : collapse(text, 0);
    }

    /** Removes blockquote tags, keeping what they quote. */
    public static String excludeBlockquoteTag(String html) {
        return html == null ? null : BLOCKQUOTE_TAG.matcher(html).replaceAll("");
    }

    /** What is inside the body element, or the whole text when there is none. */
    public static String getHtmlInBody(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = BODY.matcher(html);
        return m.find() ? m.group(1) : html;
    }

    /** The body up to the quoted message: the first blockquote or the line of the quote header text. */
    public static String excludeMsgQuotedText(String html, String quotedMessageText) {
        if (html == null) {
            return null;
        }
        int end = html.length();
        int quote = html.toLowerCase(Locale.US).indexOf("<blockquote");
        if (quote >= 0) {
            end = quote;
        }
        if (!TextUtils.isEmpty(quotedMessageText)) {
            int header = html.indexOf(quotedMessageText);
            if (header >= 0 && header < end) {
                // The header line ("-------- " text " --------") starts after the tag or break before it.
                end = Math.max(html.lastIndexOf('>', header), html.lastIndexOf('\n', header)) + 1;
            }
        }
        return html.substring(0, end);
    }

    /** Removes the app's signature: its signature block, or the text after a "-- " line. */
    public static String excludeHuaweiSignature(String text) {
        if (text == null) {
            return null;
        }
        String s = SIGNATURE_DIV.matcher(text).replaceAll("");
        int sig = s.indexOf("\n-- \n");
        return sig >= 0 ? s.substring(0, sig) : s;
    }

    /**
     * Marks each occurrence of each query word in the text of the HTML (not inside tags) with
     * the highlight color.
     */
    public static String highlightTermsInHtml(String html, String query) {
        if (TextUtils.isEmpty(html) || TextUtils.isEmpty(query)) {
            return html;
        }
        StringBuilder terms = new StringBuilder();
        for (String term : query.trim().split("\\s+")) {
            if (term.length() > 0) {
                terms.append(terms.length() == 0 ? "" : "|").append(Pattern.quote(term));
            }
        }
        if (terms.length() == 0) {
            return html;
        }
        Pattern termPattern = Pattern.compile(terms.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String start = "<span style=\"background-color: " + sHighlightColor + "\">";
        StringBuilder out = new StringBuilder(html.length() + 64);
        Matcher tags = HIGHLIGHT_SKIP.matcher(html);
        int pos = 0;
        while (pos < html.length()) {
            int tagStart = tags.find(pos) ? tags.start() : html.length();
            String text = html.substring(pos, tagStart);
            Matcher m = termPattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                if (!splitsEntity(text, m.start(), m.end())) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(start + m.group() + HIGHLIGHT_END));
                }
            }
            m.appendTail(sb);
            out.append(sb);
            if (tagStart < html.length()) {
                out.append(tags.group());
                pos = tags.end();
            } else {
                pos = tagStart;
            }
        }
        return out.toString();
    }

    /** Whether start or end falls inside a character reference of text, as "amp" in "&amp;". */
    private static boolean splitsEntity(String text, int start, int end) {
        Matcher e = ENTITY.matcher(text);
        while (e.find()) {
            if ((start > e.start() && start < e.end()) || (end > e.start() && end < e.end())) {
                return true;
            }
        }
        return false;
    }
}
