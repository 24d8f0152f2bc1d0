/*
 * Static helpers for a mail client. Some are pure functions: protocol and port lookup, bit tests
 * on mailbox ids, subject cleanup, masking addresses for logs, gzip of strings and unique file
 * naming. Others use process-wide state kept in static fields. setAppContext must run before any
 * helper that reads sAppContext, sEmailPackageName or sDatabasePath, such as getExternalCacheDir,
 * the package-name lookups, checkRelatedAppExist and isPackageEnabled; these dereference the
 * context without a null check. Many operations go to the email content provider through
 * ContentResolver.call with a method name and a Bundle, and several platform features are reached
 * by reflection, with failures logged and turned into a default value. New-mail server ids,
 * refresh ids, auth-failure counters and the protocol cache live in plain static maps that callers
 * change through the paired add, get and remove methods.
 */
package com.huawei.emailcommon.utility;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.SyncStats;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.android.os.BuildEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.android.view.HwInkScreenEx;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.android.widget.ToastEx;
import com.huawei.emailcommon.report.EmailBigDataReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HwUtils {
    public static final Uri MAILBOX_URI = Uri.parse("content://com.android.email.provider/mailbox");
    public static final Uri ALL_FOLDER_OBSERVER_URI = Uri.parse("content://com.android.email.provider/drawer/allfolders");
    /**
     * Keyed by account id, then mailbox id, to a list of message server ids.
     * putServerIdToRefreshMap merges into it, and because the field is public other code can read
     * and change it directly.
     */
    public static final HashMap<Long, HashMap<Long, ArrayList<String>>> sRefreshAccountMap = new HashMap<>();
    /**
     * Same two-level shape as sRefreshAccountMap. It holds server ids of newly synced messages per
     * account and mailbox, is filled by addAccountNewEmailServerIds and is cleared one account at
     * a time by removeAccountNewEmailServerIds.
     */
    private static final HashMap<Long, HashMap<Long, ArrayList<String>>> sAccountNewEmailServerIds = new HashMap<>();
    /**
     * Maps a file extension (lowercase, no leading dot) to a MIME type and is filled once in the
     * static block. Lookups through getMimeTypeFromAdditionalMap are case-sensitive, so "DOCX"
     * finds nothing.
     */
    private static final HashMap<String, String> sAddtionalMimeTypeMap = new HashMap<>();
    /**
     * Concurrent map handed out as-is by getFetchEasMessageFailedMap; nothing else in this class
     * reads or writes it.
     */
    private static final ConcurrentHashMap<Long, Integer> fetchEasMessageFailedMap = new ConcurrentHashMap<>();
    /**
     * Matches a whole subject. It first takes a run of zero or more leading prefixes, each a
     * listed word, optional spaces, one of two colon characters, optional spaces and an optional
     * "//", then group 1 captures the rest. Because '.' stops at line breaks, a subject spanning
     * several lines does not match at all.
     */
    private static final Pattern SUBJECT_HEAD_FILTER_PATTERN = Pattern.compile("^(?:(?i)(?:Fw|Fwd|Re|Automatic reply|\u56de\u590d|\u7b54\u590d|\u8f6c\u53d1|\u81ea\u52a8\u7b54\u590d|\u81ea\u52a8\u56de\u590d)\\s*[:\uff1a]\\s*(?://\\s*)?)*(.*)$");
    /**
     * Used by isValid on the address part of a single token. It requires a local part without
     * whitespace, then '@', then one or more dot-terminated labels of 1 to 63 characters not
     * starting or ending with '-', then a final label of 2 to 63 characters.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("((?!\\s)[\\.\\w!#$%&'*+\\-/=?^`{|}~\u0080-\ufffe])+@(([a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef][a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\-]{0,61})?[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef]\\.)+[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef][a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\-]{0,61}[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef]");
    /**
     * Set only by setAppContext and null until then; helpers that call methods on it throw
     * NullPointerException before that call.
     */
    private static Context sAppContext;
    private static String sDatabasePath;
    /**
     * The typefaces below are filled on a background thread by initialStaticTypeFace. Each stays
     * null if creating it threw.
     */
    private static Typeface sDroidSansChineseLimFont;
    private static Typeface sDroidSansChineseMediumFont;
    private static String sEmailPackageName;
    private static Typeface sHwChineseMediumFont;
    private static Typeface sHwChineseRegularFont;
    private static Typeface sRobotoLightFont;
    private static Typeface sRobotoMediumFont;
    private static Typeface sRobotoRegularFont;
    private static ArrayList<String> sSignatureStrings;
    private static boolean conversationPagerIsDestroy = false;
    /**
     * Cache from account id to protocol. cacheAccountProtocol keeps the first valid protocol
     * stored for each account and never overwrites it.
     */
    private static HashMap<Long, String> sProtocolMap = new HashMap<>();
    /**
     * True when external storage is not in legacy mode, probed once in the static block; stays
     * false if the probe fails.
     */
    private static boolean sIsSandbox = false;
    /**
     * Reflective handles for a platform date formatter. Both stay null when the class or method is
     * absent, and formatChinaDateTime then returns null so formatDateTime falls back to DateUtils.
     */
    private static Class<?> sClassDateUtilsEx;
    private static Method sMethodFormatChinaDateTime;
    /**
     * These texts are searched for in lower-cased exception text, so they are kept in lowercase,
     * double quotes included.
     */
    private static String LOGIN_ERROR_FOR_CHANGE_PWD = "\"login login error password error\"";
    private static String LOGIN_ERROR_FOR_NETEASE = "\"login login error\"";
    private static String LOGIN_INTERNAL_ERROR_FOR_NETEASE = "\"login login error internal error\"";
    /**
     * Per-account counts of authentication failures, one map for sync and one for send;
     * getAuthFailedMap picks the map from the action type.
     */
    private static HashMap<Long, Integer> sSyncAuthFailedMap = new HashMap<>();
    private static HashMap<Long, Integer> sSendAuthFailedMap = new HashMap<>();
    /**
     * Created during class initialization with the main looper, so every runnable posted through
     * getMainThreadHandler runs on the UI thread whichever thread loaded the class.
     */
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as true; after any setIsOutboxAndSending call it is true only if both arguments were
     * true.
     */
    private static boolean sIsOutboxAndSending = true;
    private static BidiFormatter sBidiFormatter = null;
    /**
     * Reference time set by setStartTime. isStartUpTime treats the first START_UP_TIME_LIMIT
     * (1200) milliseconds after it as start-up.
     */
    private static long sStartTime = 0L;
    private static boolean sIsPrintStartupConsumingLog = true;
    private static long START_UP_TIME_LIMIT = 1200L;
    /**
     * isStartup reports true while either this flag or sIsApplicationCreate is set.
     */
    private static boolean sIsTrimMemoryComplete = false;
    private static boolean sIsApplicationCreate = false;
    private static String EXCHANGE_PACKAGE_NAME = "com.android.exchange";
    private static String CONTACTS_PROVIDER_NAME = "com.android.providers.contacts";

    static {
        // Keys are bare lowercase extensions, and several extensions share one type, e.g. rm, rv
        // and rmvb.
        sAddtionalMimeTypeMap.put("eml", "application/eml");
        sAddtionalMimeTypeMap.put("flv", "video/quicktime");
        sAddtionalMimeTypeMap.put("imy", "audio/imelody");
        sAddtionalMimeTypeMap.put("mkv", "video/x-matroska");
        sAddtionalMimeTypeMap.put("ogg", "audio/ogg");
        sAddtionalMimeTypeMap.put("rm", "video/x-pn-realvideo");
        sAddtionalMimeTypeMap.put("rv", "video/x-pn-realvideo");
        sAddtionalMimeTypeMap.put("rmvb", "video/x-pn-realvideo");
        sAddtionalMimeTypeMap.put("webm", "video/webm");
        sAddtionalMimeTypeMap.put("ape", "audio/x-ape");
        sAddtionalMimeTypeMap.put("log", "text/plain");
        sAddtionalMimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        sAddtionalMimeTypeMap.put("doc", "application/msword");
        sAddtionalMimeTypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        sAddtionalMimeTypeMap.put("xls", "application/vnd.ms-excel");
        sAddtionalMimeTypeMap.put("xlsm", "application/vnd.ms-excel");
        sAddtionalMimeTypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        sAddtionalMimeTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        // The two HEIF extensions are registered only if the HeifUtilsEx class could be loaded,
        // checked once when the class loads.
        if (isSupportHeif()) {
            sAddtionalMimeTypeMap.put("heic", "image/*");
            sAddtionalMimeTypeMap.put("heif", "image/*");
        }
        // If this class is missing, sClassDateUtilsEx stays null. The getMethod call below then
        // logs and returns null instead of throwing.
        try {
            sClassDateUtilsEx = Class.forName("com.huawei.android.text.format.DateUtilsEx");
        } catch (ClassNotFoundException e) {
            LogUtils.error("HwUtils", "Get DateUtilsEx class failed->", e);
        }
        // getMethod accepts a null class, so the static block goes on to the storage probe even
        // when the date class is absent.
        sMethodFormatChinaDateTime = getMethod(sClassDateUtilsEx, "formatChinaDateTime", Context.class, long.class, int.class);
        // Runs once per process when the class loads; sIsSandbox is not set anywhere else.
        initExternalStorageSandboxStatus();
        updateShowLetterAvatar();
    }

    /**
     * Accepts every name that begins with the base name. isSameAttExistsInDownloadDir then keeps
     * only base + "-" names with a matching size.
     */
    private static class AttachmentNameFilter implements FilenameFilter {
        String mNameWithoutExtension;

        public AttachmentNameFilter(String nameWithoutExtension) {
            this.mNameWithoutExtension = nameWithoutExtension;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(this.mNameWithoutExtension);
        }
    }

    /**
     * Passed unchanged as an argument to the cancel method that cancelAttachmentDownloading calls
     * by reflection.
     */
    public interface CancelAttachmentCallback {
        void setCancelFinished(boolean isFinished);
    }

    public static String getStandardUriForArchiveFile(String uriString) {
        if (!TextUtils.isEmpty(uriString) && uriString.startsWith("file:////")) {
            return uriString.replaceFirst("file:////", "file:///");
        }
        return uriString;
    }

    /**
     * Case-insensitive suffix test, so "IMG.HEIC" and "x.heif" both give true; it does not consult
     * isSupportHeif.
     */
    public static boolean isHeifBySuffix(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        return fileName.toLowerCase(Locale.US).endsWith(".heic") || fileName.toLowerCase(Locale.US).endsWith(".heif");
    }

    /**
     * Only tries to load the platform class and treats success as support. The result is not
     * cached, so every call repeats Class.forName.
     */
    public static boolean isSupportHeif() {
        Class<?> heifUtilsClass;
        try {
            heifUtilsClass = Class.forName("android.media.HeifUtilsEx");
        } catch (ClassNotFoundException e) {
            LogUtils.warn("HwUtils", "supportHeif->ClassNotFoundException exception.");
            return false;
        }
        LogUtils.debug("HwUtils", "supportHeif->class.name:" + heifUtilsClass.getName());
        return true;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Must come before any helper that needs the context: it derives sEmailPackageName and the
     * databases path (the app data dir plus "/databases") from the same context. A null argument
     * throws NullPointerException after sAppContext has already been set to null.
     */
    public static synchronized void setAppContext(Context appContext) {
        sAppContext = appContext;
        sEmailPackageName = sAppContext.getPackageName();
        sDatabasePath = sAppContext.getDataDir().getAbsolutePath() + "/databases";
    }

    /**
     * Filters by mailbox before recording. A null mailbox, or a type other than 0 or 13 (the log
     * calls these inbox and sub inbox), is ignored, so server ids from other folders never reach
     * the new-mail map.
     */
    public static void addNewEmailServerIdsForSendNotification(long accountId, Mailbox mailbox, ArrayList<String> serverIds, boolean syncFlag) {
        if (mailbox == null) {
            LogUtils.warn("HwUtils", "addNewEmailServerIdsForSendNotification-->mailbox == null direct return");
            return;
        }
        int mailboxType = mailbox.mType;
        if (mailboxType != 0 && mailboxType != 13) {
            LogUtils.warn("HwUtils", "addNewEmailServerIdsForSendNotification-->mailbox is not inbox or sub inbox,direct return");
            return;
        }
        addAccountNewEmailServerIds(accountId, mailbox.mId, serverIds, syncFlag);
    }

    /**
     * Merges serverIds into sAccountNewEmailServerIds[accountId][mailboxId]. The first list given
     * for a mailbox is stored as the same object, so later calls append into that caller's list;
     * e.g. storing [a] and then adding [b] leaves the first caller's list holding [a, b].
     */
    public static void addAccountNewEmailServerIds(long accountId, long mailboxId, ArrayList<String> serverIds, boolean syncFlag) {
        LogUtils.debug("HwUtils", "addNotifyAccount accountId = " + accountId);
        HashMap<Long, ArrayList<String>> mailboxMap = sAccountNewEmailServerIds.get(accountId);
        if (mailboxMap == null) {
            HashMap<Long, ArrayList<String>> newMailboxMap = new HashMap<>();
            newMailboxMap.put(mailboxId, serverIds);
            sAccountNewEmailServerIds.put(accountId, newMailboxMap);
        } else {
            ArrayList<String> existingIds = mailboxMap.get(mailboxId);
            if (existingIds == null) {
                mailboxMap.put(mailboxId, serverIds);
            } else {
                existingIds.addAll(serverIds);
                mailboxMap.put(mailboxId, existingIds);
            }
            sAccountNewEmailServerIds.put(accountId, mailboxMap);
        }
        // The sync-count report uses the size of this batch only, not the merged total.
        if (serverIds != null) {
            EmailBigDataReport.reportSyncEmailCountOnce(syncFlag, serverIds.size());
        }
    }

    /**
     * Merges a batch of mailbox-to-server-ids entries into sRefreshAccountMap. For a new account
     * the given map object itself is stored, even if it is null. For a known account each list is
     * appended to the stored one or added as new, and a null batch is ignored.
     */
    public static void putServerIdToRefreshMap(long accountId, HashMap<Long, ArrayList<String>> newEmailServerIdsMap) {
        HashMap<Long, ArrayList<String>> refreshMap = sRefreshAccountMap.get(accountId);
        if (refreshMap == null) {
            sRefreshAccountMap.put(accountId, newEmailServerIdsMap);
        } else {
            if (newEmailServerIdsMap == null) {
                LogUtils.warn("HwUtils", "putServerIdToRefreshMap->newEmailServerIdsMap is null and return");
                return;
            }
            for (Map.Entry<Long, ArrayList<String>> entry : newEmailServerIdsMap.entrySet()) {
                Long mailboxId = entry.getKey();
                ArrayList<String> serverIds = entry.getValue();
                if (refreshMap.containsKey(mailboxId)) {
                    // Appends into the list already stored, which may be a list object that came
                    // from an earlier caller.
                    refreshMap.get(mailboxId).addAll(serverIds);
                    continue;
                }
                refreshMap.put(mailboxId, serverIds);
            }
        }
    }

    /**
     * Drops every mailbox entry of the account at once; no method removes a single mailbox.
     */
    public static void removeAccountNewEmailServerIds(long accountId) {
        LogUtils.debug("HwUtils", "removeAccountNewEmailServerIds accountId =  " + accountId);
        sAccountNewEmailServerIds.remove(Long.valueOf(accountId));
    }

    public static boolean containAccountNewEmailServerIds(long accountId) {
        LogUtils.debug("HwUtils", "containAccountNewEmailServerIds accountId =  " + accountId);
        return sAccountNewEmailServerIds.containsKey(accountId);
    }

    /**
     * Returns the stored inner map itself, so changes the caller makes are seen by later readers.
     */
    public static HashMap<Long, ArrayList<String>> getMailboxNewEmailServerIds(long accountId) {
        LogUtils.debug("HwUtils", "getMailboxNewEmailServerIds accountId =  " + accountId);
        return sAccountNewEmailServerIds.get(accountId);
    }

    /**
     * Case-insensitive, unlike getPortByProtocol, which matches lowercase names only.
     */
    public static boolean isLegalProtocol(String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            return false;
        }
        return protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("pop3") || protocol.equalsIgnoreCase("eas")
                || protocol.equalsIgnoreCase("smtp");
    }

    /**
     * Returns the standard port for the protocol and SSL choice, e.g. ("imap", true) gives 993 and
     * ("smtp", false) gives 25. Matching is exact and case-sensitive, so "IMAP", null or an
     * unknown name gives -1.
     */
    public static int getPortByProtocol(String protocol, boolean useSsl) {
        if ("pop3".equals(protocol)) {
            return useSsl ? 995 : 110;
        }
        if ("imap".equals(protocol)) {
            return useSsl ? 993 : 143;
        }
        if ("eas".equals(protocol)) {
            return useSsl ? 443 : 80;
        }
        if ("smtp".equals(protocol)) {
            return useSsl ? 465 : 25;
        }
        return -1;
    }

    public static boolean isImapAccount(String protocol) {
        return !TextUtils.isEmpty(protocol) && protocol.equalsIgnoreCase("imap");
    }

    public static boolean isPop3Account(String protocol) {
        return !TextUtils.isEmpty(protocol) && protocol.equalsIgnoreCase("pop3");
    }

    public static boolean isImapOrPop3Account(String protocol) {
        return isImapAccount(protocol) || isPop3Account(protocol);
    }

    public static boolean isEasAccount(String protocol) {
        return !TextUtils.isEmpty(protocol) && protocol.equalsIgnoreCase("eas");
    }

    /**
     * IMAP accounts always may sync drafts. EAS accounts may only when the protocol version parses
     * to 16.0 or more, which getProtocolVersionDouble allows only while
     * HwUtility.isEnableSyncDraft() is true. Any other protocol, or EAS with a null account, gives
     * false.
     */
    public static boolean isAllowSyncDraft(String protocol, Account account) {
        if (isImapAccount(protocol)) {
            return true;
        }
        if (isEasAccount(protocol) && account != null) {
            return isEx2016OrAbove(account.mProtocolVersion);
        }
        return false;
    }

    /**
     * Reads a boolean system property by reflection; any failure on the way gives the false
     * default.
     */
    public static boolean isMoxierEngine() {
        return (Boolean) operateSystemPropertiesValue("email.moxierengine.enable", false, "getBoolean");
    }

    /**
     * Calls the hidden SystemProperties method named by methodName with a (String, boolean)
     * signature. The default comes back when key is null or when any step throws, e.g. a missing
     * class or no method with that signature. Callers cast the result, so methodName must name a
     * method that returns a boolean.
     */
    private static Object operateSystemPropertiesValue(String key, boolean defaultValue, String methodName) {
        if (key == null) {
            LogUtils.warn("HwUtils", "operateSystemPropertiesValue->null == key");
            return defaultValue;
        }
        Object result = defaultValue;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            result = systemPropertiesClass.getMethod(methodName, String.class, boolean.class).invoke(systemPropertiesClass, key, defaultValue);
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "operateSystemPropertiesValue Unknown exception");
        }
        return result;
    }

    /**
     * Parses the last path segment as the account id; a null Uri, a missing segment or a
     * non-numeric one gives -1. Long.parseLong also throws NumberFormatException for a null
     * segment, so that case is caught the same way.
     */
    public static Long getIdFromUiAccount(Uri accountUri) {
        long accountId = -1L;
        if (accountUri != null) {
            try {
                accountId = Long.parseLong(accountUri.getLastPathSegment());
            } catch (NumberFormatException e) {
                LogUtils.warn("HwUtils", "getIdFromAccount->accountId not found", e);
            }
        }
        return accountId;
    }

    /**
     * Same parsing as getIdFromUiAccount, but it returns a primitive and logs at error level; e.g.
     * a Uri ending in "/42" gives 42 and one ending in "/abc" gives -1.
     */
    public static long getIdFromUri(Uri uri) {
        long id = -1L;
        if (uri == null) {
            LogUtils.warn("HwUtils", "getIdFromUri->uri is null");
            return -1L;
        }
        String lastPathSegment = uri.getLastPathSegment();
        try {
            id = Long.parseLong(lastPathSegment);
        } catch (NumberFormatException e) {
            LogUtils.error("HwUtils", "getIdFromUri->nfe: ", e);
        }
        return id;
    }

    public static synchronized boolean isOutboxAndSending() {
        return sIsOutboxAndSending;
    }

    /**
     * Only an outbox can be in the sending state: with isOutbox false the flag is cleared whatever
     * isSending says.
     */
    public static synchronized void setIsOutboxAndSending(boolean isOutbox, boolean isSending) {
        if (isOutbox) {
            sIsOutboxAndSending = isSending;
        } else {
            sIsOutboxAndSending = false;
        }
    }

    /**
     * Looks up the string on the caller's thread, then hands it to showToastSpecial, which posts
     * the toast to the main thread.
     */
    public static void showToastLong(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getResources().getString(resId), true);
    }

    public static void showToastShort(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getResources().getString(resId), false);
    }

    public static void showToastShort(Context context, int resId, Object... formatArgs) {
        if (context == null) {
            return;
        }
        showToast(context, context.getResources().getString(resId, formatArgs), false);
    }

    public static void showToast(Context context, String message, boolean isLong) {
        showToastSpecial(context, message, isLong);
    }

    /**
     * Can be called from a background thread because the Toast is built and shown inside a
     * runnable posted to the main-thread Handler. The theme is looked up by name at run time. The
     * duration is 1 for long and 0 for short, the values of Toast.LENGTH_LONG and LENGTH_SHORT.
     */
    public static void showToastSpecial(Context context, String message, boolean isLong) {
        if (context == null) {
            return;
        }
        int themeId = context.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        ContextThemeWrapper themeContext = new ContextThemeWrapper(context, themeId);
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                int duration = isLong ? 1 : 0;
                Toast toast = Toast.makeText(themeContext, message, duration);
                WindowManager.LayoutParams windowParams = ToastEx.getWindowParams(toast);
                // Adds an extra platform window flag to the toast's layout params before showing
                // it.
                new WindowManagerEx.LayoutParamsEx(windowParams).addHwFlags(128);
                toast.show();
            }
        });
    }

    public static Handler getMainThreadHandler() {
        return sMainThreadHandler;
    }

    /**
     * Creates a new empty file in directory under the first free name, as described at
     * createUniqueFileInternal.
     */
    public static File createUniqueFile(File directory, String filename) throws IOException {
        return createUniqueFileInternal(NewFileCreator.DEFAULT, directory, filename);
    }

    /**
     * Tries filename first, then inserts "-2", "-3" and so on before the last dot until
     * createNewFile succeeds; e.g. with "report.pdf" taken it tries "report-2.pdf", and "notes"
     * becomes "notes-2". File.createNewFile creates a file only if none exists, as one step, so
     * two callers never get the same name. Returns null only if every number up to
     * Integer.MAX_VALUE - 1 is taken, and an IOException from the creator propagates.
     */
    static File createUniqueFileInternal(final NewFileCreator creator, File directory, String filename) throws IOException {
        String baseName;
        String extension;
        File candidate = new File(directory, filename);
        if (creator.createNewFile(candidate)) {
            return candidate;
        }
        // 46 is the character code of '.'. The extension keeps its dot so it can be appended again
        // unchanged.
        int dotPosition = filename.lastIndexOf(46);
        if (dotPosition == -1) {
            baseName = filename;
            extension = "";
        } else {
            baseName = filename.substring(0, dotPosition);
            extension = filename.substring(dotPosition);
        }
        for (int sequenceNumber = 2; sequenceNumber < Integer.MAX_VALUE; sequenceNumber++) {
            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            String newFilename = baseName + String.format(Locale.ROOT, "-%d", Integer.valueOf(sequenceNumber)) + extension;
            File newCandidate = new File(directory, newFilename);
            if (creator.createNewFile(newCandidate)) {
                return newCandidate;
            }
        }
        return null;
    }

    /**
     * Wraps file creation: DEFAULT delegates to File.createNewFile, and the package-private
     * createUniqueFileInternal accepts any other implementation.
     */
    interface NewFileCreator {
        NewFileCreator DEFAULT = new NewFileCreator() {
            @Override
            public boolean createNewFile(File file) throws IOException {
                return file.createNewFile();
            }
        };

        boolean createNewFile(File file) throws IOException;
    }

    /**
     * Compares the state string with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * True when a network is connected and the active type is not 1, the value
     * isActiveNetworkTypeWifi also treats as Wi-Fi; e.g. a live mobile connection (type 0) gives
     * true.
     */
    public static boolean connectivityWithoutWIFI(Context context, int activeNetworkType) {
        return activeNetworkType != 1 && isNetworkInfoAccessable(context);
    }

    /**
     * An attachment counts as too large only when it is over sizeLimit and the connection is not
     * Wi-Fi; exactly sizeLimit bytes passes.
     */
    public static boolean attachmentTooLargeWithoutWIFI(Context context, int attachmentSize, int sizeLimit, int activeNetworkType) {
        return attachmentSize > sizeLimit && connectivityWithoutWIFI(context, activeNetworkType);
    }

    /**
     * Needs a non-null active NetworkInfo that is connected and in DetailedState.CONNECTED. A
     * RuntimeException from the system service, such as a missing permission, is logged and gives
     * false, and so does a null context.
     */
    public static boolean isNetworkInfoAccessable(Context context) {
        if (context != null) {
            try {
                NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected() && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    LogUtils.info("HwUtils", "isNetworkInfoAccessable->state is connected , NetworkType = " + netInfo.getType() + " TypeName:" + netInfo.getTypeName());
                    return true;
                }
            } catch (RuntimeException e) {
                LogUtils.error("HwUtils", "isNetworkInfoAccessable->Exception ex: ", e);
                return false;
            }
        }
        LogUtils.info("HwUtils", "isNetworkInfoAccessable->Network is Bad");
        return false;
    }

    /**
     * Looser than isNetworkInfoAccessable: only isAvailable() is checked, so an available network
     * that is not yet connected counts. Unlike that method, runtime exceptions are not caught
     * here.
     */
    public static boolean isNetworkInfoAvailable(Context context) {
        NetworkInfo networkInfo;
        if (context != null && (networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo()) != null && networkInfo.isAvailable()) {
            LogUtils.info("HwUtils", "isNetworkInfoAvailable-> isAvailable");
            return true;
        }
        LogUtils.info("HwUtils", "isNetworkInfoAvailable->Network is Bad");
        return false;
    }

    /**
     * Prefers the reflective platform formatter and falls back to DateUtils.formatDateTime when it
     * yields no String, e.g. when its class was not found at class load.
     */
    public static String formatDateTime(Context context, long millis, int flags) {
        String dateTimeString = formatChinaDateTime(context, millis, flags);
        return dateTimeString == null ? DateUtils.formatDateTime(context, millis, flags) : dateTimeString;
    }

    /**
     * Threshold 12.0 on the parsed version; e.g. "12.1" and "14.0" give true and "2.5" gives
     * false. A version getProtocolVersionDouble does not know, like "13.0", throws there, is
     * caught here and gives false.
     */
    public static boolean isEx2007OrAbove(String protocolVersionStr) {
        if (TextUtils.isEmpty(protocolVersionStr)) {
            LogUtils.warn("HwUtils", "isEx2007OrAbove->protocolVersionStr is empty.");
            return false;
        }
        try {
            Double protocolVersion = getProtocolVersionDouble(protocolVersionStr);
            if (protocolVersion.doubleValue() >= 12.0d) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "isEx2007OrAbove Unknown exception");
            return false;
        }
    }

    /**
     * Same as isEx2007OrAbove with a 16.0 threshold. "16.0" is the only known string at or above
     * it and is accepted only while HwUtility.isEnableSyncDraft() is true, so the result is false
     * whenever that switch is off. Only IllegalArgumentException is caught here.
     */
    public static boolean isEx2016OrAbove(String protocolVersionStr) {
        if (TextUtils.isEmpty(protocolVersionStr)) {
            LogUtils.warn("HwUtils", "isEx2016OrAbove->protocolVersionStr is empty.");
            return false;
        }
        try {
            Double protocolVersion = getProtocolVersionDouble(protocolVersionStr);
            if (protocolVersion.doubleValue() >= 16.0d) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            LogUtils.warn("HwUtils", "isEx2016OrAbove->ex:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Maps each known version string to its number by exact match. Any other string, including
     * null or "16.1", throws IllegalArgumentException, which callers must handle.
     */
    public static Double getProtocolVersionDouble(String protocolVersion) {
        if ("2.5".equals(protocolVersion)) {
            return Double.valueOf(2.5d);
        }
        if ("12.0".equals(protocolVersion)) {
            return Double.valueOf(12.0d);
        }
        if ("12.1".equals(protocolVersion)) {
            return Double.valueOf(12.1d);
        }
        if ("14.0".equals(protocolVersion)) {
            return Double.valueOf(14.0d);
        }
        if ("14.1".equals(protocolVersion)) {
            return Double.valueOf(14.1d);
        }
        if (HwUtility.isEnableSyncDraft() && "16.0".equals(protocolVersion)) {
            return Double.valueOf(16.0d);
        }
        throw new IllegalArgumentException("illegal protocol version");
    }

    /**
     * ext must be a lowercase extension without the dot; an unknown one gives null.
     */
    public static String getMimeTypeFromAdditionalMap(String ext) {
        return sAddtionalMimeTypeMap.get(ext);
    }

    /**
     * Returns null unless both reflective handles exist and the call returns a String; invoke
     * already turns any reflection failure into null.
     */
    public static String formatChinaDateTime(Context context, long millis, int flags) {
        Object dateTimeObject = null;
        if (sMethodFormatChinaDateTime != null && sClassDateUtilsEx != null) {
            // The class object is passed as the receiver; for a static method Method.invoke
            // ignores the receiver.
            dateTimeObject = invoke(sMethodFormatChinaDateTime, sClassDateUtilsEx, context, Long.valueOf(millis), Integer.valueOf(flags));
        }
        if (dateTimeObject instanceof String) {
            return (String) dateTimeObject;
        }
        return null;
    }

    /**
     * Asks the email provider through ContentResolver.call whether automatic sync is on for the
     * account; the address is masked with convertAddress before logging. A null context or Uri, a
     * null result Bundle, a missing key or any exception gives false.
     */
    public static boolean getAccountSyncAutomatically(Context context, String emailAddress, Uri accountUri) {
        if (context == null || accountUri == null) {
            LogUtils.warn("HwUtils", "getAccountSyncAutomatically->context or accountUri is null and return");
            return false;
        }
        boolean accountSyncAutomatically = false;
        try {
            Uri uri = Uri.parse("content://com.android.email.provider");
            Bundle extras = new Bundle(2);
            extras.putString("AccountEmailAddressProtocol", emailAddress);
            extras.putString("AccountUri", accountUri.toString());
            LogUtils.info("HwUtils", "getAccountSyncAutomatically->:" + convertAddress(emailAddress) + "; accountUri:" + accountUri.toString());
            Bundle result = context.getContentResolver().call(uri, "getAccountSyncAutomatically", (String) null, extras);
            if (result != null) {
                accountSyncAutomatically = result.getBoolean("AccountSync", false);
                LogUtils.info("HwUtils", "getAccountSyncAutomatically->accountSync:" + accountSyncAutomatically);
            }
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "getAccountSyncAutomatically->ex:", e);
        }
        return accountSyncAutomatically;
    }

    /**
     * Provider call with no result used; only IllegalArgumentException is caught, so other
     * failures reach the caller.
     */
    public static void lastviewedAccountSync(Context context) {
        if (context == null) {
            LogUtils.warn("HwUtils", "lastviewedAccountSync->context is null and return");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.email.provider");
            Bundle extras = new Bundle();
            LogUtils.info("HwUtils", "lastviewedAccountSync->:");
            context.getContentResolver().call(uri, "lastviewedAccountSyncBroadcast", (String) null, extras);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("HwUtils", "lastviewedAccountSync->ex:", e);
        }
    }

    public static void triggerAccountSyncIfNeeded(Context context, long accountId) {
        triggerAccountSyncIfNeeded(context, accountId, null);
    }

    /**
     * Starts a new thread for each call, so the provider call never runs on the caller's thread,
     * and exceptions there are only logged. The account id is always sent, and
     * needSyncMailboxTypes is added only when non-null. A null context throws inside the thread,
     * and the catch logs it.
     */
    public static void triggerAccountSyncIfNeeded(final Context context, final long accountId, final int[] needSyncMailboxTypes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse("content://com.android.email.provider");
                    Bundle extras = new Bundle();
                    extras.putLong("need_refreash_account", accountId);
                    if (needSyncMailboxTypes != null) {
                        extras.putIntArray("trigger_sync_mailbox_type", needSyncMailboxTypes);
                    }
                    LogUtils.info("HwUtils", "triggerAllAccountsDelayedSyncIfNeeded->:");
                    context.getContentResolver().call(uri, "triggerAllAccountsDelayedSync", (String) null, extras);
                } catch (Exception e) {
                    LogUtils.warn("HwUtils", "lastviewedAccountSync->ex:", e);
                }
            }
        }).start();
    }

    /**
     * Sends account id -1 through triggerPeriodSync.
     */
    public static void triggerPeriodSyncForAllAccounts(Context context) {
        triggerPeriodSync(context, -1);
    }

    /**
     * Synchronous provider call on the caller's thread; any exception is logged and swallowed.
     */
    public static void triggerPeriodSync(Context context, long accountId) {
        LogUtils.info("HwUtils", "triggerPeriodSync->");
        if (context == null) {
            LogUtils.warn("HwUtils", "triggerPeriodSync->context is null and return");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.email.provider");
            Bundle extras = new Bundle();
            extras.putLong("account_id", accountId);
            context.getContentResolver().call(uri, "TriggerPeriodSync", (String) null, extras);
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "triggerPeriodSync->Unknown exception");
        }
    }

    /**
     * Runs notifyNetworkChanged on a new thread so the provider call does not block the caller.
     */
    public static void notifyNetworkChangedAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HwUtils.notifyNetworkChanged(context);
            }
        }).start();
    }

    public static void notifyNetworkChanged(Context context) {
        if (context == null) {
            LogUtils.warn("HwUtils", "notifyNetworkChanged->context is null and return");
            return;
        }
        LogUtils.debug("HwUtils", "notifyNetworkChanged->");
        try {
            Uri uri = Uri.parse("content://com.android.email.provider");
            Bundle extras = new Bundle();
            context.getContentResolver().call(uri, "NotifyNetworkChanged", (String) null, extras);
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "notifyNetworkChanged->Unknown exception");
        }
    }

    /**
     * accountUri must be non-null whenever context is, because toString is called on it. No
     * exception from the provider call is caught.
     */
    public static void checkAccountSecurity(Context context, Uri accountUri) {
        if (context != null) {
            Uri uri = Uri.parse("content://com.android.email.provider");
            Bundle extras = new Bundle(1);
            extras.putString("AccountUri", accountUri.toString());
            LogUtils.debug("HwUtils", "checkAccountSecurity->accountUri:" + accountUri.toString());
            context.getContentResolver().call(uri, "checkAccountSecurity", (String) null, extras);
        }
    }

    /**
     * Removes each periodic sync registered for the account and authority, matching each one by
     * its extras.
     */
    public static void removePeriodicSyncs(android.accounts.Account account, String providerName) {
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, providerName);
        for (PeriodicSync sync : syncs) {
            ContentResolver.removePeriodicSync(account, providerName, sync.extras);
        }
    }

    /**
     * Exact, case-sensitive match against five fixed authorities. The set is rebuilt on every
     * call, and null gives false.
     */
    public static boolean isValidAuthority(String authority) {
        return new HashSet<>(Arrays.asList("com.android.email.provider", "com.android.contacts", "com.android.calendar", "com.huawei.provider.notepad.exchange.note", "com.huawei.provider.notepad.exchange.task")).contains(authority);
    }

    /**
     * Formats with millisecond precision in the default time zone and locale. A new
     * SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    public static String getFormatDateTime(long timeInMills) {
        Date date = new Date(timeInMills);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return formatter.format(date);
    }

    /**
     * Looks up a public method, inherited ones included as Class.getMethod does. A null class or
     * any lookup failure is logged and gives null, so the result can go straight to invoke.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... argTypes) {
        if (clazz == null) {
            LogUtils.warn("HwUtils", "getMethod->clazz is null, method name is " + methodName);
            return null;
        }
        try {
            return clazz.getMethod(methodName, argTypes);
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "getMethod->method name is " + methodName);
            return null;
        }
    }

    /**
     * Pairs with getMethod: a null method or any exception from the call, including one thrown by
     * the target, gives null. A null return therefore cannot be told apart from a method that
     * returned null.
     */
    public static Object invoke(Method method, Object receiver, Object... args) {
        if (method == null) {
            LogUtils.warn("HwUtils", "invoke->method is null and return");
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            LogUtils.warn("HwUtils", "invoke->Unknown exception");
            return null;
        }
    }

    /**
     * Removes spaces before parsing, so " 3" gives 3; anything still non-numeric gives 0.
     */
    private static int parseTime(String time) {
        try {
            String timeValue = time.replaceAll(" ", "");
            return Integer.parseInt(timeValue, 10);
        } catch (NumberFormatException e) {
            LogUtils.error("HwUtils", "parseTime->e:", e);
            return 0;
        }
    }

    /**
     * Returns def for null or non-numeric input, e.g. parseLong("12x", -1) gives -1.
     */
    public static long parseLong(String idStr, long def) {
        try {
            Long value = Long.valueOf(Long.parseLong(idStr));
            return value.longValue();
        } catch (NumberFormatException e) {
            LogUtils.warn("HwUtils", "parseLong->idStr = " + idStr, e);
            return def;
        }
    }

    public static int parseInt(String idStr, int def) {
        try {
            Integer value = Integer.valueOf(Integer.parseInt(idStr));
            return value.intValue();
        } catch (NumberFormatException e) {
            LogUtils.warn("HwUtils", "parseInt->idStr = " + idStr, e);
            return def;
        }
    }

    /**
     * Leaves time unchanged unless the default locale language is "zh"; then getDetailerTime may
     * replace the AM or PM marker with one of the two given string resources.
     */
    public static String converAnyTimeToBeDetailer(Context context, String time, int ampm, int top12) {
        if (!isDeviceUsingChineseLanguage()) {
            return time;
        }
        return getDetailerTime(context, time, ampm, top12);
    }

    /**
     * Uses the JVM default locale, not the configuration of the app resources that
     * isSysLanguageZhCN reads.
     */
    public static boolean isDeviceUsingChineseLanguage() {
        Locale defLocal = Locale.getDefault();
        String language = defLocal.getLanguage();
        return "zh".equalsIgnoreCase(language);
    }

    /**
     * Accepts only callers from the email app's own package or the exchange package.
     */
    public static void checkAidlPermissionForWipeData(PackageManager packageManager, String method) {
        LogUtils.info("HwUtils", "checkAidlPermissionForWipeData()-->method = " + method);
        checkAidlPermission(packageManager, method, new String[]{sEmailPackageName, EXCHANGE_PACKAGE_NAME});
    }

    /**
     * Accepts the email and exchange packages, the contacts provider, and the calendar and
     * contacts app packages that getApkPackageName resolves at call time.
     */
    public static void checkAidlPermission(PackageManager packageManager, String method) {
        String calendarPackageName = getCalendarPackageName();
        String contactsPackageName = getContactsPackageName();
        String[] packageNames = {sEmailPackageName, EXCHANGE_PACKAGE_NAME, CONTACTS_PROVIDER_NAME, calendarPackageName, contactsPackageName};
        checkAidlPermission(packageManager, method, packageNames);
    }

    /**
     * Must run inside an incoming Binder call, because only there does Binder.getCallingUid return
     * the remote caller's uid. Each listed package's uid is compared with the caller's; packages
     * that are not installed are skipped, and the first match ends the loop. If none match, a
     * SecurityException naming the caller's package and uid is thrown, so a normal return means
     * the caller is one of the listed packages.
     */
    private static void checkAidlPermission(PackageManager packageManager, String method, String[] packageNames) {
        LogUtils.debug("HwUtils", "checkAidlPermission()-->method = " + method);
        boolean isRequestFromValibleCaller = false;
        int length = packageNames.length;
        int i = 0;
        while (true) {
            if (i < length) {
                String name = packageNames[i];
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, 1);
                    if (applicationInfo != null && Binder.getCallingUid() == applicationInfo.uid) {
                        isRequestFromValibleCaller = true;
                        break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.error("HwUtils", "NameNotFoundException-->name not found.");
                }
                i++;
            } else {
                break;
            }
        }
        if (!isRequestFromValibleCaller) {
            int callingUid = Binder.getCallingUid();
            throw new SecurityException(method + ", permission denied from:" + packageManager.getNameForUid(callingUid) + " with uid:" + callingUid);
        }
    }

    /**
     * Removes the marker, splits at ':' and parses hour and minute. An AM time with hour 0 to 3,
     * or hour 12, gets the ampm resource in place of the marker, e.g. "2:30" followed by the AM
     * marker. A PM time with hour 6 or more other than 12 gets the top12 resource. Other times,
     * and any failure such as a string without ':', come back unchanged. The markers come from
     * DateUtils.getAMPMString for the current locale.
     */
    public static String getDetailerTime(Context context, String time, int ampm, int top12) {
        if (context == null || TextUtils.isEmpty(time)) {
            LogUtils.warn("HwUtils", "context is null or time is empty");
            return time;
        }
        String am = DateUtils.getAMPMString(0);
        String pm = DateUtils.getAMPMString(1);
        try {
            if (time.contains(am)) {
                String[] split = time.replace(am, "").split(":");
                int hour = parseTime(split[0]);
                int minute = parseTime(split[1]);
                if ((hour <= 3 && minute <= 59) || hour == 12) {
                    time = time.replace(am, context.getString(ampm));
                }
            } else if (time.contains(pm)) {
                String[] split2 = time.replace(pm, "").split(":");
                int hour2 = parseTime(split2[0]);
                int minute2 = parseTime(split2[1]);
                if (hour2 >= 6 && minute2 >= 0 && hour2 != 12) {
                    time = time.replace(pm, context.getString(top12));
                }
            }
            return time;
        } catch (Exception e) {
            LogUtils.error("HwUtils", "getDetailerTime->Exception ex: ", e);
            return time;
        }
    }

    /**
     * Builds a SQL IN clause from the ids joined by commas, e.g. [1, 2, 3] gives " in ( 1,2,3 ) ".
     * A null or empty list gives " in (  ) ".
     */
    public static String constructInSql(List<Long> uids) {
        StringBuilder value = new StringBuilder();
        if (uids != null) {
            int size = uids.size();
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    value.append(uids.get(i));
                } else {
                    value.append(uids.get(i));
                    value.append(",");
                }
            }
        }
        return " in ( " + ((Object) value) + " ) ";
    }

    /**
     * Splits allList into consecutive parts of at most segmentSize elements; e.g. 7 ids with
     * segmentSize 3 give [0,3), [3,6) and [6,7). The parts are subList views backed by allList, so
     * structural changes to allList invalidate them. A segmentSize of zero throws
     * ArithmeticException.
     */
    public static List<List<Long>> getSegmentsList(List<Long> allList, int segmentSize) {
        List<List<Long>> segmentsList = new ArrayList<>();
        if (allList == null || allList.size() == 0) {
            return segmentsList;
        }
        int listSize = allList.size();
        int maxSegments = listSize / segmentSize;
        if (listSize % segmentSize > 0) {
            maxSegments++;
        }
        for (int i = 0; i < maxSegments; i++) {
            int start = i * segmentSize;
            int end = (i + 1) * segmentSize;
            if (i == maxSegments - 1) {
                end = listSize;
            }
            segmentsList.add(allList.subList(start, end));
        }
        return segmentsList;
    }

    /**
     * Zeroes the I/O, auth and parse exception counters, so they no longer count toward the
     * SyncResult's error state. Other counters are left as they are.
     */
    public static void clearStatsExceptionsInSyncResult(SyncResult syncResult) {
        if (syncResult != null && syncResult.stats != null) {
            if (syncResult.stats.numIoExceptions > 0) {
                LogUtils.warn("HwUtils", "clearStatsExceptionsInSyncResult->syncResult.stats.numIoExceptions:" + syncResult.stats.numIoExceptions + "; reset it.");
                syncResult.stats.numIoExceptions = 0L;
            }
            if (syncResult.stats.numAuthExceptions > 0) {
                LogUtils.warn("HwUtils", "clearStatsExceptionsInSyncResult->syncResult.stats.numAuthExceptions:" + syncResult.stats.numAuthExceptions + "; reset it.");
                syncResult.stats.numAuthExceptions = 0L;
            }
            if (syncResult.stats.numParseExceptions > 0) {
                LogUtils.warn("HwUtils", "clearStatsExceptionsInSyncResult->syncResult.stats.numParseExceptions:" + syncResult.stats.numParseExceptions + "; reset it.");
                syncResult.stats.numParseExceptions = 0L;
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get it; the code travels in the "faildCode" extra.
     */
    public static void sendAttachmentLoadFaildBroadcast(Context context, int code) {
        if (context == null) {
            LogUtils.warn("HwUtils", "sendAttachmentLoadFaildBroadcast->context is null!!!");
            return;
        }
        Intent intent = new Intent("com.android.email.ATTACHMENT_DOWNLOAD_FAILED_INTENT");
        Bundle bundle = new Bundle();
        bundle.putInt("faildCode", code);
        intent.putExtras(bundle);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if (lbm == null) {
            LogUtils.error("HwUtils", "sendAttachmentLoadFaildBroadcast");
        } else {
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * Reads the locale from the app resources' configuration; gives false until setAppContext has
     * run.
     */
    private static boolean isSysLanguageZhCN() {
        if (sAppContext == null) {
            return false;
        }
        Configuration config = sAppContext.getResources().getConfiguration();
        String area = config.locale.getCountry();
        String language = config.locale.getLanguage();
        return "CN".equalsIgnoreCase(area) && "zh".equalsIgnoreCase(language);
    }

    public static boolean isSysLanguageURIN() {
        if (sAppContext == null) {
            return false;
        }
        Configuration config = sAppContext.getResources().getConfiguration();
        String area = config.locale.getCountry();
        String language = config.locale.getLanguage();
        return "IN".equalsIgnoreCase(area) && "ur".equalsIgnoreCase(language);
    }

    /**
     * Reads three build properties through HwUtility. The result is true when the GB2312 switch is
     * "true", or when region is CN and language is zh. A ClassCastException from a non-String
     * result gives false.
     */
    private static boolean isSysPropsZhCN() {
        boolean loadChinese = false;
        try {
            String propsLoadGB2312 = (String) HwUtility.operateSystemPropertiesString("ro.config.hw_email_use_gb2312", "", "get");
            String propsRegion = (String) HwUtility.operateSystemPropertiesString("ro.product.locale.region", "", "get");
            String propsLanguage = (String) HwUtility.operateSystemPropertiesString("ro.product.locale.language", "", "get");
            if ("true".equalsIgnoreCase(propsLoadGB2312) || ("CN".equalsIgnoreCase(propsRegion) && "zh".equalsIgnoreCase(propsLanguage))) {
                loadChinese = true;
            }
            return loadChinese;
        } catch (ClassCastException e) {
            LogUtils.error("HwUtils", "isSysPropsZhCN->RuntimeException ex: ", e);
            return false;
        }
    }

    /**
     * Either the build properties or the current resource locale can mark the device as China
     * region.
     */
    public static boolean isChinaRegion() {
        return isSysPropsZhCN() || isSysLanguageZhCN();
    }

    /**
     * Crops bitmap, scaled to width x height, to a circle. An anti-aliased disc is painted first,
     * then the scaled bitmap is drawn with SRC_IN so only pixels inside the disc remain. The
     * radius is half the smaller side, e.g. 100 x 80 gives radius 40 centred at (50, 40). With a
     * positive thickness, a ring is stroked at the radius minus half the thickness, so the
     * stroke's outer edge meets the disc edge.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int width, int height, int circleBorderThickness, int circleBorderColor) {
        Bitmap roundConcaveBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap scaleAfterBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        float centerX = ((float) width) / 2.0f;
        float centerY = ((float) height) / 2.0f;
        float radius = width <= height ? centerX : centerY;
        Canvas canvas = new Canvas(roundConcaveBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The disc must be drawn before switching to SRC_IN, since SRC_IN keeps source pixels only
        // where the destination already has alpha.
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(scaleAfterBitmap, rect, rect, paint);
        if (circleBorderThickness > 0) {
            paint.setColor(circleBorderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float) circleBorderThickness);
            // The border also uses SRC_IN, so it shows only over pixels the crop left
            // non-transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawCircle(centerX, centerY, radius - (((float) circleBorderThickness) / 2.0f), paint);
        }
        return roundConcaveBitmap;
    }

    /**
     * Differences below 1e-11 count as equal; otherwise the result is the sign of float1 - float2,
     * e.g. compareFloat(0.3f, 0.1f) gives 1.
     */
    public static int compareFloat(float float1, float float2) {
        float delta = float1 - float2;
        if (Math.abs(delta) < 1.0E-11f) {
            return 0;
        }
        if (delta > 0.0f) {
            return 1;
        }
        return -1;
    }

    /**
     * Each typeface is created in its own try, so one failure leaves only that field null and the
     * rest still load.
     */
    private static void initialStaticTypeFace() {
        try {
            sDroidSansChineseLimFont = Typeface.create("chnfzxh", 0);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create DroidSansChineseLimFont->ex: ", e);
        }
        try {
            sDroidSansChineseMediumFont = Typeface.create("chnfzxh-medium", 0);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create sDroidSansChineseMediumFont->ex: ", e);
        }
        try {
            sRobotoLightFont = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create RobotoLightFont->ex: ", e);
        }
        try {
            sRobotoRegularFont = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create RobotoRegularFont->ex: ", e);
        }
        try {
            sRobotoMediumFont = Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf");
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create RobotoMediumFont->ex: ", e);
        }
        try {
            sHwChineseMediumFont = Typeface.create("HwChinese-medium", 0);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create sHwChineseMediumFont->ex: ", e);
        }
        try {
            sHwChineseRegularFont = Typeface.create("HwChinese-regular", 0);
        } catch (RuntimeException e) {
            LogUtils.error("HwUtils", "initialStaticTypeFace->create sHwChineseRegularFont->ex: ", e);
        }
    }

    public static Typeface getHwChineseMediumTypeface() {
        return sHwChineseMediumFont;
    }

    public static Typeface getHwChineseRegularTypeface() {
        return sHwChineseRegularFont;
    }

    /**
     * Warms up static state on a new thread: the typefaces, the font-type choice and the shared
     * BidiFormatter.
     */
    public static void initStaticVarsAsync() {
        LogUtils.debug("HwUtils", "initStaticVarsAsync");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // Reading the static projection forces UIProvider's class initialization to happen
                // on this background thread.
                String[] projection = UIProvider.ACCOUNTS_PROJECTION;
                HwUtils.initialStaticTypeFace();
                HwUtils.checkFontDir();
                BidiFormatter bidiFormatter = HwUtils.getBidiFormatter();
                long consuming = System.currentTimeMillis() - start;
                LogUtils.debug("HwUtils", "initStaticVarsAsync->run:consuming:" + consuming + "ms; bidiFormatter:" + bidiFormatter + ";accountsProjSize:" + projection.length);
            }
        }).start();
    }

    /**
     * Created lazily under the class lock, so concurrent first callers get the same instance.
     */
    public static synchronized BidiFormatter getBidiFormatter() {
        if (sBidiFormatter == null) {
            sBidiFormatter = BidiFormatter.getInstance();
        }
        return sBidiFormatter;
    }

    private static void setUseFontType(int fontType) {
        if (fontType == 1) {
            if (sDroidSansChineseLimFont != null) {
            }
        } else if (fontType == 3 && sRobotoRegularFont != null && sRobotoLightFont != null) {
        }
    }

    /**
     * Picks font type 0 when the skin font directory exists and lists at least one file, 1 for a
     * Chinese or English default locale, and 3 otherwise; any exception falls back to type 0.
     */
    public static void checkFontDir() {
        try {
            String fontPath = Environment.getDataDirectory().getPath() + "/skin/fonts";
            File skinFontFile = new File(fontPath);
            // listFiles returns null when the directory cannot be read, so that case counts as
            // having no skin fonts.
            if (skinFontFile.exists() && skinFontFile.isDirectory() && skinFontFile.listFiles() != null && skinFontFile.listFiles().length > 0) {
                setUseFontType(0);
            } else if (isDeviceUsingChineseLanguage() || isDeviceUsingEnglishLanguage()) {
                setUseFontType(1);
            } else {
                setUseFontType(3);
            }
        } catch (Exception e) {
            setUseFontType(0);
            LogUtils.error("HwUtils", "checkFontDir->ex:", e);
        }
    }

    /**
     * Posts the request to the view's message queue instead of calling at once, so it runs on the
     * UI thread after the work already queued there. A null context, view or InputMethodManager
     * does nothing.
     */
    public static void showSoftInput(final Context context, final View view) {
        if (context != null && view != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            if (imm != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(view, 0);
                    }
                });
            }
        }
    }

    /**
     * Uses the view's window token, which is null when the view is not attached to a window.
     */
    public static void hideSoftInput(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Clears the single flag bit 131072 (-131073 is its complement) in the dialog window's flags,
     * then writes the attributes back, since changes to the object from getAttributes take effect
     * only through setAttributes.
     */
    public static void hideSoftInputOnDialog(DialogFragment dialogFragment) {
        if (dialogFragment != null && dialogFragment.getDialog() != null) {
            Window window = dialogFragment.getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags &= -131073;
                window.setAttributes(attrs);
            }
        }
    }

    public static boolean isDeviceUsingEnglishLanguage() {
        Locale defLocal = Locale.getDefault();
        String language = defLocal.getLanguage();
        return Locale.ENGLISH.getLanguage().equalsIgnoreCase(language);
    }

    /**
     * Reference point for isStartUpTime and printStartupConsumingLogIfNeeded.
     */
    public static synchronized void setStartTime(long startTime) {
        sStartTime = startTime;
    }

    /**
     * True only within 1200 ms after setStartTime; e.g. 500 ms later gives true and 1500 ms gives
     * false. Before setStartTime the reference is 0, so the elapsed time equals the wall clock and
     * the result is false; a clock set back before the reference also gives false.
     */
    public static boolean isStartUpTime() {
        long consumeTime = System.currentTimeMillis() - sStartTime;
        boolean isStartUpTime = consumeTime > 0 && consumeTime < START_UP_TIME_LIMIT;
        if (isStartUpTime) {
            LogUtils.debug("HwUtils", "isStartUpTime->true;");
        }
        return isStartUpTime;
    }

    /**
     * Both flags are set only through plain setters, so once set they stay set until a caller
     * clears them.
     */
    public static boolean isStartup() {
        LogUtils.info("HwUtils", "isStartup->sIsApplicationCreate:" + sIsApplicationCreate + ";sIsTrimMemoryComplete:" + sIsTrimMemoryComplete);
        return sIsApplicationCreate || sIsTrimMemoryComplete;
    }

    public static void setIsTrimMemoryComplete(boolean isTrim) {
        LogUtils.debug("HwUtils", "setIsTrimMemoryComplete->old value:" + sIsTrimMemoryComplete + "; new value:" + isTrim);
        sIsTrimMemoryComplete = isTrim;
    }

    /**
     * Only level 80, which the logs call TRIM_MEMORY_COMPLETE, sets the flag. This method never
     * clears it; only setIsTrimMemoryComplete can.
     */
    public static void setIsTrimMemoryCompleteIfNeeded(int level) {
        LogUtils.debug("HwUtils", "setTrimMemoryComplete->level:" + level);
        if (level != 80) {
            LogUtils.debug("HwUtils", "setTrimMemoryComplete->level is not TRIM_MEMORY_COMPLETE, do nothing.");
            return;
        }
        LogUtils.debug("HwUtils", "setTrimMemoryComplete->level is TRIM_MEMORY_COMPLETE, set isTrimMemoryComplete to true;");
        setIsTrimMemoryComplete(true);
    }

    public static void setIsApplicationCreate(boolean isCreate) {
        LogUtils.debug("HwUtils", "setIsApplicationCreate->old value:" + sIsApplicationCreate + "; new value:" + isCreate);
        sIsApplicationCreate = isCreate;
    }

    /**
     * Logs under the caller's tag the time since setStartTime, while setIsPrintStartupConsumingLog
     * leaves logging on.
     */
    public static void printStartupConsumingLogIfNeeded(String calledClassName, String calledMethodName, long currentTime) {
        if (sIsPrintStartupConsumingLog) {
            LogUtils.debug(calledClassName, calledMethodName + ", consuming " + (currentTime - sStartTime) + "ms->-startupperformance-");
        }
    }

    public static synchronized void setIsPrintStartupConsumingLog(boolean isPrint) {
        sIsPrintStartupConsumingLog = isPrint;
    }

    /**
     * Looks up the contact for the address through the Email lookup Uri, with the address
     * Uri-encoded into the path. Empty input, a missing permission or any other exception gives
     * null.
     */
    public static Uri queryContactAddress(Context context, String email) {
        if (TextUtils.isEmpty(email) || context == null) {
            LogUtils.warn("HwUtils", "queryContactAddress->emailAddress or context is null and return");
            return null;
        }
        long startTime = System.currentTimeMillis();
        try {
            Uri baseUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
            Uri contactLookupUri = ContactsContract.Data.getContactLookupUri(context.getContentResolver(), baseUri);
            long consuming = System.currentTimeMillis() - startTime;
            LogUtils.info("HwUtils", "queryContactAddress consuming " + consuming);
            return contactLookupUri;
        } catch (SecurityException ex) {
            LogUtils.warn("HwUtils", "queryContactAddress fail e: ", ex);
            return null;
        } catch (Exception ex) {
            LogUtils.warn("HwUtils", "queryContactAddress fail unknown Exception e: ", ex);
            return null;
        }
    }

    private static String buildFileNameByIds(Long accountId, Long id, String mimeType, String extension) {
        return mimeType + extension;
    }

    /**
     * Builds the file name from mimeType and extension and places it under <external
     * cache>/<accountId>/<id>/ through createExternalAttachmentFile.
     */
    public static File getExternalAttachmentFile(Context context, Long accountId, Long id, String mimeType, String extension) throws IOException {
        String fileName = buildFileNameByIds(accountId, id, mimeType, extension);
        return createExternalAttachmentFile(context, fileName, String.valueOf(accountId), String.valueOf(id));
    }

    /**
     * The Uri's first two path segments are the account and id directories. A Uri with fewer
     * segments throws IndexOutOfBoundsException, and a null Uri gives null.
     */
    public static File getExternalAttachmentFile(Context context, Uri attachmentUri, String attName, String extention) throws IOException {
        if (attachmentUri == null) {
            return null;
        }
        return createExternalAttachmentFile(context, attName, attachmentUri.getPathSegments().get(0), attachmentUri.getPathSegments().get(1));
    }

    /**
     * Creates <external cache>/<accountId>/<id> when needed. mkdirs also returns false when the
     * directory already exists, so its result is only logged. getAttPathInExternalCache rebuilds
     * the same layout.
     */
    private static File createExternalAttachmentFile(Context context, String fileName, String accountId, String id) throws IOException {
        File extCacheDir = getExternalCacheDir();
        File path = new File(extCacheDir.getCanonicalPath() + "/" + accountId + "/" + id);
        if (path.mkdirs()) {
            LogUtils.debug("HwUtils", "mkdirs success");
        } else {
            LogUtils.debug("HwUtils", "mkdirs failed");
        }
        return createFile(path, fileName);
    }

    /**
     * A missing file reports length 0, so the check comes down to "exists and non-empty". A null
     * path throws NullPointerException in the File constructor, which the RuntimeException catch
     * turns into false.
     */
    public static boolean isAttExistsInStorage(String filePath) {
        boolean exists;
        try {
            File file = new File(filePath);
            long fileLength = file.length();
            if (!file.exists() || fileLength == 0) {
                exists = false;
            } else {
                exists = true;
            }
            return exists;
        } catch (RuntimeException e) {
            LogUtils.warn("HwUtils", "isAttExistsInStorage->Exception ex: ", e);
            return false;
        }
    }

    /**
     * Looks for an existing copy of the same size: first dir/fileName itself, then, only if that
     * file exists with another size, files named base + "-" + anything, as
     * createUniqueFileInternal names them. E.g. for "a.pdf" of 100 bytes where a.pdf holds 90
     * bytes, an "a-2.pdf" of 100 bytes gives true. If dir/fileName does not exist, the answer is
     * false without scanning.
     */
    public static boolean isSameAttExistsInDownloadDir(File dir, String fileName, int size) {
        if (dir == null || TextUtils.isEmpty(fileName)) {
            LogUtils.warn("HwUtils", "file is null or name is null");
            return false;
        }
        String filePath;
        try {
            filePath = dir.getCanonicalPath() + "/" + fileName;
        } catch (IOException e) {
            LogUtils.error("HwUtils", "isSameAttExistsInDownloadDir filePath isInvalid");
            return false;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            if (size == file.length()) {
                return true;
            }
            // Removes the extension so the filter matches numbered variants such as "a-2.pdf" of
            // "a.pdf".
            int dotPos = fileName.lastIndexOf(46);
            if (dotPos != -1) {
                fileName = fileName.substring(0, dotPos);
            }
            FilenameFilter filenameFilter = new AttachmentNameFilter(fileName);
            File[] files = dir.listFiles(filenameFilter);
            if (files == null) {
                return false;
            }
            for (File f : files) {
                // The '-' must follow the base name directly, so "ab.pdf" is not taken as a copy
                // of "a.pdf" even though the filter accepts it.
                if (f.isFile() && !TextUtils.isEmpty(f.getName()) && f.getName().startsWith(fileName + "-") && f.length() == ((long) size)) {
                    LogUtils.debug("HwUtils", "isSameAttExistsInStorage->same attachment already exists in storage");
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ex) {
            LogUtils.warn("HwUtils", "isAttExistsInStorage->Exception ex: ", ex);
            return false;
        }
    }

    /**
     * Returns the text from the last '.' on, dot included, e.g. "x.tar.gz" gives ".gz"; a name
     * without a dot gives "".
     */
    public static String getAttExtensionName(String attachmentUri) {
        String attachmentName = "";
        if (attachmentUri == null) {
            LogUtils.debug("HwUtils", "getAttExternalName()-->null == attachmentUri");
            return "";
        }
        int dotPos = attachmentUri.lastIndexOf(46);
        if (dotPos != -1) {
            attachmentName = attachmentUri.substring(dotPos);
        }
        return attachmentName;
    }

    /**
     * Counterpart of getAttExtensionName: "x.tar.gz" gives "x.tar", and a name without a dot comes
     * back whole.
     */
    public static String getAttNameWithoutExtension(String attachmentUri) {
        if (attachmentUri == null) {
            LogUtils.debug("HwUtils", "getAttExternalName()-->null == attachmentUri");
            return "";
        }
        int dotPos = attachmentUri.lastIndexOf(46);
        if (dotPos != -1) {
            return attachmentUri.substring(0, dotPos);
        }
        return attachmentUri;
    }

    /**
     * Returns the File whether or not it was created. While the SECE property is on, nothing is
     * created here; a FileOutputStream opened on it later creates it.
     */
    private static File createFile(File path, String fileName) throws IOException {
        File file = new File(path, fileName);
        if (isSupportSECEFeature()) {
            LogUtils.info("HwUtils", "is support SECE Feature --> don't  use file.createNewFile");
        } else if (file.createNewFile()) {
            LogUtils.debug("HwUtils", "createFile success");
        } else {
            LogUtils.debug("HwUtils", "createFile failed");
        }
        return file;
    }

    /**
     * Reads the ro.config.support_iudf boolean property; gives false when it is absent or
     * reflection fails.
     */
    public static boolean isSupportSECEFeature() {
        return ((Boolean) operateSystemPropertiesValue("ro.config.support_iudf", false, "getBoolean")).booleanValue();
    }

    /**
     * Copies in to outStream with IOUtils.copy, flushes, and closes both streams on every path, so
     * the caller must not reuse them. Returns the byte count, which IOUtils.copy reports as -1
     * beyond Integer.MAX_VALUE bytes. It returns 0 when either stream is null, and then leaves
     * them open.
     */
    public static int saveAttachment(InputStream in, OutputStream outStream) throws IOException {
        if (in != null && outStream != null) {
            int outPutLen;
            try {
                outPutLen = IOUtils.copy(in, outStream);
                outStream.flush();
                outStream.close();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.warn("HwUtils", "saveAttachment->close in Exception ex: ", e);
                }
                try {
                    outStream.close();
                } catch (IOException e) {
                    LogUtils.warn("HwUtils", "saveAttachment->close out Exception ex: ", e);
                }
            }
            return outPutLen;
        }
        return 0;
    }

    /**
     * Opens the cached attachment, creates the target file under the external cache from the Uri's
     * first two path segments, and copies into it. IO and runtime failures are only logged. The
     * finally block also closes the streams when the copy never started.
     */
    public static void copyAttachmentFileToStorage(Context context, Uri attachmentUri, String mimeType, String extension) {
        if (attachmentUri == null || context == null) {
            LogUtils.warn("HwUtils", "copyAttachmentFileToStorage->AttachmentUri or context is null!");
            return;
        }
        InputStream inputFromCache = null;
        FileOutputStream outputToDownloads = null;
        try {
            inputFromCache = context.getContentResolver().openInputStream(attachmentUri);
            File saveFile = getExternalAttachmentFile(context, attachmentUri, mimeType, extension);
            if (saveFile != null) {
                outputToDownloads = new FileOutputStream(saveFile);
                saveAttachment(inputFromCache, outputToDownloads);
            }
        } catch (IOException e) {
            LogUtils.warn("HwUtils", "copyAttachmentFileToStorage->IOException ex: ", e);
        } catch (RuntimeException e) {
            LogUtils.warn("HwUtils", "copyAttachmentFileToStorage->RuntimeException ex: ", e);
        } finally {
            if (inputFromCache != null) {
                try {
                    inputFromCache.close();
                } catch (IOException e) {
                    LogUtils.warn("HwUtils", "copyAttachmentFileToStorage->close inputFromCache", e);
                }
            }
            if (outputToDownloads != null) {
                try {
                    outputToDownloads.close();
                } catch (IOException e) {
                    LogUtils.warn("HwUtils", "copyAttachmentFileToStorage->close out", e);
                }
            }
        }
    }

    /**
     * Appends description after the view's current text with a space, e.g. text "Hi" and "unread"
     * give "Hi unread". A later change of the text does not update it.
     */
    public static void setTextViewContentDescription(TextView view, String description) {
        if (view != null) {
            CharSequence mailSubject = view.getText();
            view.setContentDescription(mailSubject + " " + description);
        }
    }

    /**
     * 2 is Configuration.ORIENTATION_LANDSCAPE.
     */
    public static boolean isOrientationLandscape(Resources resources) {
        if (resources == null) {
            LogUtils.warn("HwUtils", "isOrientationLandscape-> resources is null , false returned");
            return false;
        }
        int orientation = resources.getConfiguration().orientation;
        return 2 == orientation;
    }

    /**
     * Compares the package of the top activity in the most recent task with the email package. It
     * gives false on a null context, an empty task list or a RuntimeException, including the
     * NullPointerException thrown while sEmailPackageName is unset.
     */
    public static boolean isTopActivity(Context ctx) {
        if (ctx == null) {
            LogUtils.warn("HwUtils", "isTopActivity->context is null");
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService("activity");
            List<ActivityManager.RunningTaskInfo> tasksInfoList = am.getRunningTasks(1);
            if (tasksInfoList == null || tasksInfoList.size() <= 0) {
                return false;
            }
            String topPackageName = tasksInfoList.get(0).topActivity.getPackageName();
            return sEmailPackageName.equals(topPackageName);
        } catch (RuntimeException ex) {
            LogUtils.error("HwUtils", "isTopActivity->re:", ex);
            return false;
        }
    }

    /**
     * Calls a static method of the attachment service class by reflection, passing the id from the
     * Uri's last segment (-1 if it is not numeric) and the callback. Every reflection failure is
     * logged at debug level and swallowed, and in that case the callback is never passed on.
     */
    public static void cancelAttachmentDownloading(Uri attUri, Context context, CancelAttachmentCallback callback) {
        if (attUri == null) {
            LogUtils.warn("HwUtils", "cancelAttachmentDownloading->attUri null!");
            return;
        }
        try {
            long attId = parseLong(attUri.getLastPathSegment(), -1L);
            Class<?> classAttachmentService = Class.forName("com.android.email.service.AttachmentService");
            classAttachmentService.getDeclaredMethod("cancelAttDownloading", Long.TYPE, Context.class, CancelAttachmentCallback.class).invoke(null, Long.valueOf(attId), context, callback);
        } catch (ClassNotFoundException e) {
            LogUtils.debug("HwUtils", "cancelAttachmentDownloading-> ClassNotFoundException ", e);
        } catch (IllegalAccessException e) {
            LogUtils.debug("HwUtils", "cancelAttachmentDownloading-> IllegalAccessException", e);
        } catch (IllegalArgumentException e) {
            LogUtils.debug("HwUtils", "cancelAttachmentDownloading-> IllegalArgumentException", e);
        } catch (InvocationTargetException e) {
            LogUtils.debug("HwUtils", "cancelAttachmentDownloading-> InvocationTargetException ", e);
        } catch (NoSuchMethodException e) {
            LogUtils.debug("HwUtils", "cancelAttachmentDownloading-> cNoSuchMethodException ", e);
        }
    }

    /**
     * Same reflective pattern as cancelAttachmentDownloading, for a static method that takes only
     * the id.
     */
    public static void cancelImapAttachmentDownloading(long attachmentId) {
        try {
            Class<?> classEmailService = Class.forName("com.android.email.service.EmailServiceStub");
            classEmailService.getDeclaredMethod("cancelLoadAttachmentS", Long.TYPE).invoke(null, Long.valueOf(attachmentId));
        } catch (ClassNotFoundException e) {
            LogUtils.debug("HwUtils", "cancelImapAttachmentDownloading-> ClassNotFoundException ", e);
        } catch (IllegalAccessException e) {
            LogUtils.debug("HwUtils", "cancelImapAttachmentDownloading-> IllegalAccessException", e);
        } catch (IllegalArgumentException e) {
            LogUtils.debug("HwUtils", "cancelImapAttachmentDownloading-> IllegalArgumentException", e);
        } catch (InvocationTargetException e) {
            LogUtils.debug("HwUtils", "cancelImapAttachmentDownloading-> InvocationTargetException ", e);
        } catch (NoSuchMethodException e) {
            LogUtils.debug("HwUtils", "cancelImapAttachmentDownloading-> cNoSuchMethodException ", e);
        }
    }

    /**
     * The first valid protocol wins. Empty text or "unknown" in any case is rejected, and an
     * existing entry is never replaced, so the cached value for an id stays for the life of the
     * process.
     */
    public static void cacheAccountProtocol(long accountId, String protocol) {
        if (TextUtils.isEmpty(protocol) || "unknown".equalsIgnoreCase(protocol)) {
            LogUtils.warn("HwUtils", "cacheAccountProtocol->protocol is invalidate");
        } else if (sProtocolMap == null) {
            LogUtils.warn("HwUtils", "cacheAccountProtocol-> map is null");
        } else if (!sProtocolMap.containsKey(Long.valueOf(accountId))) {
            sProtocolMap.put(Long.valueOf(accountId), protocol);
        }
    }

    /**
     * Gives null for an uncached id; getAccountProtocolById then asks the provider.
     */
    public static String getAccountProtocolFromCache(Long accountId) {
        HashMap<Long, String> protocolMap = sProtocolMap;
        if (protocolMap == null || !protocolMap.containsKey(accountId)) {
            return null;
        }
        return sProtocolMap.get(accountId);
    }

    /**
     * Copies Integer elements by position. Other elements leave null at their index, so the output
     * has the input's length.
     */
    public static Integer[] convertToIntegerValues(Object[] values) {
        if (values == null || values.length == 0) {
            LogUtils.warn("HwUtils", "convertToIntegerValues->values is null or empty");
            return new Integer[0];
        }
        int len = values.length;
        Integer[] intValues = new Integer[len];
        for (int i = 0; i < len; i++) {
            if (values[i] instanceof Integer) {
                intValues[i] = (Integer) values[i];
            }
        }
        return intValues;
    }

    /**
     * Like convertToIntegerValues, but non-Integer elements become 0, so a 0 may be a real value
     * or a skipped element.
     */
    public static int[] convertToIntValues(Object[] values) {
        if (values == null || values.length == 0) {
            LogUtils.warn("HwUtils", "unpackIntegerValuesIfNeeded->values is null or empty");
            return new int[0];
        }
        int len = values.length;
        int[] intValues = new int[len];
        for (int i = 0; i < len; i++) {
            if (values[i] instanceof Integer) {
                intValues[i] = ((Integer) values[i]).intValue();
            }
        }
        return intValues;
    }

    /**
     * Non-String elements stay null at their index.
     */
    public static String[] convertToStringValues(Object[] values) {
        if (values == null || values.length == 0) {
            LogUtils.warn("HwUtils", "convertToStringValues->values is null or empty");
            return new String[0];
        }
        int len = values.length;
        String[] stringValues = new String[len];
        for (int i = 0; i < len; i++) {
            if (values[i] instanceof String) {
                stringValues[i] = String.valueOf(values[i]);
            }
        }
        return stringValues;
    }

    /**
     * Sent system-wide, but delivered only to receivers holding the READ_ATTACHMENT permission
     * named in the call; the id travels in the "attchment_id" extra.
     */
    public static void sendCancelDownloadAttachmentBroadcast(long attachmentId, Context context) {
        if (context == null) {
            LogUtils.warn("HwUtils", "sendCancelDownloadAttachmentBroadcast->context is null and return");
            return;
        }
        Intent toService = new Intent();
        toService.setAction("com.android.exchange.intent.CANCEL_DOWNLOAD_ATTACHMENT");
        toService.putExtra("attchment_id", attachmentId);
        context.sendBroadcast(toService, "com.android.email.permission.READ_ATTACHMENT");
        LogUtils.debug("HwUtils", "sendCancelDownloadAttachmentBroadcast");
    }

    /**
     * A BitmapDrawable returns its own bitmap, not a copy. Any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size. Drawables without an intrinsic size report -1, which
     * createBitmap rejects with IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            LogUtils.warn("HwUtils", "drawableToBitmap->drawable is null");
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Clearing bit 0 with & -2 maps both 145 (TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) and 144 to 144. The result is therefore true only when
     * no input-type bits other than those are set.
     */
    public static boolean isPasswordLetterShown(EditText passwordView) {
        if (passwordView == null) {
            LogUtils.debug("HwUtils", "isPasswordLetterShown-> password view is null");
            return false;
        } else if ((passwordView.getInputType() & -2) == 144) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pairs with saveShowPasswordLetterStateToBundle through the
     * "account_setup_password_letter_shown" key; no bundle or no key gives false.
     */
    public static boolean decideWhetherShowPasswordLetterFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }
        LogUtils.debug("HwUtils", "decideWhetherShowPasswordLetterFromBundle-> bundle is not null, try to get password letter show state from it");
        return savedInstanceState.getBoolean("account_setup_password_letter_shown", false);
    }

    public static void saveShowPasswordLetterStateToBundle(Bundle savedInstanceState, boolean isPasswordLetterShown) {
        if (savedInstanceState == null) {
            LogUtils.debug("HwUtils", "saveShowPasswordLetterStateToBundle-> bundle is null, just return");
        } else {
            savedInstanceState.putBoolean("account_setup_password_letter_shown", isPasswordLetterShown);
        }
    }

    /**
     * Gzips the UTF-8 bytes of text. Null or empty text gives an empty array, and so does an
     * IOException.
     */
    public static byte[] compress(String text) {
        if (text == null || text.length() == 0) {
            LogUtils.warn("HwUtils", "compress->str is null or length is 0, return directly.");
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gos = new GZIPOutputStream(out);
            gos.write(text.getBytes("UTF-8"));
            // finish writes the gzip trailer into out, so the bytes read by toByteArray below form
            // a complete stream.
            gos.finish();
            gos.flush();
            try {
                gos.close();
            } catch (IOException ioe) {
                LogUtils.warn("HwUtils", "compress->gos.close ,ioe:", ioe);
            }
            return out.toByteArray();
        } catch (IOException ioe3) {
            LogUtils.warn("HwUtils", "compress->ex:", ioe3);
            return new byte[0];
        } finally {
            try {
                out.close();
            } catch (IOException ioe2) {
                LogUtils.warn("HwUtils", "compress->out.close ex:", ioe2);
            }
        }
    }

    /**
     * Reverses compress: it gunzips in 8 KB reads and decodes the result as UTF-8. Empty or
     * non-gzip input raises IOException and gives "". Null data throws NullPointerException from
     * the ByteArrayInputStream constructor, which is not caught.
     */
    public static String decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(in);
            byte[] buf = new byte[8192];
            while (true) {
                int readCount = gis.read(buf);
                if (readCount < 0) {
                    break;
                }
                out.write(buf, 0, readCount);
            }
            try {
                gis.close();
            } catch (IOException ioe) {
                LogUtils.warn("HwUtils", "decompress->gis.close ,ioe:", ioe);
            }
            return out.toString("UTF-8");
        } catch (IOException ioe4) {
            LogUtils.warn("HwUtils", "decompress->ex,", ioe4);
            return "";
        } finally {
            try {
                out.close();
            } catch (IOException ioe2) {
                LogUtils.warn("HwUtils", "decompress->out.close ex,", ioe2);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe3) {
                    LogUtils.warn("HwUtils", "decompress-> in.close ex,", ioe3);
                }
            }
        }
    }

    /**
     * True only when the address contains one of the two fixed domains and the lower-cased
     * exception text contains LOGIN_ERROR_FOR_CHANGE_PWD. Other addresses, or null, give false.
     */
    public static boolean isChangePwdCauseLoginFailed(Exception exception, String hwemailAddress) {
        if (exception == null) {
            LogUtils.error("HwUtils", "isChangePwdCauseLoginFailed -> exception or protocol is null");
            return false;
        }
        String exceptionText = exception.toString().toLowerCase(Locale.US);
        if (hwemailAddress == null || (hwemailAddress.indexOf("163.com") == -1 && hwemailAddress.indexOf("126.com") == -1)) {
            return false;
        }
        if (exceptionText.indexOf(LOGIN_ERROR_FOR_CHANGE_PWD) != -1) {
            LogUtils.warn("HwUtils", "NetEase Server happens login error(\"LOGIN Login error password error\")");
            return true;
        }
        LogUtils.warn("HwUtils", "NetEase emailAddress maybe server case");
        return false;
    }

    /**
     * Passes the id as the string argument of the provider call. The result is not written to
     * sProtocolMap, so each cache miss repeats the call.
     */
    private static String getAccountProtocolFromProvider(long accountId, Context context) {
        Uri callUri = Uri.parse("content://com.android.email.provider");
        Bundle bundle = context.getContentResolver().call(callUri, "get_account_protocol", Long.toString(accountId), null);
        if (bundle != null) {
            return bundle.getString("accountProtocol");
        }
        return null;
    }

    /**
     * An id of -1 gives "". Otherwise the cache is tried first, then the provider through the
     * application context; with a null context, a cache miss returns the cache's null.
     */
    public static String getAccountProtocolById(Context context, long accountId) {
        if (accountId == -1) {
            LogUtils.warn("HwUtils", "getAccountProtocolById-> accountId is Unknown !");
            return "";
        }
        String protocol = getAccountProtocolFromCache(Long.valueOf(accountId));
        if (TextUtils.isEmpty(protocol)) {
            LogUtils.info("HwUtils", "getProtocol-> cache protocol is empty, query from DB");
            if (context != null) {
                protocol = getAccountProtocolFromProvider(accountId, context.getApplicationContext());
            } else {
                LogUtils.warn("HwUtils", "getAccountProtocolById-> context is null");
            }
        }
        return protocol;
    }

    /**
     * Gives -1 for a null context or when no network is active, otherwise the NetworkInfo type.
     */
    public static int getActiveNetworkType(Context context) {
        if (context != null) {
            return getActiveNetworkType((ConnectivityManager) context.getSystemService("connectivity"));
        }
        LogUtils.warn("HwUtils", "getActiveNetworkType->context is null and return");
        return -1;
    }

    private static int getActiveNetworkType(ConnectivityManager connMgr) {
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) {
            return -1;
        }
        return info.getType();
    }

    public static boolean isActiveNetworkTypeWifi(Context context) {
        return getActiveNetworkType(context) == 1;
    }

    /**
     * SDK level 21 is Android 5.0.
     */
    public static boolean isRunningLOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Compares the vendor SDK level from BuildEx, not Build.VERSION.SDK_INT.
     */
    public static boolean isRunningQOrLater() {
        return BuildEx.VERSION.EMUI_SDK_INT >= 21;
    }

    /**
     * 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the default
     * category count.
     */
    public static boolean checkActivityMatched(Context context, Intent intent) {
        List<ResolveInfo> resolveInfo;
        if (context == null || intent == null || (resolveInfo = context.getPackageManager().queryIntentActivities(intent, 65536)) == null || resolveInfo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Reads a field declared directly on classIns (inherited fields are not found) after making it
     * accessible; pass null as object for a static field. Any failure gives null, the same as a
     * field whose value is null.
     */
    public static Object getField(Object object, Class<? extends Object> classIns, String name) {
        Field field = null;
        try {
            field = classIns.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException e) {
            LogUtils.warn("HwUtils", "getField->", e);
            return null;
        } catch (IllegalAccessException e) {
            LogUtils.warn("HwUtils", "getField->", e);
            return null;
        } catch (IllegalArgumentException e) {
            LogUtils.warn("HwUtils", "getField->", e);
            return null;
        } catch (RuntimeException e) {
            LogUtils.warn("HwUtils", "getField->", e);
            return null;
        }
    }

    /**
     * Reaches the hidden package manager through ActivityThread by reflection; any failure,
     * including a missing method on this platform, gives false.
     */
    public static boolean isStorageLow() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object iPackageManager = activityThreadClass.getMethod("getPackageManager", new Class[0]).invoke(activityThreadClass, new Object[0]);
            Class<?> iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
            Method method = iPackageManagerClass.getMethod("isStorageLow", new Class[0]);
            return ((Boolean) method.invoke(iPackageManager, new Object[0])).booleanValue();
        } catch (ClassNotFoundException e) {
            LogUtils.warn("HwUtils", "isStorageLow->ClassNotFoundException->", e);
            return false;
        } catch (NoSuchMethodException e) {
            LogUtils.warn("HwUtils", "isStorageLow->NoSuchMethodException->", e);
            return false;
        } catch (IllegalAccessException e) {
            LogUtils.warn("HwUtils", "isStorageLow->IllegalAccessException->", e);
            return false;
        } catch (InvocationTargetException e) {
            LogUtils.warn("HwUtils", "isStorageLow->InvocationTargetException->", e);
            return false;
        } catch (RuntimeException e) {
            LogUtils.warn("HwUtils", "isStorageLow->RuntimeException->", e);
            return false;
        }
    }

    /**
     * Reads the "_data" column of the first row. It gives null when there is no row, when the
     * query fails or when the column is rejected. A SecurityException instead gives
     * "invalid_path_lack_of_permission", so callers can tell a permission problem from a missing
     * path. The cursor is closed in finally on every path.
     */
    public static String getFilePathFromMediaProvider(Context context, Uri uri) {
        if (uri == null || context == null) {
            return null;
        }
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cur == null || !cur.moveToFirst() || cur.getColumnCount() <= 0) {
                return null;
            }
            LogUtils.debug("HwUtils", "getFilePathFromMediaProvider->uri = " + uri.toString());
            return cur.getString(0);
        } catch (IllegalArgumentException ex) {
            LogUtils.error("HwUtils", "getFilePathFromMediaProvider->Exception ex: ", ex.toString());
            return null;
        } catch (SQLiteException ex) {
            LogUtils.warn("HwUtils", "getFilePathFromMediaProvider->Exception ex: ", ex.toString());
            return null;
        } catch (SecurityException ex) {
            LogUtils.warn("HwUtils", "getFilePathFromMediaProvider->Exception ex: ", ex.toString());
            return "invalid_path_lack_of_permission";
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Both must hold: a sync is running right now and automatic sync is on for the authority. An
     * idle account with auto-sync on gives false.
     */
    public static boolean isSyncEnable(android.accounts.Account account, String type) {
        boolean syncActive = ContentResolver.isSyncActive(account, type);
        boolean syncAuto = ContentResolver.getSyncAutomatically(account, type);
        boolean enable = syncActive && syncAuto;
        LogUtils.info("HwUtils", "isSyncEnable->syncActive = %b, syncAuto = %b, authority is %s.", Boolean.valueOf(syncActive), Boolean.valueOf(syncAuto), type);
        return enable;
    }

    /**
     * Same layout as Account.toString, with the name masked by convertAddress.
     */
    public static String convertAndroidAccountAddress(android.accounts.Account account) {
        return "Account {name=" + convertAddress(account.name) + ", type=" + account.type + '}';
    }

    private static String convertUserName(String userName) {
        return getStringHead(userName);
    }

    /**
     * A login with a backslash keeps the part before it and masks the part after, e.g. corp\bob
     * gives corp\b*. Anything else goes through convertAddress.
     */
    public static String convertLogin(String login) {
        if (TextUtils.isEmpty(login)) {
            return "";
        }
        if (login.contains("\\")) {
            // The pattern is an escaped backslash, so the login is split at each single backslash;
            // only the first two parts are used.
            String[] queryUserName = login.split("\\\\");
            if (queryUserName.length > 1) {
                return queryUserName[0] + "\\" + convertUserName(queryUserName[1]);
            }
        }
        return convertAddress(login);
    }

    public static String convertAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        if (address.indexOf("@") == -1) {
            return convertUserName(address);
        }
        if (!isValid(address)) {
            return convertUserName(address);
        }
        String[] mailAddress = address.split("@");
        if (mailAddress.length > 1) {
            String userName = mailAddress[0];
            String postFix = mailAddress[1];
            userName = getStringHead(userName);
            address = userName + "@" + postFix;
        }
        return address;
    }

    public static boolean isValid(CharSequence email) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(email);
        return tokens.length == 1 && EMAIL_ADDRESS_PATTERN.matcher(tokens[0].getAddress()).matches();
    }

    /**
     * Types other than 1, 13 and 65 that are zero or positive are returned as they are. For 1, 13,
     * 65 or a negative type, the whole string is masked to its first character plus '*', e.g.
     * ("Inbox", 1) gives "I*".
     */
    public static String convertMailbox(String ret, int type) {
        if (type != 1 && type > -1 && type != 65 && type != 13) {
            return ret;
        }
        if (type == 65) {
            convertAddress(ret);
        }
        return getStringHead(ret);
    }

    /**
     * Keeps one character followed by '*', so the original length cannot be read from the result;
     * null or empty gives "".
     */
    public static String getStringHead(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        return string.substring(0, 1) + '*';
    }

    /**
     * Asks the provider. A failed call, a null Bundle or a missing key gives false.
     */
    public static boolean isAllAccountSyncFinished(ContentResolver resover) {
        if (resover == null) {
            LogUtils.warn("HwUtils", "isAllAccountSyncFinished->resolver is null and return");
            return false;
        }
        Uri uri = Uri.parse("content://com.android.email.provider");
        Bundle result = null;
        try {
            result = resover.call(uri, "all_inbox_sync_finished", (String) null, (Bundle) null);
        } catch (Exception ex) {
            LogUtils.error("HwUtils", "isAllAccountSyncFinished->Exception ex: ", ex);
        }
        if (result != null) {
            return result.getBoolean("isAllInboxSyncFinished");
        }
        return false;
    }

    /**
     * Returns the text after the first '@'. With no '@', indexOf gives -1, so the whole string
     * comes back, e.g. "host" gives "host"; null or empty gives "".
     */
    public static String getPostFix(String emailAddress) {
        if (!TextUtils.isEmpty(emailAddress)) {
            return emailAddress.substring(emailAddress.indexOf("@") + 1, emailAddress.length());
        }
        return "";
    }

    /**
     * Gives "no suffix" only for empty input or an address ending in '@'.
     */
    public static String getAddressSuffix(String address) {
        String suffix = getPostFix(address);
        return TextUtils.isEmpty(suffix) ? "no suffix" : suffix;
    }

    public static void killSelfIfNeed(Context context) {
        killSelfIfNeed(context, false);
    }

    /**
     * Provider call whose "exchange_kill" extra carries killAnyway; exceptions from the call are
     * not caught.
     */
    public static void killSelfIfNeed(Context context, boolean killAnyway) {
        if (context == null) {
            LogUtils.warn("HwUtils", "killSelfIfNeed-> context is null and return");
            return;
        }
        Bundle extra = new Bundle();
        extra.putBoolean("exchange_kill", killAnyway);
        LogUtils.debug("HwUtils", "triggerkillSelfIfNeed->");
        Uri uri = Uri.parse("content://com.android.email.provider");
        context.getContentResolver().call(uri, "killSelfIfNeed", (String) null, extra);
    }

    /**
     * Adds one to the account's failure count in the map that actionType selects, starting at 1; a
     * null id is ignored.
     */
    public static void putAuthenticationFailedAccount(Long accountId, String actionType) {
        if (accountId == null) {
            return;
        }
        HashMap<Long, Integer> userAuthFailedMap = getAuthFailedMap(actionType);
        Integer count = 1;
        if (userAuthFailedMap.containsKey(accountId)) {
            Integer originCount = userAuthFailedMap.get(accountId);
            count = originCount == null ? Integer.valueOf(1) : Integer.valueOf(originCount.intValue() + 1);
        }
        userAuthFailedMap.put(accountId, count);
    }

    /**
     * True once the account has 15 or more recorded failures of that action type; e.g. after 14
     * calls to putAuthenticationFailedAccount it is false, after 15 it is true.
     */
    public static boolean isNeedShowLoginFailedNotification(Long accountId, String actionType) {
        HashMap<Long, Integer> userAuthFailedMap = getAuthFailedMap(actionType);
        if (accountId == null || !userAuthFailedMap.containsKey(accountId)) {
            return false;
        }
        Integer count = userAuthFailedMap.get(accountId);
        if (count == null || count.intValue() < 15) {
            return false;
        }
        return true;
    }

    public static void removeAuthFailedAccount(Long accountId, String actionType) {
        HashMap<Long, Integer> userAuthFailedMap = getAuthFailedMap(actionType);
        if (accountId != null && userAuthFailedMap.containsKey(accountId)) {
            userAuthFailedMap.remove(accountId);
        }
    }

    /**
     * Only the exact string "AuthFailedExceptionWhenSync" selects the sync map; any other value,
     * null included, shares the send map.
     */
    private static HashMap<Long, Integer> getAuthFailedMap(String actionType) {
        if ("AuthFailedExceptionWhenSync".equals(actionType)) {
            return sSyncAuthFailedMap;
        }
        return sSendAuthFailedMap;
    }

    /**
     * Launches the fixed package with flag 268435456 (FLAG_ACTIVITY_NEW_TASK). If the package is
     * not installed, the launch intent is null and the resulting exception is caught. The activity
     * is finished in every case.
     */
    public static void callAnymailAndFinish(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            LogUtils.debug("HwUtils", " onCheckSettingNoHWPermissionError ");
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.huawei.works");
            intent.setFlags(268435456);
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtils.debug("HwUtils", " open package Unknown exception");
        }
        activity.finish();
    }

    public static Uri convertFileUriToContentUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return uri;
        }
        String uriStr = uri.toString();
        if (TextUtils.isEmpty(uriStr) || !uriStr.startsWith("file:///")) {
            return uri;
        }
        try {
            String uriPath = uriStr.replaceFirst("file:///", "");
            if (TextUtils.isEmpty(uriPath)) {
                return uri;
            }
            File file = new File(uriPath);
            if (!file.exists() || !file.isFile()) {
                try {
                    // Handles percent-encoded paths, e.g. "a%20b" becomes "a b".
                    uriPath = URLDecoder.decode(uriPath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.warn("HwUtils", "URLDecoder.decode->ex:" + e.getMessage());
                }
                file = new File(uriPath);
            }
            return FileProvider.getUriForFile(context, "com.android.email.fileprovider", file);
        } catch (IllegalArgumentException e) {
            LogUtils.error("HwUtils", "FileProvider.getUriForFile->ex:" + e.getMessage());
            return uri;
        }
    }

    /**
     * Like isChangePwdCauseLoginFailed for the same two domains, but matches either of the two
     * generic login-error texts.
     */
    public static boolean isServerReasonCauseLoginFailed(Exception exception, String hwemailAddress) {
        if (exception == null) {
            return false;
        }
        String isServerReason = exception.toString().toLowerCase(Locale.US);
        boolean isServer = hwemailAddress != null && (hwemailAddress.indexOf("163.com") != -1 || hwemailAddress.indexOf("126.com") != -1);
        if (!isServer || (isServerReason.indexOf(LOGIN_ERROR_FOR_NETEASE) == -1 && isServerReason.indexOf(LOGIN_INTERNAL_ERROR_FOR_NETEASE) == -1)) {
            return false;
        }
        return true;
    }

    /**
     * Lower-cases with Locale.ENGLISH, keeps ASCII letters, digits, '-' and '.', turns '+' into
     * "++", and writes any other character as '+' followed by its decimal code; e.g. "A_b+" gives
     * "a+95b++". Null or empty input comes back unchanged.
     */
    @VisibleForTesting
    public static String escapeForSchemeName(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String lowerCaseText = text.toLowerCase(Locale.ENGLISH);
        StringBuilder result = new StringBuilder();
        int length = lowerCaseText.length();
        int i = 0;
        while (i < length) {
            char c = lowerCaseText.charAt(i);
            if (isAsciiLetter(c) || isAsciiNumber(c) || '-' == c || '.' == c) {
                result.append(c);
            } else if ('+' == c) {
                result.append("++");
            } else {
                result.append('+');
                result.append((int) c);
            }
            i++;
        }
        return result.toString();
    }

    private static boolean isAsciiLetter(char c) {
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
    }

    private static boolean isAsciiNumber(char c) {
        return '0' <= c && c <= '9';
    }

    public static void updateShowLetterAvatar() {
        String language = Locale.getDefault().getLanguage();
        if (!"zh".equalsIgnoreCase(language)) {
            "en".equalsIgnoreCase(language);
        }
    }

    /**
     * Tests for either fixed domain anywhere in the string, not only after '@'.
     */
    public static boolean isNetEaseMail(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return false;
        }
        if (emailAddress.contains("163.com") || emailAddress.contains("126.com")) {
            return true;
        }
        return false;
    }

    /**
     * isFeatrueEffective returns true for every id, so this returns true.
     */
    public static boolean isTypeSubInboxEnabled() {
        return isFeatrueEffective(102);
    }

    /**
     * Turns the "&#64;" entity back into '@'. Empty and null inputs return unchanged.
     */
    public static String escapeIllgalChar(String text) {
        return TextUtils.isEmpty(text) ? text : text.replaceAll("&#64;", "@");
    }

    /**
     * Needs both a contacts package with version code 90004300 or more and the
     * ro.feature.email.group property, which counts as "true" when unset.
     */
    public static boolean isGroupEnabled() {
        boolean result = checkRelatedAppExist(getContactsPackageName(), 90004300);
        boolean isGroupFeatureOn = "true".equals((String) HwUtility.operateSystemPropertiesString("ro.feature.email.group", "true", "get"));
        LogUtils.info("HwUtils", "isGroupEnabled " + (result && isGroupFeatureOn));
        if (!result || !isGroupFeatureOn) {
            return false;
        }
        return true;
    }

    /**
     * Reads sAppContext, so setAppContext must have run. True when the package is found and its
     * versionCode is at least versionCodeReq; a missing package or a lower version is logged and
     * gives false.
     */
    public static boolean checkRelatedAppExist(String packageName, int versionCodeReq) {
        PackageManager pm = sAppContext.getPackageManager();
        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 8192);
                int versionCode = pm.getPackageInfo(packageName, 0).versionCode;
                if (info != null && versionCode >= versionCodeReq) {
                    return true;
                }
                LogUtils.warn("HwUtils", packageName + " version is too old");
            } catch (PackageManager.NameNotFoundException ex) {
                LogUtils.error("HwUtils", "checkRelatedAppExist NameNotFoundException ex :" + ex.toString());
            }
        }
        LogUtils.warn("HwUtils", "checkRelatedAppExist " + packageName + " is not found");
        return false;
    }

    /**
     * Masks each match of Patterns.EMAIL_ADDRESS in free text with convertAddress and keeps the
     * text between matches. Text without '@' comes back untouched, without running the regex.
     */
    public static String convertAddressInParagraph(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (text.indexOf("@") == -1) {
            return text;
        }
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(text);
        StringBuffer newText = new StringBuffer();
        while (matcher.find()) {
            String email = matcher.group();
            matcher.appendReplacement(newText, convertAddress(email));
        }
        matcher.appendTail(newText);
        return newText.toString();
    }

    /**
     * Moves the task back and finishes its activities, then kills this process even when activity
     * is null; no code after this call runs.
     */
    public static void finishAffinityAndKillProcess(Activity activity) {
        if (activity != null) {
            activity.moveTaskToBack(true);
            activity.finishAffinity();
        }
        LogUtils.info("HwUtils", "finishAffinityAndKillProcess--> activity == null ? " + (activity == null) + " killProcess!!");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns a file: Uri for filename under getStoragePath without creating the file; an empty
     * path or filename gives null.
     */
    public static Uri getCaptureImageFileUri(Context context, String filename) {
        String path = getStoragePath(context);
        if (TextUtils.isEmpty(path)) {
            LogUtils.error("HwUtils", "getTempFile->getStoragePath is empty");
            return null;
        } else if (TextUtils.isEmpty(filename)) {
            return null;
        } else {
            return Uri.fromFile(new File(path, filename));
        }
    }

    /**
     * Uses the external cache dir when there is one, else the internal cache, as canonical paths.
     * An IOException leaves "", which getCaptureImageFileUri treats as failure.
     */
    public static String getStoragePath(Context context) {
        if (context == null) {
            LogUtils.warn("HwUtils", "getStoragePath->context is null and return");
            return "";
        }
        File extDir = context.getExternalCacheDir();
        String path = "";
        try {
            if (extDir != null) {
                path = extDir.getCanonicalPath();
                LogUtils.debug("HwUtils", "getStoragePath->extDir is not null, path = " + path);
            } else {
                path = context.getCacheDir().getCanonicalPath();
                LogUtils.debug("HwUtils", "getStoragePath->getCacheDir, path = " + path);
            }
        } catch (IOException e) {
            LogUtils.error("HwUtils", "getStoragePath: failed to get file's CanonicalPath ");
        }
        return path;
    }

    /**
     * 4290672328704 equals 999 × 2^32, so the id carries msgId in its low bits, and
     * getCombinedSyncId on it gives 999 for a non-negative msgId; e.g. msgId 5 gives
     * 4290672328709.
     */
    public static Uri buildCombinedRefreshUri(int msgId) {
        return Uri.parse("content://com.android.email.provider/uirefresh/" + (((long) msgId) + 4290672328704L));
    }

    /**
     * True if text holds any of U+202C, U+202D or U+202E, which the logs mark as unsupported for
     * applying links; null or empty gives false.
     */
    public static boolean containsUnsupportedCharacters(String text) {
        if (TextUtils.isEmpty(text)) {
            LogUtils.warn("HwUtils", "containsUnsupportedCharacters return false for text is empty");
            return false;
        } else if (text.contains("\u202c")) {
            LogUtils.error("HwUtils", "Unsupported character for applying links: u202C");
            return true;
        } else if (text.contains("\u202d")) {
            LogUtils.error("HwUtils", "Unsupported character for applying links: u202D");
            return true;
        } else if (!text.contains("\u202e")) {
            return false;
        } else {
            LogUtils.error("HwUtils", "Unsupported character for applying links: u202E");
            return true;
        }
    }

    /**
     * Falls back to the internal cache dir when there is no external one; needs setAppContext.
     */
    public static File getExternalCacheDir() {
        File cacheDir = sAppContext.getExternalCacheDir();
        if (cacheDir != null) {
            return cacheDir;
        }
        LogUtils.info("HwUtils", "Context.getExternalCacheDir() return null, return getCacheDir()");
        return sAppContext.getCacheDir();
    }

    public static String getExternalCacheDirPath() {
        File exterCacheDir = getExternalCacheDir();
        return exterCacheDir.getAbsolutePath();
    }

    /**
     * Returns the parent of the external cache dir, but in the fallback case the internal cache
     * dir itself, not its parent.
     */
    public static File getExternalDir() {
        File cacheDir = sAppContext.getExternalCacheDir();
        if (cacheDir != null) {
            return cacheDir.getParentFile();
        }
        LogUtils.info("HwUtils", "Context.getExternalCacheDir() return null, return getCacheDir()");
        return sAppContext.getCacheDir();
    }

    /**
     * Rebuilds the path createExternalAttachmentFile uses: <external cache>/<segment 0>/<segment
     * 1>/<name>. A Uri with fewer than two segments gives "".
     */
    public static String getAttPathInExternalCache(Uri attachmentUri, String name) {
        if (attachmentUri == null || attachmentUri.getPathSegments().size() < 2) {
            LogUtils.debug("HwUtils", "getExternalAttachmentPath()-->null == attachmentUri");
            return "";
        }
        return getExternalCacheDirPath() + "/" + attachmentUri.getPathSegments().get(0) + "/" + attachmentUri.getPathSegments().get(1) + "/" + name;
    }

    /**
     * Calls Environment.isExternalStorageLegacy by reflection; the sandbox flag is its negation.
     * Any reflection failure leaves sIsSandbox false.
     */
    private static void initExternalStorageSandboxStatus() {
        try {
            Class<?> c = Class.forName("android.os.Environment");
            // true ^ x is the same as !x.
            sIsSandbox = true ^ ((Boolean) c.getMethod("isExternalStorageLegacy", new Class[0]).invoke(c, new Object[0])).booleanValue();
            LogUtils.info("HwUtils", "initExternalStorageSandboxStatus: " + sIsSandbox);
        } catch (NoSuchMethodException e) {
            LogUtils.error("HwUtils", "initExternalStorageSandboxStatus: NoSuchMethodException ");
        } catch (IllegalAccessException e) {
            LogUtils.error("HwUtils", "initExternalStorageSandboxStatus: IllegalAccessException ");
        } catch (IllegalArgumentException e) {
            LogUtils.error("HwUtils", "initExternalStorageSandboxStatus: IllegalArgumentException ");
        } catch (InvocationTargetException e) {
            LogUtils.error("HwUtils", "initExternalStorageSandboxStatus: InvocationTargetException ");
        } catch (ClassNotFoundException e) {
            LogUtils.error("HwUtils", "initExternalStorageSandboxStatus: ClassNotFoundException ");
        }
    }

    public static boolean isExternalStorageSandboxed() {
        return sIsSandbox;
    }

    /**
     * Prefers the first package when it is installed. It falls back to the second when the first
     * is missing or no PackageManager is available. It uses sAppContext, so setAppContext must
     * have run.
     */
    private static String getApkPackageName(String pkgNameHM, String pkgNameGoogle) {
        PackageManager pm = sAppContext.getPackageManager();
        if (pm == null) {
            return pkgNameGoogle;
        }
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgNameHM, 0);
            if (info != null) {
                return pkgNameHM;
            }
            return pkgNameGoogle;
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtils.debug("HwUtils", "checkRelatedAppExist NameNotFoundException ex :" + ex.toString());
            return pkgNameGoogle;
        }
    }

    public static String getFileManagerPackageName() {
        return getApkPackageName("com.huawei.filemanager", "com.huawei.hidisk");
    }

    /**
     * Null until setAppContext has run; checkAidlPermission, isTopActivity and querySplitSwitch
     * read it.
     */
    public static String getEmailPackageName() {
        return sEmailPackageName;
    }

    public static String getContactsPackageName() {
        return getApkPackageName("com.huawei.contacts", "com.android.contacts");
    }

    public static String getCalendarPackageName() {
        return getApkPackageName("com.huawei.calendar", "com.android.calendar");
    }

    public static String getGalleryPackageName() {
        return getApkPackageName("com.huawei.photos", "com.android.gallery3d");
    }

    public static String getMusicPackageName() {
        return getApkPackageName("com.huawei.music", "com.android.mediacenter");
    }

    public static String getSoundRecorderPackageName() {
        return getApkPackageName("com.huawei.soundrecorder", "com.android.soundrecorder");
    }

    public static String getNotepadPackageName() {
        return getApkPackageName("com.huawei.notepad", "com.example.android.notepad");
    }

    public static String getDatabasePath() {
        return sDatabasePath;
    }

    /**
     * Gives "external_primary" unless the persist.sys.primarysd property is "1". In that case the
     * first other volume name from MediaStore is used, and if there is none the primary name
     * stays.
     */
    public static String getExternalStorageVolume(Context context) {
        if (context == null) {
            return "external_primary";
        }
        String externalVolume = "external_primary";
        if ("1".equals(SystemPropertiesEx.get("persist.sys.primarysd", "0"))) {
            Iterator<String> it = MediaStore.getExternalVolumeNames(context).iterator();
            while (true) {
                if (it.hasNext()) {
                    String tmpVolume = it.next();
                    if (!"external_primary".equals(tmpVolume)) {
                        externalVolume = tmpVolume;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return externalVolume;
    }

    /**
     * Finds this process in the running list by pid and checks that its name equals
     * "com.android.exchange", ignoring case. A null context, a failed or empty list, or no match
     * gives false.
     */
    public static boolean isExchangeProcess(Context ctx) {
        if (ctx == null) {
            LogUtils.warn("HwUtils", "isExchangeProcess->context is null");
            return false;
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) ctx.getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        try {
            processes = am.getRunningAppProcesses();
        } catch (RuntimeException e) {
            LogUtils.warn("HwUtils", "activityManager->getRunningAppProcesses is RuntimeException");
        }
        if (processes == null || processes.size() == 0) {
            LogUtils.warn("HwUtils", "activityManager->getRunningAppProcesses is null");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid && "com.android.exchange".equalsIgnoreCase(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoEasAccountExist(Context context) {
        return isNoAccountExist(context, "com.android.email.exchange");
    }

    /**
     * Invalid arguments count as having no account and give true, the same answer as an empty
     * result.
     */
    public static boolean isNoAccountExist(Context context, String accountType) {
        if (context == null || TextUtils.isEmpty(accountType)) {
            LogUtils.warn("HwUtils", "isNoAccountExist-->context or accountType wrong");
            return true;
        }
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] easAccounts = am.getAccountsByType(accountType);
        if (easAccounts == null || easAccounts.length == 0) {
            LogUtils.info("HwUtils", "isNoEasAccountExist %s -->true", accountType);
            return true;
        }
        LogUtils.info("HwUtils", "isNoAccountExist %s -->false", accountType);
        return false;
    }

    /**
     * Resources.getString throws NotFoundException for an unknown id, and that is not caught; an
     * empty resource gives "".
     */
    public static String getConfigByKey(Context context, int key) {
        if (context == null) {
            LogUtils.info("HwUtils", "context-->null, key:" + key);
            return "";
        }
        String result = context.getResources().getString(key);
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        return result;
    }

    /**
     * Gives defaultResId for a null context or while isRunningQOrLater is false; otherwise the
     * attribute is resolved through the theme, following references.
     */
    public static int getAttrResId(Context context, int attrId, int defaultResId) {
        if (context == null) {
            LogUtils.warn("HwUtils", "getAttrResId->context is null");
            return defaultResId;
        } else if (!isRunningQOrLater()) {
            return defaultResId;
        } else {
            TypedValue attr = new TypedValue();
            // A theme without the attribute (no device framework) gives the default.
            if (!context.getTheme().resolveAttribute(attrId, attr, true) || attr.resourceId == 0) {
                return defaultResId;
            }
            return attr.resourceId;
        }
    }

    /**
     * Opens the system app-details screen for this package. An empty package name stops early, and
     * failures to start are logged.
     */
    public static void redirectToEmailAppDetails(Activity activity) {
        if (activity != null) {
            Intent detailIntent = new Intent();
            detailIntent.setPackage("com.android.settings");
            detailIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            String pkg = getEmailPackageName();
            if (TextUtils.isEmpty(pkg)) {
                LogUtils.warn("HwUtils", "redirectToEmailAppDetails -> emailPackageName is empty");
                return;
            }
            detailIntent.setData(Uri.fromParts("package", pkg, null));
            try {
                activity.startActivity(detailIntent);
            } catch (IllegalStateException e) {
                LogUtils.error("HwUtils", "Illegal state exception " + e.getMessage());
            } catch (ActivityNotFoundException e) {
                LogUtils.error("HwUtils", "Activity do not find exception " + e.getMessage());
            } catch (SecurityException e) {
                LogUtils.error("HwUtils", "start activity failed, SecurityException");
            }
        }
    }

    /**
     * Cancels notification id (int)(messageId + 1000) on the main thread 500 ms later, e.g.
     * messageId 42 cancels id 1042. The cast keeps only the low 32 bits of larger ids.
     */
    public static void cancelSendingNotificationDelayed(final Context context, final long messageId) {
        if (context == null) {
            LogUtils.warn("HwUtils", "cancelSendingNotificationDelay->context is null and return");
        } else {
            getMainThreadHandler().postDelayed(() -> ((NotificationManager) context.getSystemService("notification")).cancel((int) (messageId + 1000)), 500);
        }
    }

    /**
     * Uses getAppContext; an uninstalled package gives false rather than throwing.
     */
    public static boolean isPackageEnabled(String pkgName) {
        if (pkgName == null) {
            LogUtils.warn("HwUtils", "isPackageInstalled->invalid param");
            return false;
        }
        PackageManager pm = getAppContext().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 8192);
            return appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("HwUtils", "the app is not enabled: " + pkgName);
            return false;
        }
    }

    /**
     * Compares the provider's declared authority with authority, ignoring case; a component that
     * does not exist gives false.
     */
    public static boolean isProviderRegister(ComponentName componentName, String authority) {
        if (componentName == null || authority == null) {
            LogUtils.warn("HwUtils", "isProviderExist->invalid param");
            return false;
        }
        PackageManager pm = getAppContext().getPackageManager();
        try {
            if (authority.equalsIgnoreCase(pm.getProviderInfo(componentName, 0).authority)) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtils.error("HwUtils", "the app is not installed: " + componentName.toString());
            return false;
        }
    }

    private static boolean isBrowserPackageName(String packageName) {
        return "com.android.browser".equalsIgnoreCase(packageName) || "com.huawei.browser".equalsIgnoreCase(packageName);
    }

    /**
     * No resolution, or a resolution to the package named in the code, counts as no default set;
     * any other resolved package counts as a default. 65536 is MATCH_DEFAULT_ONLY.
     */
    private static boolean isDefaultBrowserSetted(Context context, Intent intent) {
        if (context == null || intent == null) {
            LogUtils.warn("HwUtils", "isDefaultBrowserSetted->context or intent is null and return");
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean isDefaultBrowserSetted = false;
        ResolveInfo info = pm.resolveActivity(intent, 65536);
        if (!(info == null || info.activityInfo == null || "com.huawei.android.internal.app".equalsIgnoreCase(info.activityInfo.packageName))) {
            isDefaultBrowserSetted = true;
        }
        return isDefaultBrowserSetted;
    }

    /**
     * When no default browser is set and HwPCManagerEx does not report cast mode, the intent is
     * pinned to a known browser package. If several known browsers match, the last one in query
     * order wins, because setPackage is called for each.
     */
    public static void setCustBrowserPackageIfNeeded(Context context, Intent intent) {
        if (context != null && intent != null && !isDefaultBrowserSetted(context, intent)) {
            if (HwPCManagerEx.isInWindowsCastMode()) {
                return;
            }
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 65536);
            for (ResolveInfo app : apps) {
                ActivityInfo appInfo = app.activityInfo;
                if (isBrowserPackageName(appInfo.packageName)) {
                    intent.setPackage(appInfo.packageName);
                }
            }
        }
    }

    /**
     * Probes the Uri by opening a stream and closing it; any listed exception gives false. A
     * provider that returns a null stream still counts as available.
     */
    public static boolean isUriAvailable(Context context, Uri uri) {
        if (uri == null || context == null) {
            LogUtils.warn("HwUtils", "isUriAvailable params are null");
            return false;
        }
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            LogUtils.info("HwUtils", "isUriAvailable FileNotFoundException");
            return false;
        } catch (SecurityException e) {
            LogUtils.info("HwUtils", "isUriAvailable SecurityException");
            return false;
        } catch (IllegalStateException e) {
            LogUtils.info("HwUtils", "isUriAvailable IllegalStateException");
            return false;
        } catch (RuntimeException e) {
            LogUtils.info("HwUtils", "isUriAvailable RuntimeException");
            return false;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtils.error("HwUtils", "isUriAvailable close inputStream IOException");
            }
        }
        return true;
    }

    /**
     * Accepts the Uri when the app owning its provider has the same signature as this app (0 is
     * SIGNATURE_MATCH) or is a system app (flag bit 1 is ApplicationInfo.FLAG_SYSTEM). An unknown
     * authority gives false.
     */
    public static boolean isValidUri(Context context, Uri uri) {
        ProviderInfo provider;
        ApplicationInfo appInfo;
        String socialPackageName;
        if (context == null || uri == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if ((provider = pm.resolveContentProvider(uri.getAuthority(), 0)) == null || (appInfo = provider.applicationInfo) == null || (socialPackageName = appInfo.packageName) == null) {
            return false;
        }
        if (pm.checkSignatures(context.getPackageName(), socialPackageName) == 0 || (appInfo.flags & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN; using it as the mask too sets only that
     * bit.
     */
    public static void setDialogWindowFlagFullScreen(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            LogUtils.warn("HwUtils", "alertDialog window is null");
        } else {
            dialogWindow.setFlags(1024, 1024);
        }
    }

    /**
     * Skips showing once the manager has saved its state, when the commit inside show would throw
     * IllegalStateException. Any exception from show is logged, not rethrown.
     */
    public static void showFragment(FragmentManager fragmentManager, DialogFragment fragment, String tag) {
        try {
            if (fragmentManager == null || fragment == null || fragmentManager.isStateSaved()) {
                LogUtils.warn("HwUtils", "showFragment->fragmentManager or fragment is null, or fragmentManager state is saved, tag: " + tag);
            } else {
                fragment.show(fragmentManager, tag);
            }
        } catch (IllegalStateException e) {
            LogUtils.error("HwUtils", "show fragment error IllegalStateException, tag: " + tag);
        } catch (Exception e) {
            LogUtils.error("HwUtils", "show fragment error exception: %s, tag: " + tag, e.getClass().getSimpleName());
        }
    }

    public static void setDefaultSignatures(ArrayList<String> signatures) {
        sSignatureStrings = signatures;
    }

    public static ArrayList<String> getDefaultSignatures() {
        return sSignatureStrings;
    }

    /**
     * 48 is UI_MODE_NIGHT_MASK and 32 is UI_MODE_NIGHT_YES, so this is true only in night mode.
     */
    public static boolean isDartTheme(Context context) {
        if (context != null && (context.getResources().getConfiguration().uiMode & 48) == 32) {
            return true;
        }
        return false;
    }

    /**
     * Removes the whole run of leading prefixes in one match, e.g. "Re: Fwd: Lunch" gives "Lunch".
     * Subjects without a prefix come back as they were, and subjects spanning several lines come
     * back unchanged because the pattern cannot match them.
     */
    public static String filterSubjectHeadContinuousReplyTag(String subject) {
        if (TextUtils.isEmpty(subject)) {
            return subject;
        }
        Matcher matcher = SUBJECT_HEAD_FILTER_PATTERN.matcher(subject);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return subject;
    }

    /**
     * Appends "--" as a marker, splits at every prefix, and keeps the last piece without the
     * marker, e.g. "Re: Fw: Lunch" gives "Lunch". If the last piece is the bare marker, the
     * subject ended in a prefix, as in "Re: Fw: ". Then each run of consecutive prefixes is cut to
     * its first one and the result is trimmed, giving "Re:".
     */
    public static String parseOriginalSubject(String subject) {
        if (TextUtils.isEmpty(subject)) {
            return subject;
        }
        String[] temp = (subject + "--").split("(?i)(?:Fw|Fwd|Re|Automatic reply|回复|答复|转发|自动答复|自动回复)\\s*[:：]\\s*(?://\\s*)?");
        String newTemp = temp[temp.length - 1];
        if ("--".equals(newTemp)) {
            return subject.replaceAll("((?i)(?:Fw|Fwd|Re|Automatic reply|回复|答复|转发|自动答复|自动回复)\\s*[:：]\\s*(?://\\s*)?)(?:(?i)(?:Fw|Fwd|Re|Automatic reply|回复|答复|转发|自动答复|自动回复)\\s*[:：]\\s*(?://\\s*)?)+", "$1").trim();
        }
        return newTemp.substring(0, newTemp.length() - 2);
    }

    /**
     * Expects the "params" string extra to be JSON with an integer "eventId", e.g. {"eventId":3}
     * gives 3. A missing extra, bad JSON or a missing key gives -1.
     */
    public static int parseFaEventId(Intent intent) {
        String eventStr = SafeIntent.getStringExtra(intent, "params");
        if (TextUtils.isEmpty(eventStr)) {
            return -1;
        }
        try {
            JSONObject eventIdJsonObj = new JSONObject(eventStr);
            return eventIdJsonObj.getInt("eventId");
        } catch (JSONException e) {
            LogUtils.error("HwUtils", "parseFaEventId -> JSONException");
            return -1;
        }
    }

    /**
     * Reads a global setting whose key is "prefix_split_" plus this package name, with default 1;
     * a null context also gives 1. The package name comes from setAppContext, so before that call
     * the key ends in "null".
     */
    public static int querySplitSwitch(Context context) {
        if (context == null) {
            return 1;
        }
        String splitFeatureKey = "prefix_split_" + getEmailPackageName();
        return Settings.Global.getInt(context.getContentResolver(), splitFeatureKey, 1);
    }

    public static boolean isEink() {
        return SystemPropertiesEx.getInt("hw_sc.eink.support.mode", 0) > 0;
    }

    /**
     * A null context, no telephony service, or a device that is not voice capable gives false.
     */
    public static boolean isVoiceCapable(Context context) {
        if (context == null) {
            LogUtils.error("HwUtils", "isVoiceCapable: context is null");
            return false;
        }
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        if (telephonyManager == null || !telephonyManager.isVoiceCapable()) {
            return false;
        }
        return true;
    }

    public static boolean isBelow1100() {
        return BuildEx.VERSION.EMUI_SDK_INT < 25;
    }

    /**
     * Adds a global-layout listener that sets refresh mode 1 on the decor view at every layout
     * pass. The listener is never removed, so on a device without support the failure is logged
     * every time.
     */
    public static void setRefreshModeToBrowserModeForEink(final Window window) {
        if (window == null) {
            LogUtils.warn("HwUtils", "setRefreshModeToBrowserModeForEink return; window is null");
        } else {
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                try {
                    HwInkScreenEx.setWindowRefreshMode(window.getDecorView(), 1);
                } catch (UnsupportedOperationException e) {
                    LogUtils.error("HwUtils", "setRefreshModeToBrowserModeForEink failed for unsupported operation!");
                }
            });
        }
    }

    /**
     * Tests whether the upper 32 bits equal 268435456 (2^28); the lower 32 bits are ignored.
     */
    public static boolean isCombinedMailbox(long mailboxId) {
        return (mailboxId >> 32) == 268435456;
    }

    // The upper 32 bits of a combined id carry the sync id.
    public static long getCombinedSyncId(long combinedId) {
        return combinedId >> 32;
    }

    /**
     * The same value that isCombinedMailbox looks for in the upper half of a mailbox id.
     */
    public static boolean isCombinedAccount(long accountId) {
        return accountId == 268435456;
    }

    /**
     * True for any id of 2^32 or more, i.e. with a bit set in the upper half, so combined mailbox
     * ids also count as virtual.
     */
    public static boolean isVirtualMailbox(long mailboxId) {
        return mailboxId >= 4294967296L;
    }

    /**
     * The low 4 bits of the id, 0 to 15.
     */
    public static int getVirtualMailboxType(long mailboxId) {
        return (int) (mailboxId & 15);
    }

    /**
     * True for a virtual id whose low 4 bits are 11; e.g. (1L << 32) | 11 gives true, while 11
     * alone is not virtual and gives false.
     */
    public static final boolean isVip(long mailboxId) {
        if (!isVirtualMailbox(mailboxId)) {
            return false;
        }
        if (getVirtualMailboxType(mailboxId) == 11) {
            return true;
        }
        return false;
    }

    /**
     * Ids that are not positive or not numeric give false before the bit test.
     */
    public static boolean isVip(Uri mailboxUri) {
        if (mailboxUri == null) {
            LogUtils.warn("HwUtils", "isVip->uri is null");
            return false;
        }
        long mailboxId = getIdFromUri(mailboxUri);
        if (mailboxId <= 0) {
            LogUtils.warn("HwUtils", "isVip->id is wrong");
            return false;
        }
        return isVip(mailboxId);
    }

    public static boolean isDraftOrOutbox(int type) {
        return type == 3 || type == 4;
    }

    public static boolean isDraftOrSentOrOutbox(long type) {
        return type == 3 || type == 5 || type == 4;
    }

    /**
     * Keeps the low 32 bits as an int, e.g. (5L << 32) | 3 gives 3.
     */
    public static int getFolderType(long type) {
        return (int) (type & 4294967295L);
    }

    public static boolean isFeatrueEffective(int feature) {
        return true;
    }

    public static ConcurrentHashMap<Long, Integer> getFetchEasMessageFailedMap() {
        return fetchEasMessageFailedMap;
    }

    public static boolean isConPagerDestroy() {
        return conversationPagerIsDestroy;
    }

    public static void setConPagerIsDestroy(boolean isDestroy) {
        conversationPagerIsDestroy = isDestroy;
    }

    /**
     * Maps a status code to its constant name through nested switches, each reached only from the
     * default branch of the one above. A code listed nowhere, e.g. 418 or 306, gives
     * "unknownHttpStatus".
     */
    public static String getHttpStatusStr(int httpStatus) {
        String httpStatusStr = "unknownHttpStatus";
        switch (httpStatus) {
            case 100:
                httpStatusStr = "SC_CONTINUE";
                break;
            case 101:
                httpStatusStr = "SC_SWITCHING_PROTOCOLS";
                break;
            case 102:
                httpStatusStr = "SC_PROCESSING";
                break;
            case 420:
                httpStatusStr = "SC_METHOD_FAILURE";
                break;
            case 422:
                httpStatusStr = "SC_UNPROCESSABLE_ENTITY";
                break;
            case 423:
                httpStatusStr = "SC_LOCKED";
                break;
            case 424:
                httpStatusStr = "SC_FAILED_DEPENDENCY";
                break;
            case 507:
                httpStatusStr = "SC_INSUFFICIENT_STORAGE";
                break;
            default:
                switch (httpStatus) {
                    case 200:
                        httpStatusStr = "SC_OK";
                        break;
                    case 201:
                        httpStatusStr = "SC_CREATED";
                        break;
                    case 202:
                        httpStatusStr = "SC_ACCEPTED";
                        break;
                    case 203:
                        httpStatusStr = "SC_NON_AUTHORITATIVE_INFORMATION";
                        break;
                    case 204:
                        httpStatusStr = "SC_NO_CONTENT";
                        break;
                    case 205:
                        httpStatusStr = "SC_RESET_CONTENT";
                        break;
                    case 206:
                        httpStatusStr = "SC_PARTIAL_CONTENT";
                        break;
                    case 207:
                        httpStatusStr = "SC_MULTI_STATUS";
                        break;
                    default:
                        switch (httpStatus) {
                            case 307:
                                httpStatusStr = "SC_TEMPORARY_REDIRECT";
                                break;
                            case 419:
                                httpStatusStr = "SC_INSUFFICIENT_SPACE_ON_RESOURCE";
                                break;
                            default:
                                switch (httpStatus) {
                                    case 300:
                                        httpStatusStr = "SC_MULTIPLE_CHOICES";
                                        break;
                                    case 301:
                                        httpStatusStr = "SC_MOVED_PERMANENTLY";
                                        break;
                                    case 302:
                                        httpStatusStr = "SC_MOVED_TEMPORARILY";
                                        break;
                                    case 303:
                                        httpStatusStr = "SC_SEE_OTHER";
                                        break;
                                    case 304:
                                        httpStatusStr = "SC_NOT_MODIFIED";
                                        break;
                                    case 305:
                                        httpStatusStr = "SC_USE_PROXY";
                                        break;
                                    default:
                                        switch (httpStatus) {
                                            case 400:
                                                httpStatusStr = "SC_BAD_REQUEST";
                                                break;
                                            case 401:
                                                httpStatusStr = "SC_UNAUTHORIZED";
                                                break;
                                            case 402:
                                                httpStatusStr = "SC_PAYMENT_REQUIRED";
                                                break;
                                            case 403:
                                                httpStatusStr = "SC_FORBIDDEN";
                                                break;
                                            case 404:
                                                httpStatusStr = "SC_NOT_FOUND";
                                                break;
                                            case 405:
                                                httpStatusStr = "SC_METHOD_NOT_ALLOWED";
                                                break;
                                            case 406:
                                                httpStatusStr = "SC_NOT_ACCEPTABLE";
                                                break;
                                            case 407:
                                                httpStatusStr = "SC_PROXY_AUTHENTICATION_REQUIRED";
                                                break;
                                            case 408:
                                                httpStatusStr = "SC_REQUEST_TIMEOUT";
                                                break;
                                            case 409:
                                                httpStatusStr = "SC_CONFLICT";
                                                break;
                                            case 410:
                                                httpStatusStr = "SC_GONE";
                                                break;
                                            case 411:
                                                httpStatusStr = "SC_LENGTH_REQUIRED";
                                                break;
                                            case 412:
                                                httpStatusStr = "SC_PRECONDITION_FAILED";
                                                break;
                                            case 413:
                                                httpStatusStr = "SC_REQUEST_TOO_LONG";
                                                break;
                                            case 414:
                                                httpStatusStr = "SC_REQUEST_URI_TOO_LONG";
                                                break;
                                            case 415:
                                                httpStatusStr = "SC_UNSUPPORTED_MEDIA_TYPE";
                                                break;
                                            case 416:
                                                httpStatusStr = "SC_REQUESTED_RANGE_NOT_SATISFIABLE";
                                                break;
                                            case 417:
                                                httpStatusStr = "SC_EXPECTATION_FAILED";
                                                break;
                                            default:
                                                switch (httpStatus) {
                                                    case 500:
                                                        httpStatusStr = "SC_INTERNAL_SERVER_ERROR";
                                                        break;
                                                    case 501:
                                                        httpStatusStr = "SC_NOT_IMPLEMENTED";
                                                        break;
                                                    case 502:
                                                        httpStatusStr = "SC_BAD_GATEWAY";
                                                        break;
                                                    case 503:
                                                        httpStatusStr = "SC_SERVICE_UNAVAILABLE";
                                                        break;
                                                    case 504:
                                                        httpStatusStr = "SC_GATEWAY_TIMEOUT";
                                                        break;
                                                    case 505:
                                                        httpStatusStr = "SC_HTTP_VERSION_NOT_SUPPORTED";
                                                        break;
                                                }
                                        }
                                }
                        }
                }
        }
        return httpStatusStr;
    }

    /** Shows a menu item's icon fully opaque when the item is enabled, faded when it is not. */
    public static void setIconEnableOrDisabled(android.view.MenuItem item) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        // mutate gives this item's drawable its own state, so the alpha change does not reach
        // other drawables loaded from the same resource; 77 is about 30% of 255.
        Drawable icon = item.getIcon().mutate();
        icon.setAlpha(item.isEnabled() ? 255 : 77);
        item.setIcon(icon);
    }
}
