/*
 * Resolves which notification ringtone uri the mail client should use and records that choice in
 * per-account preferences. Candidate uris come from Settings.System string keys read through
 * getHwSystemexSettingsWithDefault, from a stored preference, or from a MediaStore lookup by
 * display name. Each candidate is checked by isUriValid, which maps the uri to a file path and
 * tests that the file exists. An empty string stands for silence throughout: getPathByUri turns an
 * empty uri into the "silence" marker and isUriValid accepts it. putRingtoneInfoToPref and the
 * account update methods write the chosen uri, its resolved path and the follow-system flag into
 * SharedPreferences.
 */
package com.huawei.emailcommon.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class RingtoneUtil {
    
    /**
     * Holds one account's address and server id read from a query row; both fields start as empty
     * strings, so an instance that was never restored holds no null.
     */
    public static class AccountPrefName {
        public String mAccountAddress = "";
        public String mServerId = "";
        
        /**
         * Reads column 0 as the server id and column 1 as the address, so the cursor must already
         * sit on a row of a query whose projection lists those two columns in that order.
         */
        public void restore(Cursor cursor) {
            mAccountAddress = cursor.getString(1);
            mServerId = cursor.getString(0);
        }
    }
    
    /**
     * Null and "" both map to a null Uri rather than an empty one, which callers such as
     * getDefaultRingtoneUri treat as no value.
     */
    public static Uri getUri(final String ringtoneUri) {
        if (ringtoneUri == null || ringtoneUri.isEmpty()) {
            return null;
        }
        return Uri.parse(ringtoneUri);
    }
    
    /**
     * A null uri yields null, which isUriValid treats as invalid. An empty uri yields the
     * "silence" marker instead of a path, so silence stays a distinct result. Any other uri is
     * handed to the media provider path lookup.
     */
    public static String getPathByUri(Context context, Uri ringtoneUri) {
        if (ringtoneUri == null) {
            return null;
        }
        
        if (ringtoneUri.toString().isEmpty()) {
            LogUtils.debug("RingtoneUtil", "getPathByUri->ringtone is silence");
            return "silence";
        }
        
        return HwUtils.getFilePathFromMediaProvider(context, ringtoneUri);
    }
    
    /**
     * Counts the uri as playable when RingtoneManager can build a Ringtone for it; it is used only
     * when no file path can be checked.
     */
    private static boolean isUriValidToRingtoneManager(final Context context,
            final Uri ringtoneUri) {
        return null != RingtoneManager.getRingtone(context, ringtoneUri);
    }
    
    /**
     * The checks run in order: null uri, no path, the permission marker string, the silence
     * marker, then whether a file exists at the path. Example: "" parses to an empty uri,
     * getPathByUri returns "silence", and the result is true; a content uri whose path lookup
     * gives "/x/a.ogg" is valid only if that file exists.
     */
    public static boolean isUriValid(final Context context, final Uri ringtoneUri) {
        boolean valid = false;
        if (ringtoneUri == null) {
            LogUtils.debug("RingtoneUtil", "isUriValid-> null == uri");
            return false;
        }
        
        String filePath = getPathByUri(context, ringtoneUri);
        if (filePath == null) {
            LogUtils.warn("RingtoneUtil", "isUriValid-> null == filePath");
            return false;
        }
        if ("invalid_path_lack_of_permission".equals(filePath)) {
            return isUriValidToRingtoneManager(context, ringtoneUri);
        }
        if ("silence".equals(filePath)) {
            LogUtils.debug("RingtoneUtil", "isUriValid-> filePath is empty, means ringtone is silence");
            return true;
        }
        
        // File.exists can throw, for example a SecurityException; any exception leaves valid
        // false.
        try {
            valid = new File(filePath).exists();
        } catch (Exception e) {
            LogUtils.warn("RingtoneUtil", "isUriValid->Exception e: ", e);
        }
        return valid;
    }
    
    /**
     * Only null is rejected here, so "" reaches the Uri overload and counts as valid silence.
     */
    public static boolean isUriValid(final Context context, final String uriStr) {
        if (uriStr == null) {
            LogUtils.warn("RingtoneUtil", "isUriStringValid-> null == uriStr , return false!");
            return false;
        }
        return isUriValid(context, Uri.parse(uriStr));
    }
    
    /**
     * True only when both theme settings are present and equal. For example, both set to
     * "/a/b.ogg" gives true, while one missing, or "/a/b.ogg" against "/a/c.ogg", gives false.
     */
    public static boolean isFollowSysRingtone(final Context context) {
        String themeEmailPath = getHwSystemexSettingsWithDefault(context, "theme_email_path", null);
        
        String themeNotificationSoundPath = getHwSystemexSettingsWithDefault(context, "theme_notification_sound_path", null);
        LogUtils.debug("RingtoneUtil", "isThemeRingtoneSameWithSystem->themeEmailPath = " + themeEmailPath
                + " themeNotificationSoundPath = " + themeNotificationSoundPath);
        boolean themeRingtoneSameWithSystem = themeEmailPath != null && themeNotificationSoundPath != null
                && themeEmailPath.equals(themeNotificationSoundPath);
        LogUtils.debug("RingtoneUtil", "isThemeRingtoneSameWithSystem->themeRingtoneSameWithSystem = " + themeRingtoneSameWithSystem);
        return themeRingtoneSameWithSystem;
    }
    
    /**
     * Uses the system default notification uri when the two theme sounds match. Otherwise it uses
     * the "email" setting, and falls back to the system default when that setting is absent or
     * empty.
     */
    public static Uri getDefaultRingtoneUri(final Context context) {
        Uri defaultUri;
        if (isFollowSysRingtone(context)) {
            defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            defaultUri = getUri(getHwSystemexSettingsWithDefault(context, "email", null));
        }
        return defaultUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : defaultUri;
    }
    
    /**
     * Returns prefUriStr when it is valid, "" when there is no context or the preference is empty,
     * and otherwise the "email" setting when it is valid, else no ringtone.
     */
    public static String getRingtoneUri(final Context context, final String prefUriStr) {
        if (context == null || TextUtils.isEmpty(prefUriStr) || "".equals(prefUriStr)) {
            LogUtils.info("RingtoneUtil", "getUriByPath->ringtone file path is empty");
            return "";
        }
        // Validity is decided by file existence, so a preference pointing at a deleted file falls
        // through to the "email" setting below.
        if (isUriValid(context, Uri.parse(prefUriStr))) {
            LogUtils.debug("RingtoneUtil", "getRingtoneUri()-->get ringtone from preference ,uri = "
                    + prefUriStr);
            return prefUriStr;
        }
        // A valid "email" setting is used; an absent or invalid one yields "" (silence).
        final String uriStr = getHwSystemexSettingsWithDefault(context, "email", null);
        if (isUriValid(context, uriStr)) {
            return uriStr;
        }
        LogUtils.debug("RingtoneUtil", "getRingtoneUri()-->No ringtone file from both settings and theme,so use silence as ringtone");
        return "";
        
    }
    
    /**
     * With sos set, the first candidate is the system "notification_sound" setting; without it,
     * the candidate comes from the preference-based overload. Either candidate is checked again at
     * the end and, if still invalid, replaced by the result of getRingtoneUriByDisplayName for
     * "email".
     */
    public static String getRingtoneUri(final Context context, final boolean sos, final String prefUriStr) {
        String ringtone;
        if (sos) {
            String ringtoneUri = getHwSystemexSettingsWithDefault(context, "notification_sound", "");
            LogUtils.debug("RingtoneUtil", "getValidRingtone()-->isFollowSys == true, ringtoneUri = "
                    + ringtoneUri);
            ringtone = ringtoneUri;
            // getUriByPath yields null and isUriValid rejects a null string, so an invalid system
            // sound here always ends in the display-name lookup below.
            if (!isUriValid(context, ringtone)) {
                LogUtils.warn("RingtoneUtil", "getValidRingtone()-->isFollowSys && !isUriValid , get ringtone from theme_notification_sound_path");
                String uriStr = getHwSystemexSettingsWithDefault(context, "theme_notification_sound_path", "");
                ringtone = getUriByPath(context, uriStr);
            }
        }else {
            ringtone = getRingtoneUri(context, prefUriStr);
        }
            // An empty result from the non-sos branch counts as valid silence and is returned as
            // is; only null or an unresolvable uri reaches the display-name fallback.
            if (!isUriValid(context, ringtone)) {
                LogUtils.warn("RingtoneUtil", "getValidRingtone()-->!isUriValid");
                ringtone = getRingtoneUriByDisplayName(context, "email");
            }
            LogUtils.debug("RingtoneUtil", "getValidRingtone()-->ringtoneUri = " + ringtone);
            return ringtone;
       
        
    }
    
    // No path-to-uri lookup is available; always yields null.
    public static String getUriByPath(Context context, String path) {
        return null;
    }
    
    /**
     * Returns "" rather than null when the setting is absent or there is no context.
     */
    public static String getSyetemNotificationUri(final Context context) {
        return getHwSystemexSettingsWithDefault(context, "notification_sound", "");
    }
    
    /**
     * Following the system returns the raw notification_sound setting without validating it;
     * otherwise the validated "email" lookup is used.
     */
    public static String getInitRingtoneUri(final Context context, boolean isFollowSystem) {
        if(isFollowSystem) {
            return getSyetemNotificationUri(context);
        } else {
            return getRingtoneUriByDisplayName(context, "email");
        }
    }
    
    /**
     * The first choice is the "email" system setting: absent gives "", and valid gives that uri.
     * ringtoneName is used only when the setting is present but invalid. In that case MediaStore
     * is queried for a file whose display name equals ringtoneName, and its content uri is
     * returned, or "" when nothing matches.
     */
    public static String getRingtoneUriByDisplayName(final Context context,
            final String ringtoneName) {
        LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName()-->ringtoneName = " + ringtoneName);
        final String uriStr = getHwSystemexSettingsWithDefault(context, "email", null);
        Uri ringtoneUri = null;
        if (uriStr == null) {
            LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName-> null == uriStr , set silence as ringtone");
            return "";
        }
        if (isUriValid(context, Uri.parse(uriStr))) {
            ringtoneUri = getUri(uriStr);
            LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName()-->get ringtone from settings ,uri = " + ringtoneUri);
            return ringtoneUri == null ? "" : ringtoneUri.toString();
        }

        // An empty value here is returned unchanged instead of querying MediaStore.
        final String defaultUriStr = getHwSystemexSettingsWithDefault(context, "email", null);
        if (TextUtils.isEmpty(defaultUriStr)) {
            return defaultUriStr;
        }
        
        //no valid ringtone in setting & theme, try to get ringtone from mediaprovider
        String uriStrfrommediaprovider = getRingtoneUriByDisplayNameEx(context, ringtoneName);
        LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName()-->uriStrfrommediaprovider = " + uriStrfrommediaprovider);
        
        // getUri turns the "" that the lookup returns on failure into null, so only a real match
        // is returned.
        ringtoneUri = getUri(uriStrfrommediaprovider);
        if (ringtoneUri != null) {
            LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName()-->valid default ringtone in email, get ringtone from mediaprovider ,uriStrfrommediaprovider = " + uriStrfrommediaprovider);
            return ringtoneUri.toString();
        }
        
        LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayName()-->all protection failed, use silent ringtone");
        return "";
    }
    
    /**
     * Looks up the first internal-storage audio row whose DISPLAY_NAME equals ringtoneName. For
     * example, a match with _ID 42 gives INTERNAL_CONTENT_URI followed by "/42". A null context,
     * no match or an SQLiteException gives "".
     */
    public static String getRingtoneUriByDisplayNameEx(final Context context,
            final String ringtoneName) {
        if (null == context) {
            LogUtils.warn("RingtoneUtil", "getRingtoneUriByDisplayNameEx-->context is null and return");
            return "";
        }
        LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayNameEx()-->ringtoneName = " + ringtoneName);
        Cursor c = null;
        // -1 marks that no row was read, because the query may return a null or empty cursor.
        long id = -1;
        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.DISPLAY_NAME + " = ? ", new String[] { ringtoneName },
                    null);
            if ((c != null) && (c.moveToNext())) {
                id = c.getLong(0);
            }
            if (-1 == id) {
                return "";
            }
            LogUtils.debug("RingtoneUtil", "getRingtoneUriByDisplayNameEx()--> -1 != id");
            return MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/"
                    + String.valueOf(id);
        } catch (SQLiteException e) {
            LogUtils.error("RingtoneUtil", "cannot query media provider: " + e.getMessage());
            return "";
        } finally {
            // The cursor is closed on every exit, including the early return and the caught
            // exception.
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Writes the uri, the path that getPathByUri resolves for it, and the follow-system flag into
     * the given editor, then applies the edit asynchronously. A null editor or uri writes nothing.
     * The stored path may be null or the "silence" marker.
     */
    public static void putRingtoneInfoToPref(Context context, SharedPreferences.Editor editor, String uriStr, Boolean isFollowSystem) {
        if (editor == null || uriStr == null) {
            return;
        }
        editor.putString("notification-ringtone", uriStr);
        Uri ringtoneUri = Uri.parse(uriStr);
        editor.putString("notification-ringtone-path", getPathByUri(context, ringtoneUri));
        
        editor.putBoolean("follow_system_notification-sound", isFollowSystem);
        editor.apply();
        LogUtils.debug("RingtoneUtil", "updateAccountRingtone()-->ringtoneUri = " + ringtoneUri + " isFollowSystem = " + isFollowSystem);
    }
    
    private static void updateAccountRingtone(Context context, String accountPergName, String uriStr, Boolean isFollowSystem) {
        if (accountPergName == null || uriStr == null) {
            LogUtils.debug("RingtoneUtil", "updateAccountRingtone->(null == accountPergName) || (null == uriString)");
            return;
        }
        LogUtils.debug("RingtoneUtil", "updateAccountRingtone->Ringtone uriString");
        // Each account keeps its own private preferences file, named by accountPergName.
        SharedPreferences prefs = context.getSharedPreferences(accountPergName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        putRingtoneInfoToPref(context, editor, uriStr, isFollowSystem);

    }

    /**
     * Writes the same uri and flag to each named preferences file in list order, with one apply
     * per account. A null list or uri does nothing.
     */
    public static void updateAllAccountRingtone(Context context, ArrayList<String> accountPrefNames, String uriStr, Boolean isFollowSystem){
        if(accountPrefNames == null || uriStr == null) {
            return;
        }
        LogUtils.debug("RingtoneUtil", "updateAllAccountRingtone->Ringtone uriString = " + uriStr + "number of account is :" + accountPrefNames.size());
        int count = accountPrefNames.size();
        for (int i = 0; i < count; i++) {
            updateAccountRingtone(context, accountPrefNames.get(i), uriStr, isFollowSystem);
        }
    }
    
    // Get HwSystem settings with default value, default value will be return when preference is null
    public static String getHwSystemexSettingsWithDefault(final Context context,
            final String prefKey, final String defaultValue) {
        if (null == context) {
            return defaultValue;
        }
        // Settings.System.getString returns null for an absent key, which is mapped to
        // defaultValue. For example, "email" unset with a default of null yields null, as the
        // callers above expect.
        if (null != context.getContentResolver()) {
            final String value = Settings.System.getString(context.getContentResolver(), prefKey);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }
}
