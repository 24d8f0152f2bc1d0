/*
 * Keeps one static, process-wide list of translation languages and builds the source and target
 * spinner lists from it. addLanguageToList parses each code into a Locale and drops codes whose
 * language part is unusable or is in the blocked list from TabooLocaleHelper. clearLanguageList
 * resets the list, and sortLanguageToList orders it by code. The spinner getters copy the list
 * into new lists, while getTargetLanguagePos and getDefaultTargetLanguage match codes against it.
 * No locking guards the list, so filling, sorting and reading are ordered only by the callers.
 */
package com.huawei.aitranslation;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.taboo.TabooLocaleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class LocaleHelper {

    private static final String TAG = "aitanslate->LocaleHelper";

    private static final int FIRST_POS = 0;

    /**
     * Exact length a language or country part must have to survive langToLocale; a part of any
     * other length becomes an empty string.
     */
    private static final int LOCAL_STR_LENGTH = 2;

    private static final String DASH = "-";

    /**
     * Fallback locale for empty codes and for an empty target list; its language "en" is also the
     * default target code.
     */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * Accepted languages, each labelled with the raw code given to addLanguageToList; duplicates
     * are not filtered, so adding "en" twice lists it twice.
     */
    private static ArrayList<LocaleInfo> sSupportLanguageList = new ArrayList<>();

    private LocaleHelper() {
    }

    /**
     * Appends the code unless its parsed locale has no language or is blocked. "en-us" becomes
     * en_US and is kept with label "en-us", while "eng" parses to an empty language and is
     * dropped. An empty code maps to English, so it is kept with an empty label unless English is
     * blocked.
     */
    public static void addLanguageToList(String language) {
        Locale locale = toLocale(language);
        if (TextUtils.isEmpty(locale.getLanguage())) {
            return;
        }

        if (isInBlackLanguages(locale)) {
            return;
        }
        LocaleInfo info = new LocaleInfo(language, locale);
        sSupportLanguageList.add(info);
    }

    /**
     * Language must match ignoring case. A blocked entry with a script also needs the same script,
     * while one without a script blocks every script of that language. So a blocked zh-Hant stops
     * zh-Hant but not zh-Hans, and a blocked zh stops both. A null or empty block list blocks
     * nothing, and null entries are skipped.
     */
    private static boolean isInBlackLanguages(Locale locale) {
        Context context = HwUtils.getAppContext();
        ArrayList<Locale> blackLanguages = TabooLocaleHelper.getBlackLanguage(context);
        if (blackLanguages == null || blackLanguages.isEmpty()) {
            LogUtils.info(TAG, "isInBlackLanguages blackLanguages: " + blackLanguages);
            return false;
        }
        int size = blackLanguages.size();
        for (int i = 0; i < size; i++) {
            Locale languageIn = blackLanguages.get(i);
            if (languageIn == null) {
                continue;
            }

            String language = languageIn.getLanguage();
            String script = languageIn.getScript();
            boolean isInBlackLanguage = locale.getLanguage().equalsIgnoreCase(language)
                    && (TextUtils.isEmpty(script) || script.equalsIgnoreCase(locale.getScript()));
            if (isInBlackLanguage) {
                LogUtils.info(TAG, "isInBlackLanguages->language is in black : " + locale.toString());
                return true;
            }
        }
        return false;
    }

    public static void clearLanguageList() {
        sSupportLanguageList.clear();
    }

    /**
     * Sorts with LocaleInfo.compareTo, which uses case-sensitive String order of the raw codes:
     * "de" < "en" < "zh-CHS" < "zh-CHT". Each label is then logged at debug level.
     */
    public static void sortLanguageToList() {
        Collections.sort(sSupportLanguageList);
        int size = sSupportLanguageList.size();
        for(int i = 0; i < size; i++) {
            LogUtils.debug(TAG, "sortLanguageToList->info：" +
                    sSupportLanguageList.get(i).getLabel());
        }
    }


    /**
     * Null and empty codes both map to English; every other code goes through langToLocale.
     */
    private static Locale toLocale(String language) {
        if (TextUtils.isEmpty(language)) {
            return DEFAULT_LOCALE;
        } else {
            return langToLocale(language);
        }
    }


    /**
     * Splits language[-country[-variant]] at the first two dashes. Language and country survive
     * only if exactly two characters long, lower- and upper-cased. "EN-gb" gives en_GB, "pt-BR-x"
     * gives pt_BR_X, "sr-Latn" keeps only sr, and "yue" gives an empty language, which
     * addLanguageToList rejects.
     */
    private static Locale langToLocale(String lang) {
        String language;
        String country;
        String variant;
        // The generic split would turn these into plain zh, dropping the three-letter part, so
        // they are mapped to Simplified and Traditional script locales; the script then matters
        // for the blocked-language check.
        if ("zh-CHS".equalsIgnoreCase(lang)) {
            return Locale.forLanguageTag("zh-Hans");
        } else if ("zh-CHT".equalsIgnoreCase(lang)) {
            return Locale.forLanguageTag("zh-Hant");
        } else {
            LogUtils.info(TAG,"this is empty branch");
            int dashIndex = lang.indexOf(DASH);
            if (dashIndex < 0) {
                language = lang;
                country = "";
                variant = "";
            } else {
                language = lang.substring(0, dashIndex);
                int dashIndex2 = lang.indexOf(DASH, dashIndex + 1);
                if (dashIndex2 < 0) {
                    country = lang.substring(dashIndex + 1);
                    variant = "";
                } else {
                    country = lang.substring(dashIndex + 1, dashIndex2);
                    variant = lang.substring(dashIndex2 + 1);
                }
            }
            LogUtils.info(TAG,"langToLocale language： " + language + " country: " + country + " variant: " + variant);
            if (language.length() == LOCAL_STR_LENGTH) {
                language = language.toLowerCase(Locale.ENGLISH);
            } else {
                language = "";
            }

            if (country.length() == LOCAL_STR_LENGTH) {
                country = country.toUpperCase(Locale.ENGLISH);
            } else {
                country = "";
            }

            // The variant is dropped when it is empty or when both language and country were
            // discarded, so it never forms a locale by itself.
            if (variant.length() <= 0 || (language.length() != LOCAL_STR_LENGTH && country.length() != LOCAL_STR_LENGTH)) {
                variant = "";
            } else {
                variant = variant.toUpperCase(Locale.ENGLISH);
            }

            return new Locale(language, country, variant);
        }
    }

    /**
     * getSourceSpinnerList
     * 源语言下拉框列表获取，首项为自动检测，其后为不在黑名单中的支持语言
     * @param context context
     *
     * @return ArrayList
     */
    public static ArrayList<LocaleInfo> getSourceSpinnerList(Context context) {
        ArrayList<LocaleInfo> list = new ArrayList<>();
        if (context == null) {
            LogUtils.warn(TAG, "context is null, return!");
            return list;
        }
        String auto = context.getResources().getString(R.string.email_translation_automatic_detection);
        // Locale.ROOT makes getDisplayName show this localized "automatic detection" string as is,
        // not a language name.
        LocaleInfo autoInfo = new LocaleInfo(auto, Locale.ROOT);
        list.add(autoInfo);
        // The same LocaleInfo objects as the static list are added after the auto entry; a null
        // context returns an empty list with no auto entry.
        list.addAll(sSupportLanguageList);
        LogUtils.info(TAG, "getSourceSpinnerList size " + list.size());
        return list;
    }

    /**
     * getTargetSpinnerList
     * 目标语言下拉框列表获取，列表为空时默认英语
     *
     * @return ArrayList
     */
    public static ArrayList<LocaleInfo> getTargetSpinnerList() {
        ArrayList<LocaleInfo> list = new ArrayList<>();
        list.addAll(sSupportLanguageList);
        if (list.isEmpty()) {
            // The fallback entry is labelled "en", so getTargetLanguagePos can still find it by
            // that code.
            LocaleInfo mEnglishTarget = new LocaleInfo(DEFAULT_LOCALE.getLanguage(), DEFAULT_LOCALE);
            list.add(FIRST_POS, mEnglishTarget);
        }

        LogUtils.info(TAG, "getTargetSpinnerList size " + list.size());
        return list;
    }

    /**
     * getTargetLanguagePos
     * 获取翻译框目标语言设置位置
     *
     * @param targetList 翻译语言列
     * @param languageCode 语言code
     * @return 位置，未找到时返回-1
     */
    public static int getTargetLanguagePos(ArrayList<LocaleInfo> targetList, String languageCode) {
        if (targetList == null || targetList.isEmpty()) {
            LogUtils.warn(TAG, "getTargetLanguagePos targetList is empty, retrurn.");
            return -1;
        }

        if (TextUtils.isEmpty(languageCode)) {
            LogUtils.warn(TAG, "getTargetLanguagePos languageCode is empty, retrurn");
            return -1;
        }
        int listSize = targetList.size();
        for (int i = 0;i < listSize; i++) {
            // Matches the raw code label ignoring case, so "EN-us" finds "en-US"; display names
            // are never compared.
            if (languageCode.equalsIgnoreCase(targetList.get(i).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getDefaultTargetLanguage
     *
     * @param isMailPreviewBox 为true时直接返回默认语言
     * @return String
     */
    public static String getDefaultTargetLanguage(boolean isMailPreviewBox) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String script = locale.getScript();
        String country = locale.getCountry();
        if (isMailPreviewBox) {
            return DEFAULT_LOCALE.getLanguage();
        }

        // Returns the first label equal to the device language. Inside the same loop, a zh device
        // with Hans or Hant script returns "zh-CHS" or "zh-CHT", and an en-US device returns
        // "en-US", once any entry exists; these codes come from the device locale alone. With list
        // [de, en], a zh-Hans device returns "zh-CHS" on the first entry. An empty list or no
        // match returns "en".
        int size = sSupportLanguageList.size();
        for (int i = 0; i < size; i++) {
            LocaleInfo item = sSupportLanguageList.get(i);
            if (language.equalsIgnoreCase(item.getLabel())) {
                return item.getLabel();
            }
            if ("zh".equalsIgnoreCase(language)) {
                if ("HANS".equalsIgnoreCase(script)) {
                    return "zh-CHS";
                } else if ("HANT".equalsIgnoreCase(script)) {
                    return "zh-CHT";
                }
            }
            if ("en".equalsIgnoreCase(language)
                    && "US".equalsIgnoreCase(country)) {
                return "en-US";
            }
        }
        return DEFAULT_LOCALE.getLanguage();
    }

    /**
     * Pairs a label with its Locale: the raw code for languages, a localized string for the auto
     * entry. The label drives sorting and code matching, and the locale drives the shown name.
     */
    public static class LocaleInfo implements Comparable<LocaleInfo> {
        String label;

        final Locale locale;

        public LocaleInfo(String label, Locale locale) {
            this.label = label;
            this.locale = locale;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Names the locale in the device language through TabooLocaleHelper; the ROOT auto entry
         * and an empty result fall back to the label.
         */
        public String getDisplayName() {
            String displayName = label;
            if (!Locale.ROOT.equals(locale)) {
                displayName = TabooLocaleHelper.getDisplayName(locale, Locale.getDefault(), true,
                        HwUtils.getAppContext());
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = label;
            }

            return displayName;
        }

        @Override
        public int compareTo(LocaleInfo another) {
            // equals is identity, so only the same instance short-circuits to 0; distinct entries
            // with equal labels also give 0 through String.compareTo.
            if (equals(another)) {
                return 0;
            }

            return label.compareTo(another.label);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity equality is kept, so two entries built from the same code are still
            // distinct objects.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            // Spinner adapters that render items with toString therefore show the localized name,
            // not the code.
            return getDisplayName();
        }
    }
}
