/*
 * Prepares text for the translation engine and reads its answers. On the way out,
 * getTranslateItems splits a mail body into cleaned, non-empty lines, stopping once a character or
 * line budget is used up. On the way back, getTranslatedItems collects the translated strings in
 * the engine's order, and processTranslatedText keeps only the first line of one translated
 * string. The class has no state, so every method can be called from any thread.
 */
package com.huawei.aitranslation;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.hiai.translation.IDesTextBean;
import com.huawei.hiai.translation.ITranslationResponse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationTextParser {

    /**
     * max num of sentences before the list is cut off
     */
    private static final int MAX_NUM_SENT = 99;

    /**
     * max total num of chars of all sentences.
     */
    private static final int MAX_NUM_CHAR_SENT = 2000;

    /**
     * With DOTALL the group runs from the first line break to the end of the string, so a
     * replacement removes everything after the first line.
     */
    private static final Pattern PATTERN_LF = Pattern.compile("(\\n.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern PATTERN_EMPTY = Pattern.compile("(\\s+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private TranslationTextParser() {
    }

    /**
     * Example: "Hello\nWorld\n" becomes "Hello"; text with no line break is returned unchanged.
     */
    public static String processTranslatedText(String translatedText) {
        final Matcher hit = PATTERN_LF.matcher(translatedText);

        return hit.find() ? hit.replaceAll("") : translatedText;
    }

    /**
     * Splits the text into the items to be translated.
     *
     * @param text string need to split into items.
     * @return items user need to call translate results
     */
    public static ArrayList<String> getTranslateItems(String text) {
        ArrayList<String> items = new ArrayList<String>();
        if (TextUtils.isEmpty(text)) {
            return items;
        }
        LogUtils.debug("translate->TranslationTextParser", "getTranslateItems translateText : " + text);
        // The limit -1 keeps trailing empty strings, but the loop skips them because they trim to
        // length 0.
        String[] paragraphs = text.split("[\\n]", -1);
        int totalLength = 0;
        // Traverse all lines according to line break \n.
        for (String paragraph : paragraphs) {
            final Matcher m = PATTERN_EMPTY.matcher(paragraph);
            // Any run of whitespace, including tabs and carriage returns, becomes one space before
            // trimming, so blank or space-only lines are dropped.
            paragraph = m.replaceAll(" ").trim();
            int length = paragraph.length();
            if (length == 0) {
                continue;
            }

            //Total char count is greater than MAX_NUM_CHAR_SENT - 3
            totalLength += length;
            // The budget is 1997 characters, leaving room for "...". Example: 1990 characters
            // already taken and a 20-character line gives 2010, so the line is cut to 7 characters
            // and "..." is added, for exactly 2000.
            if (totalLength > MAX_NUM_CHAR_SENT - 3) {
                paragraph = paragraph.substring(0, (MAX_NUM_CHAR_SENT - 3) - (totalLength - length));
                String strReport = new StringBuilder(paragraph).append("...").toString();
                items.add(strReport);
                totalLength = totalLength - length + strReport.length();
                break;
            }

            // This check runs after the length check. When 99 items are already stored, the
            // current line gets "..." and the rest of the text is dropped.
            if (items.size() == MAX_NUM_SENT) {
                paragraph = new StringBuilder(paragraph).append("...").toString();
                items.add(paragraph);
                break;
            }

            items.add(paragraph);
        }

        LogUtils.info("translate->TranslationTextParser", "getTranslateItems totalLength: " + totalLength
                + " list size: " + items.size());
        // The list holds at most 100 items here.
        items.trimToSize();
        return items;
    }

    public static ArrayList<String> getTranslatedItems(ITranslationResponse translatedBean) {
        LogUtils.info("translate->TranslationTextParser", "getTranslatedItems oriLanguage: "
                + translatedBean.getOriLanguage() + " desLanguage: " + translatedBean.getDesLanguage());
        int desTextSize = translatedBean.getDesTexts().size();
        LogUtils.info("translate->TranslationTextParser", "getTranslatedItems->size: " + desTextSize);
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < desTextSize; i++) {
            IDesTextBean bean = translatedBean.getDesTexts().get(i);
            // Null entries are skipped, so the result can be shorter than the engine's list.
            if (bean == null) {
                continue;
            }
            LogUtils.debug("translate->TranslationTextParser", "getTranslatedItems destText: " + bean.getDesText());
            items.add(bean.getDesText());
        }
        return items;
    }
}
