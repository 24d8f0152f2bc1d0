/*
 * Starts and stops the on-device translation engine and decides whether the mail app should offer
 * translation. Callers pass a bit flag to initAiTranslationEngine, and the engine is destroyed
 * only when every caller has released its bit through destroyAiTranslationEngine. Once the engine
 * is ready, the supported languages are queried and loaded into LocaleHelper. The result reaches
 * the caller's Callback and the shared status code. showTranslate and supportTranslate combine the
 * user's switch, a system setting and property, the product region and the engine status.
 */
package com.huawei.aitranslation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.utils.DemoUtil;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.hiai.translation.AITranslationEngine;
import com.huawei.hiai.translation.InitCallback;

public class TranslationUtils {

    /**
     * Last recorded status. It starts at -1, becomes -2 when the package is missing, -3 after
     * destroy, or takes the engine's own code. Only 200 counts as enabled.
     */
    private static int sErrorCode = -1;

    /**
     * Bitmask of the callers that have started the engine.
     */
    private static int sInitFlag;

    /**
     * Cached lookup result. Once true, it is never checked again.
     */
    private static boolean sIsAIAppInstalled;

    private TranslationUtils() {
        // do nothing.
    }

    /**
     * init ai translation engine
     *
     * @param context the context object
     * @param flag flag each module init
     * @param callback callback of translation engine
     */
    public static void initAiTranslationEngine(final Context context, final int flag,
                                               final Callback callback) {
        LogUtils.info("transalte->TranslationUtils", "initAiTranslationEngine ");
        // engine app is not installed, report it as unsupported
        if (!isAiTranslateInstalled(context)) {
            // Because the status is no longer -1, later checks return the cached false without
            // asking PackageManager again.
            sErrorCode = -2;
            if (callback != null) {
                callback.onAiTranslationEngineSupport(false, -2);
            }
            return;
        }
        // The bit is added only after the package check passes, so a caller whose init stopped
        // early holds no bit.
        sInitFlag |= flag;
        AITranslationEngine.init(context, new InitCallback() {
            @Override
            public void onInit() {
                LogUtils.info("transalte->TranslationUtils", "onInit");
                // The language query starts only after the engine reports that it is ready.
                initTranslateLanguages(callback);
            }

            @Override
            public void onUnInit(int errorCode) {
                LogUtils.info("transalte->TranslationUtils", "onUnInit " + errorCode);
                sErrorCode = errorCode;
                if (callback != null) {
                    callback.onAiTranslationEngineSupport(false, errorCode);
                }
            }
        });
    }

    /**
     * destroy translation engine
     */
    public static void destroyAiTranslationEngine(int flag) {
        // Prevents destroying an engine that was never started.
        if (sInitFlag == 0) {
            return;
        }
        // Example: callers with flags 1 and 2 give 3. destroy(1) leaves 2 and the engine running,
        // and destroy(2) leaves 0 and destroys it.
        sInitFlag &= ~flag;
        if (sInitFlag == 0) {
            LogUtils.info("transalte->TranslationUtils", "destroy AITranslationEngine");
            AITranslationEngine.destroy();
            // Makes isTranslationEnabled false after destruction.
            sErrorCode = -3;
        }
    }

    /**
     * init the translate with language , collect supported language to list for language
     */
    private static void initTranslateLanguages(final Callback callback) {
        try {
            // On code 200 the language list is rebuilt. Any other code leaves the previous list in
            // place but still records the code.
            AITranslationEngine.setSupportCallback((callbackResult) -> {
                int errorCode = callbackResult.getErrorCode();
                LogUtils.info("transalte->TranslationUtils",
                        "onSupport, error = " + errorCode);
                boolean support = errorCode == 200;
                if (support) {
                    // The list is cleared first so that repeated answers do not add duplicates,
                    // and it is sorted once after all non-empty names are added.
                    LocaleHelper.clearLanguageList();
                    for (int i = 0; i < callbackResult.getLanguages().size(); i++) {
                        String language = callbackResult.getLanguages().get(i);
                        if (!TextUtils.isEmpty(language)) {
                            LocaleHelper.addLanguageToList(language);
                        }
                    }
                    LocaleHelper.sortLanguageToList();
                }
                // This is the only place where 200 can be stored, so isTranslationEnabled turns
                // true only after a successful language query.
                sErrorCode = errorCode;
                if (callback != null) {
                    callback.onLanguagesSupport(support, errorCode);
                }
            });
            AITranslationEngine.support(0);
        } catch (Exception e) {
            LogUtils.warn("transalte->TranslationUtils", "initTranslateLanguage, exception: "
                    + e.getClass().getSimpleName());
        }
    }

    private static boolean isAiTranslateInstalled(Context context) {
        // The lookup runs only while nothing is found and no status has been recorded yet. After a
        // failed lookup sets -2, the cached false is returned.
        if (!sIsAIAppInstalled && sErrorCode == -1) {
            sIsAIAppInstalled = isPackageInstalled(context, "com.huawei.hiai");
        }
        return sIsAIAppInstalled;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                LogUtils.info("transalte->TranslationUtils", "find AITranslationEngine");
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("transalte->TranslationUtils",
                    "the app is not installed: " + packageName);
        }
        // Reached both when the lookup throws and when it returns null info.
        sErrorCode = -2;
        return false;
    }

    /**
     * init translation engine end
     *
     * @return true, translation enable; otherwise disable
     */
    public static boolean isTranslationEnabled() {
        LogUtils.info("transalte->TranslationUtils", "translation errorCode: " + sErrorCode);
        return sErrorCode == 200;
    }

    private static boolean isAiTranslationCustomized() {
        // Both the setting and the system property must equal "true". Because the literal is on
        // the left of equals, a null read counts as false.
        return "true".equals(HwUtility.settingExGetString(HwUtils.getAppContext(),
                "email_ai_translation")) && "true".equals(HwUtility.
                operateSystemPropertiesString("ro.feature.email.ai_translation",
                        "true",
                        "get"));
    }

    /**
     * show translate or not according to translate enable
     *
     * @param context context
     * @return true, show ; otherwise not
     */
    public static boolean showTranslate(Context context) {
        boolean isEnable = TranslationPrefs.get(context).getTranslateEnable();
        LogUtils.info("transalte->TranslationUtils", "showTranslate->isEnable: " + isEnable);
        // The user's switch, which defaults to true, is checked first, so the system checks are
        // skipped when the user has turned translation off.
        if (isEnable && supportTranslate(context)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the aitranslation component is supported.
     *
     * @param context context
     * @return {@code true}if aitranslation is supported; {@code false}
     * otherwise.
     */
    public static boolean supportTranslate(Context context) {
        boolean isCustomized = isAiTranslationCustomized();
        LogUtils.info("transalte->TranslationUtils",
                "showTranslate->isCustomized: " + isCustomized);
        // Either a status of 200 or an installed engine package is enough, so translation can be
        // offered before the engine has finished starting.
        if (isCustomized && isChinaRegion() && (isTranslationEnabled()
                || isAiTranslateInstalled(context))) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the product locale region is China.
     *
     * @return {@code true} if the region is "cn", ignoring case.
     */
    public static boolean isChinaRegion() {
        String region = DemoUtil.getConfig("ro.product.locale.region");
        LogUtils.info("transalte->TranslationUtils", "isChinaRegion->region: " + region);
        // A null region returns false.
        return "cn".equalsIgnoreCase(region);
    }

    /**
     * onAiTranslationEngineSupport is only ever called with false: for a missing package or from
     * onUnInit. onLanguagesSupport reports the outcome of the language query.
     */
    public interface Callback {
        /**
         * aitranslationengine is support or unSupport bue languages
         */
        void onLanguagesSupport(boolean result, int errorCode);

        /**
         * aitranslationengine is init or unInit success
         */
        void onAiTranslationEngineSupport(boolean result, int errorCode);
    }
}
