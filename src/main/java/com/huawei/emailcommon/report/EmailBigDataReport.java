/*
 * Builds small key:value text messages that describe user actions, account settings and storage
 * sizes, and hands each one to the private report method along with an event id. report picks one
 * of two backends based on the SDK level read from BuildEx. Public methods that take a Context
 * pass it straight through. The others use the static context stored by setAppContext, so that
 * method has to be called before any of them. Numbers are formatted under a fixed locale, and most
 * string values are double-quoted through formatStringValue.
 */
package com.huawei.emailcommon.report;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BadParcelableException;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.android.app.HiViewEx;
import com.huawei.android.os.BuildEx;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.bd.Reporter;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.util.Locale;

/**
 * Stateless apart from sAppContext; every reporter is static. A message is a brace-wrapped list of
 * KEY:value pairs, for example reportVipNum(ctx, 3) sends "{NUM_VIP:3}". Keys are never quoted,
 * and a string value is quoted only when it goes through formatStringValue.
 */
public class EmailBigDataReport {
    /**
     * Holds whatever setAppContext last received and is used by each method that has no Context
     * parameter. It stays null until setAppContext runs.
     */
    private static Context sAppContext;

    /**
     * Returns true only when the chosen backend accepted the event. On the newer SDK path, any
     * failure is logged and turned into false rather than thrown, so no caller needs its own try
     * block around reporting.
     */
    private static boolean report(Context context, int eventID, String eventValues) {
        // At SDK level 25 or higher the HiViewEx path is used. Below that, Reporter.e is called
        // instead.
        if (BuildEx.VERSION.EMUI_SDK_INT >= 25) {
            try {
                // HiView event ids are the legacy ids shifted by a fixed base
                final int baseEvent = 990720000;
                // The message text goes unchanged into HiViewEx.byContent together with the
                // shifted id, so event 1001 is sent as 990720000 + 1001 = 990721001.
                HiViewEx.report(HiViewEx.byContent(baseEvent + eventID, context, eventValues));
                return true;
            } catch (NoExtAPIException e) {
                LogUtils.warn("EmailBigDataReport", "report failed -> " + e.getClass().getName());
            } catch (NoClassDefFoundError e) {
                LogUtils.warn("EmailBigDataReport", "report failed -> NoClassDefFoundError");
            } catch (Exception e) {
                LogUtils.warn("EmailBigDataReport", "report failed -> " + e.getClass().getName());
            }
            // Reached only after one of the catch blocks, because the try returns true on success.
            return false;
        } else {
            // The old path passes the unshifted event id and returns whatever Reporter.e returns,
            // without catching anything.
            return Reporter.e(context, eventID, eventValues);
        }
    }

    private static final String TAG = "EmailBigDataReport";

    /**
     * Used by formatStringValue to put a value in double quotes, so "imap" becomes "\"imap\"".
     */
    private static final String FORMAT_STRING = "\"%s\"";

    private static final String MSG_REPORT_TYPE = "TYPE";

    private static final String MSG_REPORT_PROTOCOL = "PROTOCOL";

    private static final String MSG_REPORT_PORT = "PORT";

    private static final String MSG_REPORT_SECURITY_TYPE = "SECURITY_TYPE";

    private static final String MSG_REPORT_IN_SERVICE_ADDRESS = "SERVICE_ADDRESS";

    private static final String MSG_REPORT_LOGIN_TYPE = "LOGIN_TYPE";

    private static final String MSG_REPORT_OUT_PORT = "OUT_PORT";

    private static final String MSG_REPORT_OUT_SECURITY_TYPE = "OUT_SECURITY_TYPE";

    private static final String MSG_REPORT_IS_AUTHENTICATED = "IS_AUTHENTICATED";

    private static final String MSG_REPORT_OUT_SERVICE_ADDRESS = "OUT_SERVICE_ADDRESS";

    /**
     * Sends a single event, 1001, that describes a whole incoming and outgoing server setup. The
     * five string arguments are quoted and the five int arguments are written as plain decimals.
     */
    public static boolean reportEmailType(Context context, String type, String protocol, int port, int securityType, String inServiceAddress,
            int loginType, int outPort, int outSecurityType, String isAuthenticated, String outServiceAddress) {
        // Locale.ROOT keeps %d output in ASCII digits whatever the device language is. The field
        // order in the template must match the argument order exactly, because String.format
        // matches them by position.
        String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_TYPE + ":%s," + MSG_REPORT_PROTOCOL + ":%s," + MSG_REPORT_PORT + ":%d," + MSG_REPORT_SECURITY_TYPE
                        + ":%d," + MSG_REPORT_IN_SERVICE_ADDRESS + ":%s," + MSG_REPORT_LOGIN_TYPE + ":%d," + MSG_REPORT_OUT_PORT
                        + ":%d," + MSG_REPORT_OUT_SECURITY_TYPE + ":%d," + MSG_REPORT_IS_AUTHENTICATED + ":%s,"
                        + MSG_REPORT_OUT_SERVICE_ADDRESS + ":%s}",
                formatStringValue(type), formatStringValue(protocol), port, securityType, formatStringValue(inServiceAddress), loginType,
                outPort, outSecurityType, formatStringValue(isAuthenticated), formatStringValue(outServiceAddress));
        LogUtils.verbose(TAG, "reportEmailType->" + reportMsg + "->-bigdatacollection-");
        // The return value is the backend result from report. The verbose log line above has no
        // effect on it.
        return report(context, 1001, reportMsg);
    }

    private static final String MSG_REPORT_NUM_VIP = "NUM_VIP";

    public static boolean reportVipNum(Context context, int vipNum) {
        // For vipNum 12 the message is "{NUM_VIP:12}", sent as event 1002.
        final String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_NUM_VIP + ":%d}", vipNum);
        LogUtils.verbose(TAG, "reportVipNum->" + reportMsg + "->-bigdatacollection-");
        return report(context, 1002, reportMsg);
    }

    private static final String MSG_REPORT_SYNC_FREQUENCY = "SYNC_FREQUENCY";

    /**
     * The event id comes from the caller through frequencyAction rather than being fixed, so one
     * message shape can be filed under different ids. isEasAccount is not read here.
     */
    public static boolean reportSyncFrequency(Context context, int syncFrequency,
            boolean isEasAccount, int frequencyAction) {
        final String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_SYNC_FREQUENCY + ":%d}", syncFrequency);
        LogUtils.verbose(TAG, "reportSyncFrequency->" + reportMsg + "->-bigdatacollection-");
        return report(context, frequencyAction, reportMsg);
    }

    private static final String MSG_REPORT_SYNC_AMOUNT = "SYNC_AMOUNT";

    /**
     * Unlike most reporters, this one writes no log line before sending event 1003.
     */
    public static boolean reportSyncAmount(Context context, int syncAmount) {
        String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_SYNC_AMOUNT + ":%d}", syncAmount);
        return report(context, 1003, reportMsg);
    }

    private static final String MSG_REPORT_SF_DLG_TYPE = "SF_DLG_TYPE";

    private static final String MSG_REPORT_SF_EMAIL_TYPE = "SF_EMAIL_TYPE";

    /**
     * Example: dlgType 2, type "eas" and loginType 0 give
     * "{SF_DLG_TYPE:2,SF_EMAIL_TYPE:\"eas\",LOGIN_TYPE:0}".
     */
    public static boolean reportSetupFailed(Context context, int dlgType, String type, int loginType) {
        String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_SF_DLG_TYPE + ":%d," + MSG_REPORT_SF_EMAIL_TYPE + ":%s," + MSG_REPORT_LOGIN_TYPE + ":%d}",
                dlgType, formatStringValue(type), loginType);
        LogUtils.verbose(TAG, "reportSetupFailed->" + reportMsg + "->-bigdatacollection-");
        return report(context, 1004, reportMsg);
    }

    private static final String MSG_REPORT_SD_SUCCESS = "SEND_SUCCESS";

    /**
     * sendSuc is written as a raw integer, so the caller decides what success and failure look
     * like as numbers.
     */
    public static boolean reportSendEmailSuccess(Context context,
            String type, String protocol, int sendSuc) {
        String reportMsg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_TYPE + ":%s," + MSG_REPORT_PROTOCOL + ":%s," + MSG_REPORT_SD_SUCCESS + ":%d}",
                formatStringValue(type), formatStringValue(protocol), sendSuc);
        LogUtils.verbose(TAG, "reportSendSuccess->" + reportMsg + "->-bigdatacollection-");

        return report(context, 1005, reportMsg);
    }

    /**
     * Reports only the domain part of the sender. Nothing is returned, and the static context is
     * used.
     */
    public static void reportSendEmailFailed(String emailAddress) {
        if (emailAddress != null) {
            // String.split drops trailing empty pieces, so "user@" gives one piece and is skipped,
            // while "@host" gives "" and "host" and is reported with FROM:"host".
            String emailSplit[] = emailAddress.split("@");
            // Exactly one '@' is required. An address such as "a@b@c" splits into three pieces and
            // sends nothing.
            if (emailSplit.length == 2) {
                String reportMsg = String.format(Locale.ENGLISH, "{FROM:%s}",
                        formatStringValue(emailSplit[1]));
                report(sAppContext, 1155, reportMsg);
            }
        }
    }

    /**
     * Event-only reporters like this one send an empty message, so only the id carries meaning.
     */
    public static boolean reportPullRefresh(Context context) {
        LogUtils.verbose(TAG, "reportPullRefresh->PULL_TO_REFRESH_DONE->-bigdatacollection-");
        return report(context, 1006, "");
    }

    public static boolean reportSwpipeOutOptionsView(Context context) {
        LogUtils.verbose(TAG, "reportSwpipeOutOptionsView->SWIPE_OUT_OPTIONS_VIEW->-bigdatacollection-");
        return report(context, 1007, "");
    }

    private static final String MSG_REPORT_OPTION_VIEW_TYPE = "OPTION_VIEW_TYPE";

    /**
     * The caller supplies the option view type as an int, which is sent unchanged as event 1008.
     */
    public static boolean reportClickOptionView(Context context, int optionViewType) {
        String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_OPTION_VIEW_TYPE + ":%d}", optionViewType);
        LogUtils.verbose(TAG, "reportClickOptionView->" + msg + "->-bigdatacollection-");
        return report(context, 1008, msg);
    }

    private static final String MSG_REPORT_MENU_TITLE = "MENU_TITLE";

    public static boolean reportClickActionMenu(Context context, int menuTitle) {
        String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_MENU_TITLE + ":%d}", menuTitle);
        LogUtils.verbose(TAG, "reportClickActionMenu->" + msg + "->-bigdatacollection-");
        return report(context, 1009, msg);
    }

    private static final String MSG_REPORT_EPB_DB_SIZE = "EPB_DB_SIZE";

    /**
     * size is a long, and %d formats it without truncation.
     */
    public static boolean reportEmailProviderBodyDBSize(Context context, long size) {
        String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_EPB_DB_SIZE + ":%d}", size);
        LogUtils.verbose(TAG, "reportEmailProviderBodyDBSize->" + msg + "->-bigdatacollection-");
        return report(context, 1010, msg);
    }

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
     */
    private static final long ONE_WEEK_TIME = 604800000L;

    /**
     * Reports the body database file size at most about once a week. The time of the last report
     * is kept in shared preferences under email_last_used_time, and that stamp is written only
     * when a report is actually sent.
     */
    public static void reportBodyDBSizeAboveWeek(final Context context) {
        long current = System.currentTimeMillis();
        final SharedPreferences preferences = context.getSharedPreferences("com.android.email_preferences", Context.MODE_PRIVATE);
        boolean isFirstUsed = false;
        // The path is resolved under the directory from HwUtils.getDatabasePath(). Both exists and
        // isFile must hold before the length is read.
        File bodyFile = new File(HwUtils.getDatabasePath(), "/EmailProviderBody.db");

        long lastUseTime = preferences.getLong("email_last_used_time", 0L);
        final boolean isDBFile = (bodyFile.exists() && bodyFile.isFile());

        // isFirstUsed becomes true only when no timestamp has been stored yet, which shows up as
        // the default 0.
        isFirstUsed = lastUseTime == 0L ? true : isFirstUsed;

        LogUtils.debug(TAG, "reportBodyDBSizeAboveWeek->isFirstUsed: " + isFirstUsed + " isDBFile: " + isDBFile);
        // On the first run with a database file present, the size is reported and the current time
        // is saved as the baseline. Without the file nothing is saved, so the next call counts as
        // a first run again.
        if (isFirstUsed && isDBFile) {
            long bodyDBSize = bodyFile.length();
            reportEmailProviderBodyDBSize(context, bodyDBSize);
            preferences.edit().putLong("email_last_used_time", current).apply();
            return;
        }
        // Example: with the last stamp at T, a call at T plus 6 days gives false and skips the
        // report, while a call at T plus 8 days gives true.
        boolean isAboveWeek = (current - lastUseTime) >= ONE_WEEK_TIME;
        LogUtils.debug(TAG, "reportBodyDBSizeAboveWeek->isAboveWeek between two startup:" + isAboveWeek);
        if (isAboveWeek && isDBFile) {
            long bodyDBSize = bodyFile.length();
            reportEmailProviderBodyDBSize(context, bodyDBSize);
            // Moving the stamp forward only after a report restarts the weekly window from this
            // call. Calls that are skipped leave it unchanged.
            preferences.edit().putLong("email_last_used_time", current).apply();
        }
    }

    public static boolean reportAccountName(Context context) {
        LogUtils.verbose(TAG, "reportAccountName->ACCOUNT_NAME->-bigdatacollection-");
        return report(context, 901, "");
    }

    public static boolean reportYourName(Context context) {
        LogUtils.verbose(TAG, "reportYourName->YOUR_NAME->-bigdatacollection-");
        return report(context, 902, "");
    }

    public static boolean reportSignature(Context context) {
        LogUtils.verbose(TAG, "reportSignature->SIGNATURE->-bigdatacollection-");
        return report(context, 903, "");
    }

    private static final String MSG_REPORT_DEFAULT_ACCOUNT = "DEFAULT_ACCOUNT";

    /**
     * The checkbox state is mapped to 1 or 0, the same as in the other boolean setting reporters
     * below.
     */
    public static boolean reportDefaultAccount(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_DEFAULT_ACCOUNT + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportDefaultAccount->" + msg + "->-bigdatacollection-");
        return report(context, 904, msg);
    }

    private static final String MSG_REPORT_SYNC_EMAIL = "SYNC_EMAIL";

    public static boolean reportSyncEmail(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_SYNC_EMAIL + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportSyncEmail->" + msg + "->-bigdatacollection-");
        return report(context, 905, msg);
    }

    private static final String MSG_REPORT_DOWNLOAD_ATTACHMENTS = "DOWNLOAD_ATTACHMENTS";

    public static boolean reportDownloadAttachments(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_DOWNLOAD_ATTACHMENTS + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportDownloadAttachments->" + msg + "->-bigdatacollection-");
        return report(context, 908, msg);
    }

    private static final String MSG_REPORT_SYNC_CONTACTS = "SYNC_CONTACTS";

    public static boolean reportSyncContacts(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_SYNC_CONTACTS + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportSyncContacts->" + msg + "->-bigdatacollection-");
        return report(context, 906, msg);
    }

    private static final String MSG_REPORT_SYNC_CALENDAR = "SYNC_CALENDAR";

    public static boolean reportSyncCalendar(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_SYNC_CALENDAR + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportSyncCalendar->" + msg + "->-bigdatacollection-");
        return report(context, 907, msg);
    }

    private static final String MSG_REPORT_SYNC_TASK = "SYNC_TASKS";

    /**
     * Ids are not in key order here: tasks use 1135 and notes use 1134.
     */
    public static boolean reportSyncTasks(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_SYNC_TASK + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportSyncTasks->" + msg + "->-bigdatacollection-");
        return report(context, 1135, msg);
    }

    private static final String MSG_REPORT_SYNC_NOTES = "SYNC_NOTES";

    public static boolean reportSyncNotes(Context context, boolean isChecked) {
        // Locale.ENGLISH and Locale.ROOT both produce ASCII digits for %d, so either gives the
        // same message.
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_SYNC_NOTES + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportSyncNotes->" + msg + "->-bigdatacollection-");
        return report(context, 1134, msg);
    }

    private static final String MSG_REPORT_INCOMING_SETTINGS = "INCOMING_SETTINGS";

    public static boolean reportIncomingSettings(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_INCOMING_SETTINGS + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportIncomingSettings->" + msg + "->-bigdatacollection-");
        return report(context, 912, msg);
    }

    private static final String MSG_REPORT_DELETE_ACCOUNT = "DELETE_ACCOUNT";

    public static boolean reportDeleteAccount(Context context, boolean isChecked) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_DELETE_ACCOUNT + ":%d}",
                isChecked ? 1 : 0);
        LogUtils.verbose(TAG, "reportDeleteAccount->" + msg + "->-bigdatacollection-");
        return report(context, 914, msg);
    }

    /**
     * Sends an empty message under event 915.
     */
    public static boolean reportSyncFrequencyCancel(Context context) {
        LogUtils.verbose(TAG, "reportSyncFrequencyCancel->SYNC_FREQUENCY_CANCEL->-bigdatacollection-");
        return report(context, 915, "");
    }

    public static boolean reportCreatCalendarEvent(Context context) {
        LogUtils.verbose(TAG, "reportCreatCalendarEvent->CREAT_EVENT->-bigdatacollection-");
        return report(context, 1099, "");
    }

    /**
     * Generic entry point: the caller supplies both the event id and a format template, and the
     * result is sent through the static context. A template that does not match its arguments
     * throws the String.format exception straight to the caller.
     */
    public static boolean reportData(int eventID, String formatParam, Object... eventValues) {
        String msg = String.format(Locale.ROOT, formatParam, eventValues);
        // Every '/' in the formatted text is changed, including any in the template itself, so
        // "{PATH:%s}" with "a/b" becomes "{PATH:a|b}".
        msg = msg.replace('/', '|');
        return report(sAppContext, eventID, msg);
    }

    public static boolean reportWithoutData(int eventID) {
        return report(sAppContext, eventID, "");
    }

    private static final String MSG_REPORT_WIDGET_ACTION = "WIDGET_ACTION_MODE";

    /**
     * Returns false only for a null intent or an exception. An intent without the extra still
     * returns true and reports nothing.
     */
    public static boolean reportWidgetClick(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            // The default of -1 marks an intent that has no widget action, which the check on the
            // next line relies on.
            int actionMode = intent.getIntExtra("widget_enter_action", -1);
            // Any other value, 0 included, is reported as event 1051 through reportData.
            if (actionMode != -1) {
                reportData(1051, "{" + MSG_REPORT_WIDGET_ACTION + ":%d}", actionMode);
            }
            return true;
        } catch (BadParcelableException e) {
            LogUtils.error(TAG, "reportWidgetClick->BadParcelableException: " + e.toString());
            return false;
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "reportWidgetClick->RuntimeException: " + e.toString());
            return false;
        } catch (Exception e) {
            LogUtils.error(TAG, "reportWidgetClick->Unkown exception");
            return false;
        }
    }

    private static final String MSG_REPORT_ACCOUNT_DEFAULT = "ACCOUNT_DEFAULT";

    private static final String MSG_REPORT_ACCOUNT_NOTIFY = "ACCOUNT_NOTIFY";

    private static final String MSG_REPORT_ACCOUNT_SYNC_TASKS = "ACCOUNT_SYNC_TASKS";

    private static final String MSG_REPORT_ACCOUNT_SYNC_CONTACTS = "ACCOUNT_SYNC_CONTACTS";

    private static final String MSG_REPORT_ACCOUNT_SYNC_CALENDAR = "ACCOUNT_SYNC_CALENDAR";

    private static final String MSG_REPORT_ACCOUNT_SYNC_EMAIL = "ACCOUNT_SYNC_EMAIL";

    private static final String MSG_REPORT_AUTO_LOAD_ATTACHMENTS_IN_WIFI = "AUTO_LOAD_ATTACHMENTS_IN_WIFI";

    private static final String MSG_REPORT_ACCOUNT_AUTO_SYNC_IN_WIFI = "ACCOUNT_AUTO_SYNC_IN_WIFI";

    /**
     * Packs eight int setting flags into one event, 1066, in the fixed order of the template.
     */
    public static boolean reportSetupOptionsState(final Context context,
            int accountDefault, int accountNotify, int accountSyncTasks, int accountSyncContacts,
            int accountSyncCalendar, int accountSyncEmail, int autoLoadAttachmentsInWifi, int accountAutoSyncInWifi) {
        String msg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_ACCOUNT_DEFAULT + ":%d," + MSG_REPORT_ACCOUNT_NOTIFY + ":%d," + MSG_REPORT_ACCOUNT_SYNC_TASKS
                        + ":%d," + MSG_REPORT_ACCOUNT_SYNC_CONTACTS + ":%d," + MSG_REPORT_ACCOUNT_SYNC_CALENDAR + ":%d,"
                        + MSG_REPORT_ACCOUNT_SYNC_EMAIL + ":%d," + MSG_REPORT_AUTO_LOAD_ATTACHMENTS_IN_WIFI + ":%d,"
                        + MSG_REPORT_ACCOUNT_AUTO_SYNC_IN_WIFI + ":%d}",
                accountDefault, accountNotify, accountSyncTasks, accountSyncContacts, accountSyncCalendar, accountSyncEmail,
                autoLoadAttachmentsInWifi, accountAutoSyncInWifi);
        // The result of report is dropped, so this method returns true even when the backend
        // refused the event.
        report(context, 1066, msg);
        return true;
    }

    private static final String MSG_REPORT_CONVERSATION_ITEM_SELECTED_LONG_CLICK = "CONVERSATION_ITEM_SELECTED_LONG_CLICK";

    /**
     * isSelected is sent as 1 or 0 under event 1055, using the static context.
     */
    public static boolean reportItemSelectedLongClick(boolean isSelected) {
        final String msg = String.format(Locale.ROOT, "{" + MSG_REPORT_CONVERSATION_ITEM_SELECTED_LONG_CLICK + ":%d}", isSelected ? 1 : 0);
        return report(sAppContext, 1055, msg);
    }

    private static final String MSG_REPORT_SWITCH_DRAWER_LIST = "SWITCH_DRAWER_LIST_FROM_ARROW";

    public static boolean reportSpinnerArrowChanged(boolean isChecked) {
        // The mapping is inverted compared with the other boolean reporters: a checked arrow sends
        // 0 and an unchecked one sends 1.
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_SWITCH_DRAWER_LIST + ":%d}", isChecked ? 0 : 1);
        return report(sAppContext, 1084, msg);
    }

    public static boolean reportEnterFromNotification() {
        return report(sAppContext, 1130, "");
    }

    public static boolean reportAddAccountFromDrawer() {
        return report(sAppContext, 1085, "");
    }

    public static boolean reportRecentAccountClicked() {
        return report(sAppContext, 1086, "");
    }

    private static final String MSG_REPORT_FOLDER_TYPE = "FOLDER_TYPE";

    private static final String MSG_REPORT_FOLDER_EXPANDER_STATUS = "EXPANDER_STATUS";

    /**
     * Sends the folder type next to the expander state, with an expanded or checked state written
     * as 1.
     */
    public static boolean reportFolderExpanderChanged(int folderType, boolean isChecked) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_FOLDER_TYPE + ":%d," + MSG_REPORT_FOLDER_EXPANDER_STATUS + ":%d}", folderType, isChecked ? 1 : 0);
        return report(sAppContext, 1087, msg);
    }

    public static boolean reportClickEditFolder() {
        return report(sAppContext, 1088, "");
    }

    private static final String MSG_REPORT_SYNC_LOOKBACK = "SYNC_LOOK_BACK";

    public static boolean reportSyncLookback(Context context, int lookback) {
        String msg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_SYNC_LOOKBACK + ":%d}", lookback);
        LogUtils.verbose(TAG, "reportSyncLookback->" + msg + "->-bigdatacollection-");
        return report(context, 1098, msg);
    }

    private static final String MSG_REPORT_SYNC_EMAIL_COUNT_ONCE = "SYNC_EMAIL_COUNT_ONCE";

    private static final String MSG_REPORT_IS_CHAT_MODE = "IS_CHAT_MODE";

    /**
     * Arguments go in the reverse order of the parameters, count first and then the mode flag.
     */
    public static boolean reportSyncEmailCountOnce(boolean chatMode, int emailCount) {
        // %b writes the words true or false, not 1 or 0, so this field is shaped differently from
        // the int flags in other messages.
        String msg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_SYNC_EMAIL_COUNT_ONCE + ":%d," + MSG_REPORT_IS_CHAT_MODE + ":%b}",
                emailCount, chatMode);
        return report(sAppContext, 1100, msg);
    }

    /**
     * Stores the reference exactly as given. Each method below that takes no Context reports
     * through it, so it must be set first.
     */
    public static void setAppContext(Context activityContext) {
        sAppContext = activityContext;
    }

    private static final String MSG_REPORT_FROM_TYPE = "FROM_TYPE";

    private static final String MSG_REPORT_SUCCESS = "SUCCESS";

    /**
     * The SUCCESS field is always 1 here, so only FROM_TYPE varies between calls.
     */
    public static boolean reportFolderMove(int fromType) {
        LogUtils.info(TAG, "reportFolderMove->" + fromType);
        final String msg = String.format(Locale.ROOT,
                "{" + MSG_REPORT_FROM_TYPE + ":%d," + MSG_REPORT_SUCCESS + ":%d}",
                fromType, 1);
        return report(sAppContext, 1036, msg);
    }

    private static final String MSG_REPORT_LOGIN_HELP_LINK_DOMAIN = "CLICK_LOGIN_HELP_LINK_DOMAIN";
    /**
     * The domain is quoted through formatStringValue, and a null domain is sent as an empty quoted
     * value.
     */
    public static void reportClickHelpLink(String domain) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_LOGIN_HELP_LINK_DOMAIN + ":%s}", formatStringValue(domain));
        report(sAppContext, 1131, msg);
    }

    private static final String MSG_REPORT_AUTHCODE_DOMAIN = "AUTHCODE_DOMAIN";
    private static final String MSG_REPORT_AUTHCODE_STATUS = "SUCCESS";
    /**
     * This message reuses the key text SUCCESS, the same as reportFolderMove, but under event
     * 1133, and the status is written as 1 or 0.
     */
    public static void reportAuthcodeLoginStatus(String domain, boolean status) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_AUTHCODE_DOMAIN + ":%s," + MSG_REPORT_AUTHCODE_STATUS + ":%d}", formatStringValue(domain), status ? 1 : 0);
        report(sAppContext, 1133, msg);
    }

    private static final String MSG_REPORT_ENTER_AUTHCODE_DOMAIN = "ENTER_AUTHCODE_DOMAIN";
    public static void reportEnterAuthcodeLogin(String domain) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_ENTER_AUTHCODE_DOMAIN + ":%s}", formatStringValue(domain));
        report(sAppContext, 1132, msg);
    }

    /**
     * Wraps a value in double quotes so that string fields can be told apart from numbers in a
     * message.
     */
    private static String formatStringValue(String value) {
        String emptyString;
        // Without this check a null value would be formatted by String.format as the word null.
        // Null and empty input both come out as a pair of quotes with nothing between them.
        if (TextUtils.isEmpty(value)) {
            emptyString = "";
        } else {
            emptyString = value;
        }
        return String.format(Locale.ROOT, FORMAT_STRING, emptyString);
    }

    private static final String MSG_REPORT_CHAT_VIEW_TYPE = "IS_CHAT_MODE";
    /**
     * The key text IS_CHAT_MODE is the same one used by reportSyncEmailCountOnce, and here too the
     * value is written as true or false.
     */
    public static void reportEmailViewType(boolean chatMode) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_CHAT_VIEW_TYPE + ":%b}", chatMode);
        report(sAppContext, 1159, msg);
    }

    private static final String MSG_REPORT_HAS_CHAT_CONTENT = "IS_HAS_CHAT_CONTENT";
    private static final String MSG_REPORT_CHAT_ITEM_SHOW_MORE_MESSAGE_ID = "MESSAGE_ID";
    public static void reportChatListBubbleShowMore(boolean hasChatContent, String messageID) {
        // messageID is formatted raw with %s and not quoted, so a null id comes out as the word
        // null.
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_HAS_CHAT_CONTENT + ":%b," + MSG_REPORT_CHAT_ITEM_SHOW_MORE_MESSAGE_ID + ":%s}", hasChatContent, messageID);
        report(sAppContext, 1162, msg);
    }

    private static final String MSG_REPORT_CHAT_BUBBLE_CLICK_ATTACHMENT = "CHAT_ATTACHMENT_EXPAND";
    /**
     * Sends the attachment count unchanged under event 1163.
     */
    public static void reportClickChatBubbleMoreAttachment(int numOfAttachment) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_CHAT_BUBBLE_CLICK_ATTACHMENT + ":%d}", numOfAttachment);
        report(sAppContext, 1163, msg);
    }

    private static final String MSG_REPORT_SEND_ENTRY = "CHAT_SEND_ENTRY";
    public static void reportClickSendEmailEntry(int num) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_SEND_ENTRY + ":%d}", num);
        report(sAppContext, 1168, msg);
    }

    private static final String MSG_REPORT_SEND_CONTEXT_LENGTH = "CHAT_SEND_CONETXT_LENGTH";
    public static void reportClickChatSendContextLength(int contextLength) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_SEND_CONTEXT_LENGTH + ":%d}", contextLength);
        report(sAppContext, 1167, msg);
    }

    private static final String MSG_REPORT_BUBBLE_OPERATE_TYPE = "BUBBLE_OPERATE_TYPE";

    /**
     * num is sent as the operation type code, unchanged, under event 1169.
     */
    public static void reportBubbleOperate(int num) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_BUBBLE_OPERATE_TYPE + ":%d}", num);
        report(sAppContext, 1169, msg);
    }

    private static final String MSG_REPORT_ENTRY = "ENTRY";
    private static final String MSG_REPORT_EXT_TYPE = "EXT_TYPE";
    private static final String MSG_REPORT_NUM = "NUM";
    public static void reportAttachmentOperate(int entry, String extType, int num) {
        // extType goes in unquoted, unlike the values passed through formatStringValue, so the
        // type string appears exactly as given.
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_ENTRY + ":%d," + MSG_REPORT_EXT_TYPE + ":%s," + MSG_REPORT_NUM + ":%d}", entry, extType, num);
        report(sAppContext, 1034, msg);
    }

    private static final String MSG_REPORT_OPERATING_TYPE = "OPERATING_TYPE";
    /**
     * Both overloads report under event 1165. This one adds the NUM field.
     */
    public static void reportAttachmentsOperating(int type, int numOfAttachments) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_OPERATING_TYPE + ":%d," + MSG_REPORT_NUM + ":%d}", type, numOfAttachments);
        report(sAppContext, 1165, msg);
    }

    /**
     * Same event as the overload above, but without NUM, for operations that have no attachment
     * count.
     */
    public static void reportAttachmentsOperating(int type) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_OPERATING_TYPE + ":%d}", type);
        report(sAppContext, 1165, msg);
    }

    private static final String MSG_REPORT_FILE_TYPE = "FILE_TYPE";
    /**
     * fileType is written raw with %s, with no quoting and no replacement of empty or null values.
     */
    public static void reportCopyAttachment(String fileType) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_FILE_TYPE + ":%s}", fileType);
        report(sAppContext, 1174, msg);
    }

    private static final String MSG_REPORT_SUCCESS_NUM = "SUCCESS";
    private static final String MSG_REPORT_FAIL_NUM = "FAIL";
    private static final String MSG_REPORT_IS_URI_INLINE = "IS_URISINLINE";

    /**
     * The three counts are sent as given under the keys SUCCESS, FAIL and IS_URISINLINE.
     * isUriInline is an int, not a boolean, so the caller chooses its values.
     */
    public static void reportPasteAttachment(int successNum, int failNum, int isUriInline) {
        final String msg = String.format(Locale.ENGLISH, "{" + MSG_REPORT_SUCCESS_NUM + ":%d," + MSG_REPORT_FAIL_NUM + ":%d," + MSG_REPORT_IS_URI_INLINE + ":%d}", successNum, failNum, isUriInline);
        report(sAppContext, 1175, msg);
    }
}
