package com.huawei.emailcommon.utility;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/** Pinyin of Chinese text, for sort keys and search, through ICU's Han-Latin transliteration. */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    private HanziToPinyin() {
        mTransliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /** The sort key of s: Chinese characters as upper-case pinyin, the rest as it is. */
    public String getString(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return mTransliterator.transliterate(s).toUpperCase(Locale.ENGLISH);
    }

    /** The pinyin of s, one syllable per Chinese character, separated by spaces. */
    public String getFullPinYinWithSeparator(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return mTransliterator.transliterate(s).trim().replaceAll("\\s+", " ");
    }
}
