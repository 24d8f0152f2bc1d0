// Stands in for the device vendor's TabooLocaleHelper: no language is blocked, and names come from Locale.
package com.huawei.taboo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

public class TabooLocaleHelper {
    public static ArrayList<Locale> getBlackLanguage(Context context) {
        return new ArrayList<>();
    }

    public static String getDisplayName(Locale locale, Locale displayLocale, boolean sentenceCase, Context context) {
        String name = locale.getDisplayName(displayLocale);
        return sentenceCase && !name.isEmpty() ? name.substring(0, 1).toUpperCase(displayLocale) + name.substring(1) : name;
    }
}
