package com.huawei.aitranslation;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.mail.utils.Utils;
import com.huawei.android.os.BuildEx;

/**
 * Process-wide store for translation settings, kept in one private preferences file. Every setter
 * writes through one shared editor and applies asynchronously.
 */
public class TranslationPrefs {

    /**
     * This is created once. Later calls to get() ignore their context argument.
     */
    private static TranslationPrefs sInstance;

    private final SharedPreferences mSharedPreferences;
    private final SharedPreferences.Editor mEditor;
    private final Context mContext;

    private TranslationPrefs(Context context) {
        // The application context is kept so that the singleton does not hold an activity.
        mContext = context.getApplicationContext();
        mSharedPreferences = context.getSharedPreferences(
                PreferenceKeys.TRANSLATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // One editor is reused for every write. Each setter calls apply(), so no edit is left
        // pending between calls.
        mEditor = mSharedPreferences.edit();
    }

    public static synchronized TranslationPrefs get(Context context) {
        if (null == sInstance) {
            sInstance = new TranslationPrefs(context);
        }
        return sInstance;
    }

    /**
     * set the current check mail language
     * @param accountId account id
     * @param language current language when check mail
     */
    public void setSrcLanguageWhenCheckMail(long accountId, String language) {
        // The source language is stored under the bare account id in the same file as the named
        // keys below. For example, account 7 uses key "7".
        mEditor.putString(String.valueOf(accountId), language).apply();
    }

    /**
     * get the language when check mail to Reply
     * @param accountId account id
     * @return the language when check mail
     */
    public String getSrcLanguageWhenReply(long accountId) {
        // Returns "" when nothing has been stored for this account.
        return mSharedPreferences.getString(String.valueOf(accountId), "");
    }

    /**
     * remove the language when exit check mail
     * @param accountId account id
     */
    public void removeSrcLanguageWhenExitMail(long accountId) {
        mEditor.remove(String.valueOf(accountId)).apply();
    }

    /**
     * set the target language when translating for email check
     * @param language target language
     */
    public void setTargetLanguageForCheckMail(String language) {
        mEditor.putString(PreferenceKeys.TRANSLATE_MAIL_TARGET_FOR_CHECKMAIL, language).apply();
    }

    /**
     * get the saved target language when translating for email check
     * @return target language name, for example, en, zh ...
     */
    public String getTargetLanguageForCheckMail() {
        // While no language is saved, the default is computed on every read and is never written
        // back.
        return mSharedPreferences.getString(PreferenceKeys.TRANSLATE_MAIL_TARGET_FOR_CHECKMAIL,
                LocaleHelper.getDefaultTargetLanguage(false));
    }

    /**
     * set the target language for editing mail when translate
     * @param language target language
     */
    public void setTargetLanguageForEditMail(String language) {
        mEditor.putString(PreferenceKeys.TRANSLATE_MAIL_TARGET_FOR_EDITMAIL, language).apply();
    }

    /**
     * get the saved target language when translate for editing email when necessary
     * @return target language name, for example, en, zh ...
     */
    public String getTargetLanguageForEditMail() {
        return mSharedPreferences.getString(PreferenceKeys.TRANSLATE_MAIL_TARGET_FOR_EDITMAIL,
                LocaleHelper.getDefaultTargetLanguage(true));
    }

    /**
     * should notify the translate statement warning
     * @return true, should display warning; otherwise, not
     */
    public boolean shouldNotifyTranslateWarning() {
        return !isAgreeTranslateStatement();
    }

    /**
     * Returns whether the warning should still be shown, based on the keys of older versions.
     */
    @SuppressWarnings("deprecation")
    private boolean shouldNotifyBasedOnHistoryPro() {
        final boolean shouldNotify;
        long versionCode = Utils.getVersionCode(mContext);

        // Builds at or above this version code read the newer key, and older builds read the older
        // key. Both default to true, which means the warning is shown.
        if (versionCode >= 901000302) {
            shouldNotify = mSharedPreferences.getBoolean(
                    PreferenceKeys.NO_LONGER_NOTIFY_TRANSLATE_WARNING_VERSION_2, true);
        } else {
            shouldNotify = mSharedPreferences.getBoolean(
                    PreferenceKeys.NO_LONGER_NOTIFY_TRANSLATE_WARNING_VERSION_1, true);
        }
        // A stored "no longer notify" is migrated into the agreement key. Later reads then find
        // that key through contains() and skip this fallback.
        if (!shouldNotify) {
            setAgreeTranslateStatement(true);
        }
        return shouldNotify;
    }

    /**
     * Get setting of whether to enable translate function.
     * Translate function should be enabled as default behavior.
     */
    public boolean getTranslateEnable() {
        return mSharedPreferences.getBoolean(PreferenceKeys.TRANSLATE_ENABLE, true);
    }

    /**
     * Set translate function as disabled or enabled.
     *
     * @param enable boolean.
     */
    public void setTranslateEnable(boolean enable) {
        mEditor.putBoolean(PreferenceKeys.TRANSLATE_ENABLE, enable).apply();
    }

    /**
     * Gets the total count num of the use times of translate.
     */
    public int getTotalCount() {
        return mSharedPreferences.getInt(PreferenceKeys.TRANSLATE_TOTAL_COUNT, 0);
    }

    /**
     * Sets the count num for use of translate.
     *
     * @param count int.
     */
    public void setTotalCount(int count) {
        mEditor.putInt(PreferenceKeys.TRANSLATE_TOTAL_COUNT, count).apply();
    }

    /**
     * Gets the last time when parent display translate enable pop-up window.
     */
    public long getLastTime() {
        return mSharedPreferences.getLong(PreferenceKeys.TRANSLATE_LAST_TIME, 0L);
    }

    /**
     * Sets the time for last time to recommend translating function with pop-up-window.
     *
     * @param lastTime long.
     */
    public void setLastTime(long lastTime) {
        mEditor.putLong(PreferenceKeys.TRANSLATE_LAST_TIME, lastTime).apply();
    }

    /**
     * Get switch state for recommending translate func with pop-up-window.
     * The pop-up window will only show once.
     */
    public boolean hookShowPop() {
        // Returns true only the first time it is called for this preferences file. The count is
        // set to 1 at once, so every later call returns false.
        int tipUpCount = mSharedPreferences.getInt(PreferenceKeys.TRANSLATE_TIPUP_COUNT, 0);
        if (tipUpCount == 0) {
            mEditor.putInt(PreferenceKeys.TRANSLATE_TIPUP_COUNT, 1).apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the answer of the translation notice: false once the user agreed (the warning is not
     * shown again), true when the agreement is withdrawn.
     */
    public void setNoLongerNotifyTranslateWarning(boolean isNotify) {
        mEditor.putBoolean(PreferenceKeys.NO_LONGER_NOTIFY_TRANSLATE_WARNING_VERSION_2, isNotify).apply();
        saveStatementAgreeRecord(!isNotify);
    }

    /**
     * used for saving the transmit statement agree record
     * @param agree true, agree; otherwise disagree
     */
    private void setAgreeTranslateStatement(boolean agree) {
        mEditor.putBoolean(PreferenceKeys.AGREE_TRANSLATE_STATEMENT, agree).apply();
    }

    /**
     * query this user whether agree transmit statement for translate
     * @return true, agree; otherwise disagree
     */
    public boolean isAgreeTranslateStatement() {
        //for upgrade, the low version doesn't record the statement user process, should
        //ask him again
        int statementVersion = mSharedPreferences.getInt(PreferenceKeys.TRANSLATE_STATEMENT_VERSION, 0);
        // Below SDK level 25, an agreement stored before statement version 2 does not count. The
        // user must agree again through saveStatementAgreeRecord.
        if (BuildEx.VERSION.EMUI_SDK_INT < 25 && statementVersion < 2) {
            return false;
        }
        boolean result = mSharedPreferences.getBoolean(PreferenceKeys.AGREE_TRANSLATE_STATEMENT, false);
        // The getBoolean default cannot tell "disagreed" from "never asked", so contains() decides
        // whether the fallback is used.
        if (!mSharedPreferences.contains(PreferenceKeys.AGREE_TRANSLATE_STATEMENT)) {
            //no record yet, fall back to the keys of older versions
            result = !shouldNotifyBasedOnHistoryPro();
        }
        return result;
    }

    /**
     * used for recording the concrete statement agree record and operated time
     */
    private void setStatementOperateTime(long time) {
        mEditor.putLong(PreferenceKeys.TRANSLATE_STATEMENT_OPERATED_TIME, time);
        mEditor.apply();
    }

    /**
     * save the statement operate process need to be recorded
     * @param agree the user agree the statement
     */
    public void saveStatementAgreeRecord(boolean agree) {
        // The version is written with the answer so that the SDK-level check in
        // isAgreeTranslateStatement passes afterwards. Each of the three writes applies
        // separately.
        setAgreeTranslateStatement(agree);
        setCurrentStatementVersion();
        // The operated time is stored as wall-clock milliseconds.
        setStatementOperateTime(System.currentTimeMillis());
    }

    /**
     * record the current statement version
     */
    private void setCurrentStatementVersion() {
        int savedVersion = mSharedPreferences.getInt(
                PreferenceKeys.TRANSLATE_STATEMENT_VERSION, 0);
        // This only raises the stored version to 2. A higher stored value is left as it is.
        if (savedVersion < 2) {
            mEditor.putInt(PreferenceKeys.TRANSLATE_STATEMENT_VERSION, 2).apply();
        }
    }

    /**
     * preference keys.
     */
    public static final class PreferenceKeys {
        private static final String TRANSLATE_ENABLE = "translate_switch_enable";

        private static final String TRANSLATE_TIPUP_COUNT = "translate_tipup_count";

        private static final String TRANSLATE_TOTAL_COUNT = "translate_total_count";

        private static final String TRANSLATE_LAST_TIME = "translate_last_time";

        private static final String TRANSLATE_MAIL_TARGET_FOR_CHECKMAIL =
                "check_mail_target_language";

        private static final String TRANSLATE_MAIL_TARGET_FOR_EDITMAIL =
                "edit_mail_target_language";

        // Shared preferences file name.
        private static final String TRANSLATION_SHARED_PREFERENCES = "Ai_Translate";

        private static final String NO_LONGER_NOTIFY_TRANSLATE_WARNING_VERSION_1 =
                "no-longer-notify-translate-warning";

        private static final String NO_LONGER_NOTIFY_TRANSLATE_WARNING_VERSION_2 =
                "no-longer-notify-translate-warning-20181115";

        private static final String AGREE_TRANSLATE_STATEMENT = "agree_translate_statement";

        private static final String TRANSLATE_STATEMENT_VERSION = "translate_statement_version";

        private static final String TRANSLATE_STATEMENT_OPERATED_TIME =
                "translate_statement_time";
    }
}
