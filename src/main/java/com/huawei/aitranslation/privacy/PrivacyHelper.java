/*
 * Builds the privacy-statement URLs the privacy screens load. getPrivacyUrl returns a query string
 * appended to a caller-given root. It uses a fixed country and branch, a language code read from
 * the device locale, a content tag and, optionally, a version. getOobePrivacyUrl instead points at
 * a local HTML asset, adding a language suffix only when the device language is one of six
 * supported codes. Both routes share getLanguageCode, which reads the default Locale on every
 * call, so the result follows the current system language.
 */
package com.huawei.aitranslation.privacy;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.util.Locale;

public class PrivacyHelper {
    public static final String APP_NAME = "HwEmailHm";

    /**
     * Version sent by getDefaultPrivacyUrl; DEFAULT_EMAIL_VERSION is a separate value and is not
     * used in this class.
     */
    public static final String DEFAULT_VERSION = "20211225";
    public static final String DEFAULT_COUNTRY_CODE = "CN";
    public static final String DEFAULT_BRANCH_ID = "0";
    public static final String CONTENT_TAG_DI = "di";
    public static final String DEFAULT_CONTENT_TAG = "default";
    /**
     * PrivacyResponse compares the errorCode field of the server reply with SUCCESS_CODE, and uses
     * ERR_CODE when no usable code exists.
     */
    public static final int ERR_CODE = -1;
    public static final int SUCCESS_CODE = 0;
    public static final int EMAIL_AGREE_TYPE = 10065;
    public static final int TRANSLATE_AGREE_TYPE = 10317;
    public static final String DEFAULT_EMAIL_VERSION = "20220712";
    /**
     * Content type that PrivacyRequest sets on the POST body.
     */
    public static final String REQUEST_CONTENT_VALUE = "application/json; charset=UTF-8";
    private static final String OOBE_FILE_NAME = "privacy-statement";
    private static final String OOBE_FILE_EXTENSION = ".htm";
    private static final String OOBE_ROOT = "file:android_asset/html/";
    private static final String PARAM_COUNTRY_TAG = "country=";
    private static final String PARAM_BRANCHID_TAG = "branchid=";
    private static final String PARAM_CONTENT_TAG = "contenttag=";
    private static final String PARAM_LANGUAGE_TAG = "language=";
    private static final String PARAM_VERSION_TAG = "version=";
    private static final String TW_TAG = "TW";
    private static final String HK_TAG = "HK";
    private static final String ZH_HANT_TAG = "zh-Hant";
    private static final String LOGICAL_OPERATORS = "&";
    private static final String DASH_OPERATORS = "-";

    /**
     * Kept in lowercase because getLanguageCodeOfOobe lowercases the device code before matching
     * against them.
     */
    private static final String OOBE_ZH_CN_TAG = "zh-cn";
    private static final String OOBE_ZH_TW_TAG = "zh-tw";
    private static final String OOBE_EN_US_TAG = "en-us";
    private static final String OOBE_ZH_HK_TAG = "zh-hk";
    private static final String OOBE_BO_CN_TAG = "bo-cn";
    private static final String OOBE_UG_CN_TAG = "ug-cn";

    private static final String TAG = "PrivacyUtils";

    private PrivacyHelper() {
    }

    /**
     * The root is used verbatim, with "country=" appended directly, so it must already end where a
     * query parameter can start. For a zh-CN device and tag "di" the result is root +
     * "country=CN&language=zh-cn&branchid=0&contenttag=di".
     */
    public static String getPrivacyUrl(String root, String contentTag) {
        // The country is always CN, whatever the device region is; only the language part follows
        // the locale.
        String countryCode = DEFAULT_COUNTRY_CODE;
        StringBuilder url = new StringBuilder()
                .append(root)
                .append(PARAM_COUNTRY_TAG)
                .append(countryCode)
                .append(LOGICAL_OPERATORS)
                .append(PARAM_LANGUAGE_TAG)
                .append(getLanguageCode())
                .append(LOGICAL_OPERATORS)
                .append(PARAM_BRANCHID_TAG)
                .append(DEFAULT_BRANCH_ID)
                .append(LOGICAL_OPERATORS)
                .append(PARAM_CONTENT_TAG)
                .append(contentTag);
        return url.toString();
    }

    /**
     * Adds "&version=" plus the given version after the four parameters from the two-argument
     * overload, so version is always the last parameter.
     */
    public static String getPrivacyUrl(String root, String contentTag, String version) {
        LogUtils.info(TAG, "init url");
        StringBuilder url = new StringBuilder()
                .append(getPrivacyUrl(root, contentTag))
                .append(LOGICAL_OPERATORS)
                .append(PARAM_VERSION_TAG)
                .append(version);
        return url.toString();
    }

    public static String getDefaultPrivacyUrl(String root) {
        return getPrivacyUrl(root, DEFAULT_CONTENT_TAG, DEFAULT_VERSION);
    }

    /**
     * For a zh-CN device this gives "file:android_asset/html/privacy-statement-zh-cn.htm". For an
     * unsupported locale such as fr-FR it gives the unsuffixed
     * "file:android_asset/html/privacy-statement.htm".
     */
    public static String getOobePrivacyUrl() {
        LogUtils.info(TAG, "init url");
        String languageCode = getLanguageCodeOfOobe();
        StringBuilder url = new StringBuilder()
                .append(OOBE_ROOT)
                .append(OOBE_FILE_NAME);
        // An empty code means the locale is not in the supported list, so the generic file without
        // a suffix is used.
        if (!TextUtils.isEmpty(languageCode)) {
            url.append(DASH_OPERATORS).append(languageCode);
        }
        url.append(OOBE_FILE_EXTENSION);
        return url.toString();
    }

    private static String getLanguageCodeOfOobe() {
        // getLanguageCode can return "zh-HK" with an uppercase country, so lowercasing is needed
        // for it to match "zh-hk". Any code outside the six cases below maps to "".
        String languageAndCountry = getLanguageCode().toLowerCase(Locale.ENGLISH);
        switch (languageAndCountry) {
            case OOBE_ZH_CN_TAG :
                return OOBE_ZH_CN_TAG;
            case OOBE_ZH_TW_TAG :
                return OOBE_ZH_TW_TAG;
            case OOBE_EN_US_TAG :
                return OOBE_EN_US_TAG;
            case OOBE_BO_CN_TAG :
                return OOBE_BO_CN_TAG;
            case OOBE_UG_CN_TAG :
                return OOBE_UG_CN_TAG;
            case OOBE_ZH_HK_TAG :
                return OOBE_ZH_HK_TAG;
            default :
                return "";
        }
    }

    /**
     * Returns language, dash, lowercased country, e.g. "en-us". With no country the result ends in
     * a bare dash, such as "en-". A Traditional Chinese locale outside Taiwan and Hong Kong is
     * redirected to Hong Kong.
     */
    private static String getLanguageCode() {
        Locale device = Locale.getDefault();
        String languageAndCountry = device.getLanguage() + DASH_OPERATORS
                + toLowerCase(device.getCountry());
        String deviceLanguageTag = device.toLanguageTag();
        // Example: zh-Hant-MO has country MO, so the result becomes "zh-HK". zh-Hant-TW keeps the
        // normal branch value "zh-tw". Note that the HK value is not lowercased, unlike the normal
        // branch.
        if (!TextUtils.isEmpty(deviceLanguageTag) && deviceLanguageTag.contains(ZH_HANT_TAG)) {
            String country = device.getCountry();
            if (!TW_TAG.equals(country) && !HK_TAG.equals(country)) {
                languageAndCountry = device.getLanguage() + DASH_OPERATORS + HK_TAG;
            }
        }
        return languageAndCountry;
    }

    private static String toLowerCase(String country) {
        // Null or empty country yields "" rather than throwing.
        if (TextUtils.isEmpty(country)) {
            return "";
        }
        return country.toLowerCase(Locale.ENGLISH);
    }
}
