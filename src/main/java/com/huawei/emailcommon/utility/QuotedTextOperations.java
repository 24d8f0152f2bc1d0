package com.huawei.emailcommon.utility;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuotedTextOperations {
    private static final String SPECIAL_FLAG = "\u0002";

    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    public static String addDirtyFlag(String content) {
        if (!hasDirtyFlag(content)) {
            content = SPECIAL_FLAG + content;
        }
        return content;
    }

    public static boolean hasDirtyFlag(String content) {
        return content == null ? false : content.startsWith(SPECIAL_FLAG);
    }

    public static String removeDirtyFlag(String content) {
        if (hasDirtyFlag(content)) {
            content = content.substring(1);
        }
        return content;
    }

    public static int getQuotedTextBegin(String content) {
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        int index = content.indexOf("<div style=\"line-height:1.5\">");
        return index < 0 ? -1 : index + 29;
    }

    public static int getQuotedTextEnd(String content, int start) {
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        return content.indexOf("<blockquote>", start);
    }

    public static String toHtml(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        Matcher matcher = NEWLINE_PATTERN.matcher(content);
        return matcher.replaceAll("<br>");
    }

    public static String updateBlockquoteTag(String quotedText) {
        if (TextUtils.isEmpty(quotedText)) {
            return quotedText;
        }
        return quotedText.replaceAll("(?i)<blockquote[\\s\\S]*?>", "<blockquote>");
    }

}
