/*
 * Helpers that read device configuration and maintain per-account preference files. Feature
 * switches call operateSystemPropertiesString, which reaches android.os.SystemProperties by
 * reflection and falls back to the caller's default on any failure. Several switches cache the
 * resulting string in a static field. Settings lookups go through operateSystemexValue, which
 * reflectively calls Settings.System getters. The preference helpers query the email provider for
 * an account's rows and build "Account-" and "Folder-" names from them. deleteRedundantPrefFiles
 * then uses those names on a background thread to delete shared_prefs files that no listed account
 * claims.
 */
package com.huawei.emailcommon.utility;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.UIProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class HwUtility {
    private static final String ACCOUNT_PERF_NAME_URI_STRING =
            "content://com.android.email.provider/account/accountPreferenceName";

    /**
     * Cached property strings: an empty value means not yet read, so a property that reads as
     * empty is fetched again on every call.
     */
    private static String sEnableCabmodeAnimationString = "";

    private static String sEnableAppCollaborationString = "";

    private static String sRFC4315UIDPlusOption = "";

    private static String sEnableSyncDraft = "";

    private static String sEnableSmimeString = "";

    private static String sEnableSmimePolicyString = "";

    private static String sAttDownloadingFlag = "";

    private static String sEnableChatMode = "";

    private static final String[] PROJECTION_ID = {"_id"};

    /**
     * Read once at class initialisation; true only when the property text is exactly "true".
     */
    public static final boolean IS_SUPPORT_RTL =
            "true".equals((String) HwUtility.operateSystemPropertiesString("ro.config.email_support_rtl",
                    "false", "get"));

    public static boolean isDeletedEnablenabled() {
        if (TextUtils.isEmpty(sAttDownloadingFlag)) {
            sAttDownloadingFlag = (String) HwUtility.operateSystemPropertiesString(
                    "ro.config.not_del_loading_eml", "false", "get");
        }
        return "true".equals(sAttDownloadingFlag);
    }

    public static boolean isEnableSmime() {
        // Unlike most switches here the default is "true", so the feature counts as enabled when
        // the property is unset or reflection fails.
        if (TextUtils.isEmpty(sEnableSmimeString)) {
            sEnableSmimeString = (String) HwUtility.operateSystemPropertiesString(
                    "ro.feature.email.smime", "true", "get");
        }
        return "true".equals(sEnableSmimeString);
    }

    public static boolean isEnableSmimePolicy() {
        if (TextUtils.isEmpty(sEnableSmimePolicyString)) {
            sEnableSmimePolicyString = (String) HwUtility.operateSystemPropertiesString(
                    "ro.config.enable_smime_policy", "false", "get");
        }
        return true;
    }

    public static boolean isEnableSyncDraft() {
        if (TextUtils.isEmpty(sEnableSyncDraft)) {
            sEnableSyncDraft = (String) HwUtility.operateSystemPropertiesString(
                    "ro.config.enable_sync_draft", "false", "get");
        }
        return true;
    }

    public static boolean isEmailPriorityEnable() {
        return true;
    }

    public static boolean isCalendarFwdEnabled(Context context) {
        // An unset setting comes back from settingExGetString as the empty string and therefore
        // counts as false.
        return "true".equals(HwUtility.settingExGetString(context, "hw_forward_popedom"));
    }

    public static boolean isPeakScheduleEnabled() {
        // Not cached: the property is read again on every call.
        return "true".equals((String) HwUtility.operateSystemPropertiesString(
                "ro.config.hw_is_peak_schedule", "false", "get"));
    }

    public static void setDialogButtonColor(AlertDialog dialog, int whichButton, int color) {
        if (null == dialog) {
            LogUtils.debug("HwUtility", "setDialogButtonColor-> null == dialog");
            return;
        }
        // A null button, for a constant the dialog has no button for, is skipped without error.
        Button button = dialog.getButton(whichButton);
        if (button != null) {
            button.setTextColor(color);
        }
    }

    /**
     * Returns the setting's text, or the empty string when the reflective call fails or yields
     * anything that is not a String, including null for an unset setting.
     */
    public static String settingExGetString(Context context, String settings) {
        Object rtnObject = HwUtility.operateSystemexValue(context, settings,
                "getString");
        if (rtnObject instanceof String) {
            return (String) rtnObject;
        }
        return "";
    }

    public static int settingExGetInt(Context context, String settings, int def) {
        // Delegates to the int overload, which returns def on reflective failure; the boxed result
        // is unboxed and logged.
        int rtnValue =
                (Integer) HwUtility.operateSystemexValue(context, settings, def, "getInt");
        LogUtils.info("HwUtility", "settingExGetInt-> rtnValue = " + rtnValue);
        return rtnValue;
    }

    /**
     * Loads Settings.System by name, creates an instance and calls the named getter with
     * (ContentResolver, String, int). Any reflective or runtime failure is logged and def is
     * returned, so callers always get their default rather than an exception.
     */
    private static Object operateSystemexValue(Context context, String key, int def, String method) {
        Object rtnResult = def;
        try {
            Class class_system = null;
            class_system = Class.forName("android.provider.Settings$System");
            Object object = class_system.newInstance();
            Method method_getter = class_system.getMethod(
                    method, new Class[] {ContentResolver.class, String.class, int.class});
            rtnResult = method_getter.invoke(object, new Object[] {context.getContentResolver(),
                    key, def});
        } catch (ClassNotFoundException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (IllegalAccessException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (InstantiationException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (InvocationTargetException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        }

        return rtnResult;
    }

    /**
     * Same lookup as the int overload, but with the two-argument (ContentResolver, String) getter
     * and a null result on failure; settingExGetString turns that null into the empty string.
     */
    private static Object operateSystemexValue(Context context, String settings, String method) {

        try {
            Class class_system = null;
            class_system = Class.forName("android.provider.Settings$System");
            Object object = class_system.newInstance();
            Method method_getter = class_system.getMethod(
                    method, new Class[] {ContentResolver.class, String.class});
            return method_getter.invoke(object, new Object[] {context.getContentResolver(),
                    settings});
        } catch (ClassNotFoundException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (InstantiationException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (IllegalAccessException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (InvocationTargetException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtility", "operateSystemexValue->e:", e);
        }
        return null;
    }

    /**
     * operation names a SystemProperties method taking (String, String); every call in this file
     * passes "get". The class object is passed as receiver, and invoke ignores the receiver when
     * the method is static. On any failure def is returned unchanged.
     */
    public static Object operateSystemPropertiesString(String item, String def, String operation) {
        Object rtnResult = def;
        try {
            Class<?> sysClass = Class.forName("android.os.SystemProperties");
            Method method_getter = sysClass.getMethod(operation, new Class[] {String.class,
                    String.class});
            rtnResult = method_getter.invoke(sysClass, item, def);
        } catch (ClassNotFoundException e) {
            LogUtils.error("HwUtility",
                    "operateSystemPropertiesString ClassNotFoundException->e:",
                    e);
        } catch (IllegalAccessException e) {
            LogUtils.error("HwUtility",
                    "operateSystemPropertiesString IllegalAccessException->e:",
                    e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("HwUtility",
                    "operateSystemPropertiesString NoSuchMethodException->e:",
                    e);
        } catch (InvocationTargetException e) {
            LogUtils.error("HwUtility",
                    "operateSystemPropertiesString InvocationTargetException->e:",
                    e);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtility",
                    "operateSystemPropertiesString RuntimeException->e:",
                    e);
        }
        return rtnResult;
    }

    /**
     * Number of 500-id pages, rounded up: 1000 ids give 2 pages, 1001 ids give 3, and a null or
     * empty array gives 0.
     */
    public static int getPages(long[] ids) {
        if (ids == null || ids.length == 0) {
            return 0;
        }
        int pages = ids.length;
        return pages % 500 == 0 ? pages / 500 : pages / 500 + 1;
    }

    public static boolean isRFC4315UIDPlusEnabled() {
        if (TextUtils.isEmpty(sRFC4315UIDPlusOption)) {
            sRFC4315UIDPlusOption = (String) HwUtility.operateSystemPropertiesString(
                    "ro.config.hw_email_rfc4315", "false", "get");
        }
        return "true".equals(sRFC4315UIDPlusOption);
    }

    public static boolean isAppCollaborationEnable() {
        if (TextUtils.isEmpty(sEnableAppCollaborationString)) {
            sEnableAppCollaborationString = (String) HwUtility.operateSystemPropertiesString(
                    "hw.feature.email.collaboration", "false", "get");
        }
        return "true".equals(sEnableAppCollaborationString);
    }

    public static boolean isCabModeEnterOrExitAnimationEnable() {
        if (TextUtils.isEmpty(sEnableCabmodeAnimationString)) {
            // Defaults to "true", so the animation stays on when the property is absent.
            sEnableCabmodeAnimationString = (String) HwUtility.operateSystemPropertiesString(
                    "hw.feature.email.enable.cabmode.animation", "true", "get");
        }
        return "true".equals(sEnableCabmodeAnimationString);
    }

    public static ArrayList<String> getOneAccountPerfName(Context context, String accountId) {
        // Type 2 builds folder names; see bulidPrefName.
        return getAccountPerfName(context, accountId, 2);
    }

    /**
     * Queries the preference-name URI with accountId as the only selection argument and turns each
     * returned row into one name of the given type. A null context or null cursor yields an empty
     * list.
     */
    public static ArrayList<String> getAccountPerfName(Context context, String accountId, int type) {
        ArrayList<String> accountPerfNames = new ArrayList<String>();
        if (context == null) {
            LogUtils.warn("HwUtility", "getAccountPerfNam->context is null and return");
            return accountPerfNames;
        }
        Uri nameUri = Uri.parse(ACCOUNT_PERF_NAME_URI_STRING);
        Cursor perfNameCursor = null;
        try {
            perfNameCursor = context.getContentResolver()
                    .query(nameUri, UIProvider.ACCOUNTS_PROJECTION, null, new String[] {accountId},
                            null);
            if (perfNameCursor == null) {
                LogUtils.warn("HwUtility", "getAccountPerfName failed with null cursor");
            } else {
                while (perfNameCursor.moveToNext()) {
                    RingtoneUtil.AccountPrefName accountPrefName =
                            new RingtoneUtil.AccountPrefName();
                    accountPrefName.restore(perfNameCursor);
                    accountPerfNames.add(bulidPrefName(accountPrefName, type));
                }
            }
        } finally {
            // Closing in finally releases the cursor even when restoring a row throws.
            if (perfNameCursor != null) {
                perfNameCursor.close();
            }
        }
        return accountPerfNames;
    }

    /**
     * Type 1 gives Account-<address>; type 2 gives Folder-<address>-<encoded server id>; any other
     * type gives the empty string. Example: type 2 with server id INBOX gives
     * Folder-<address>-SU5CT1g.
     */
    private static String bulidPrefName(RingtoneUtil.AccountPrefName accountPref, int nameType) {
        String targetPrefName = "";
        if (null == accountPref) {
            LogUtils.debug("HwUtility", "bulidPrefName-> null == accountPref");
            return "";
        }
        switch (nameType) {
            case 1:
                targetPrefName =
                        "Account" + "-" + accountPref.mAccountAddress;
                break;
            case 2:
                targetPrefName = "Folder" + "-" + accountPref.mAccountAddress + "-"
                        + buildPersistentId(accountPref.mServerId);
                break;
            default:
                break;
        }
        return targetPrefName;
    }

    /**
     * Encodes the server id as URL-safe Base64 with no padding or line breaks, so the result has
     * no '/', '+' or '=' and can sit in a file name. Bytes come from the platform default charset;
     * null input or any failure gives the empty string.
     */
    private static String buildPersistentId(String str) {
        String persistentId = "";
        if (null == str) {
            LogUtils.debug("HwUtility", "buildPersistentId->null == serverId");
            return "";
        }
        try {
            byte[] bytes = str.getBytes(Charset.defaultCharset());
            persistentId = Base64.encodeToString(bytes,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            LogUtils.error("HwUtility", "buildPersistentId Unknown exception");
        }
        return persistentId;
    }

    public static boolean enableCalendarLookback(Context context) {
        return true;
    }

    public static void deleteRedundantPrefFiles(final Context context, final List<Long> ids) {
        // Runs on a new thread and returns at once. ids is read from that thread, so the caller
        // must not change the list afterwards.
        Thread deleteRedundantEvent = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> prefNameList = getAllPerfNames(context, ids);
                deletePrefFilesExcludedList(context, prefNameList);
            }
        });
        deleteRedundantEvent.start();
    }

    /**
     * For each id, collects both its account name and its folder names, at a cost of two provider
     * queries per id.
     */
    private static ArrayList<String> getAllPerfNames(Context context, List<Long> ids) {
        ArrayList<String> prefNames = new ArrayList<String>();
        final int count = ids.size();
        for (int i = 0; i < count; ++i) {
            String accountId = Long.toString(ids.get(i));
            ArrayList<String> accountPrefNames = HwUtility.getAccountPerfName(context,
                    accountId,
                    1);
            ArrayList<String> folderPrefNames = HwUtility.getAccountPerfName(context, accountId,
                    2);
            prefNames.addAll(accountPrefNames);
            prefNames.addAll(folderPrefNames);
        }
        return prefNames;
    }

    /**
     * Deletes each file in the app's shared_prefs directory whose name starts with Folder- or
     * Account- and whose name, with ".xml" removed, is not in prefNameList; other preference files
     * are left alone. Example: Account-x.xml survives only if "Account-x" is listed.
     */
    private static void deletePrefFilesExcludedList(Context context,
            ArrayList<String> prefNameList) {
        String parentPath = context.getFilesDir().getParent();
        File destDir = new File(parentPath + "/shared_prefs/");
        File[] lastSaveFiles = destDir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read.
        if (lastSaveFiles == null) {
            return;
        }
        for (File file : lastSaveFiles) {
            String targetName = file.getName();
            if ((targetName.startsWith("Folder-")
                    || targetName.startsWith("Account-"))
                && !prefNameList.contains(targetName.replace(".xml", ""))) {
                boolean isSuccess = file.delete();
                LogUtils.debug("HwUtility", "redundant file " + file.getName() + " delete "
                        + isSuccess);
            }
        }
    }

    public static boolean isChatModeEnabled() {
        if (TextUtils.isEmpty(sEnableChatMode)) {
            Object enableChatMode = HwUtility.operateSystemPropertiesString(
                    "hw_mc.email.enable_chat_mode", "true", "get");
            // Only a String result is cached; otherwise the field stays empty and the property is
            // read again on the next call.
            if (enableChatMode instanceof String) {
                sEnableChatMode = (String) enableChatMode;
            }
        }
        if ("true".equals(sEnableChatMode)) {
            return true;
        }
        return false;
    }
}
