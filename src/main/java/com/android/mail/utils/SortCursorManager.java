/*
 * Remembers one sort type per unified folder type, in a static map mirrored to a private
 * SharedPreferences file, and lists which sort types each folder type offers.
 * getSortTypeByFolderType builds the map lazily from two comma-joined preference strings.
 * changeSortMode on the singleton records the last applied pair, and setSortTypeByMailboxType
 * writes a changed value back to the map and the file. Folder type 0 is first resolved from the
 * folder URI by getUnifiedFolderType. clearSortTypePref wipes the file and drops the map, so the
 * next read reloads it empty.
 */
package com.android.mail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class SortCursorManager {
    private static final String TAG = "SortCursorManager";
    private static final String PREF_SORT_PREFERENCES_FILE = "message_sort_type_preference";
    private static final String PREF_SORT_PREFERENCES_MAILBOX_TYPES = "mailbox_types";
    private static final String PREF_SORT_PREFERENCES_SORT_TYPES = "sort_types";
    private static final String SEPARATE_CHAR = ",";
    /**
     * Maps unified folder type to sort type. It is null until the first getSortTypeByFolderType,
     * and clearSortTypePref sets it back to null.
     */
    private static HashMap<Integer, Integer> sSortCache = null;
    private static SortCursorManager sSortCursorManager = null;
    /**
     * Two extra sort types appended for every folder type other than 4, 8 and 16.
     */
    private static final int[] PRIORITY_SORT_TYPE = new int[]{11, 12};
    /**
     * Last applied sort type and folder type, used only to skip repeated changeSortMode calls.
     */
    private int mCurrentSortType = 0;
    private int mCurrentFolderType = 0;

    private SortCursorManager() {
    }

    public synchronized static SortCursorManager getInstance() {
        if (sSortCursorManager == null) {
            sSortCursorManager = new SortCursorManager();
        }
        return sSortCursorManager;
    }

    public boolean changeSortMode(Context activity, int sortType, int folderType, Uri folderUri) {
        int unifiedFolderType = getUnifiedFolderType(folderType, folderUri);
        // For example, if the current pair is (0, 1) and the call passes sortType 3 with folder
        // type 0 and a null URI, the unified type is 1. The pair changes, so the method stores it
        // and returns true.
        if (mCurrentSortType == sortType && mCurrentFolderType == unifiedFolderType) {
            LogUtils.debug(TAG, "changeSortMode->sort type has no change, nothing need to be done");
            return false;
        }
        LogUtils.debug(TAG, "changeSortMode->sort type changed from " + mCurrentSortType + " to " +
                           sortType + ", folder type is " + unifiedFolderType);
        mCurrentSortType = sortType;
        mCurrentFolderType = unifiedFolderType;
        // Persists only if the value differs from the stored one, which can happen even when the
        // in-memory pair matched nothing.
        setSortTypeByMailboxType(activity, unifiedFolderType, sortType);
        return true;
    }

    private static void setSortTypePref(Context context) {
        // Serializes the whole map into two parallel strings and overwrites both preference keys.
        String[] sortCachePrefs = getMailboxTypeAndSortTypeToString(sSortCache);
        if (sortCachePrefs == null) {
            return;
        }
        updateSortPref(sortCachePrefs, context);
    }

    private static void restoreSortCacheFromPref(Context activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences cachePref = activity.getSharedPreferences(
                    PREF_SORT_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Position i in the mailbox list pairs with position i in the sort list. The stored
        // strings end with a comma, and String.split drops trailing empty parts, so "2,4," becomes
        // {"2", "4"}.
        String mailboxTypeString = cachePref.getString(
                        PREF_SORT_PREFERENCES_MAILBOX_TYPES, "");
        if (TextUtils.isEmpty(mailboxTypeString)) {
            return;
        }
        String sortTypeString = cachePref.getString(PREF_SORT_PREFERENCES_SORT_TYPES, "");
        String[] mailboxTypes = mailboxTypeString.split(SEPARATE_CHAR);
        String[] sortTypes = sortTypeString.split(SEPARATE_CHAR);
        // Missing sort types or lists of different lengths discard every stored pair, and the
        // cache stays empty.
        if (TextUtils.isEmpty(sortTypeString)
                || mailboxTypes.length != sortTypes.length) {
            LogUtils.warn(TAG, "mailboxTypes is not null but sortTypes "
                    + "is null or their length are not the same!");
            return;
        }
        for (int i = 0; i < mailboxTypes.length; i++) {
            // Each entry is parsed by HwUtils.parseInt with 0 as the default argument.
            sSortCache.put(HwUtils.parseInt(mailboxTypes[i], 0),
                    HwUtils.parseInt(sortTypes[i], 0));
        }
    }

    /**
     * Synchronized so that the lazy creation and load of the shared map happen once.
     */
    public synchronized static int getSortTypeByFolderType(Context context, int folderType,
            Uri uri) {
        if (sSortCache == null) {
            sSortCache = new HashMap<Integer, Integer>();
            restoreSortCacheFromPref(context);
        }
        // In chat mode, folder type 2 always sorts by 0, whatever is stored.
        if (Preferences.getPreferences(context).isChatMode()
                && Folder.isType(folderType, 2)) {
            return 0;
        }
        Integer sortType = null;
        int unifiedFolderType = getUnifiedFolderType(folderType, uri);
        sortType = sSortCache.get(unifiedFolderType);
        // A folder type with no stored entry sorts by 0.
        return sortType == null ? 0 : sortType;
    }

    private static void setSortTypeByMailboxType(Context activity, int mailboxType, int sortType) {
        // Reading first also forces the lazy load, so sSortCache is non-null at the put below.
        int oldSortType = getSortTypeByFolderType(activity, mailboxType, null);
        if (sortType != oldSortType) {
            sSortCache.put(mailboxType, sortType);
            setSortTypePref(activity);
        }
    }

    /**
     * Folder types 4 and 16 share one list, type 8 offers only 0 and 1, and every other type gets
     * the default list plus the priority types. For example, type 0 with a null URI unifies to 1
     * and yields {0, 1, 2, 3, 6, 7, 8, 9, 10, 11, 12}.
     */
    public static int[] getValidateTypesByMailboxType(int folderType, Uri uri) {
        int unifiedFolderType = getUnifiedFolderType(folderType, uri);
        switch (unifiedFolderType) {
            case 4:
            case 16:
                return new int[] {
                        0, 1, 4, 5, 7, 8, 9, 10
                };
            case 8:
                return new int[] {
                    0, 1
                };
            default:
                return getPrioritySortTypes(new int[]{0, 1, 2, 3, 6, 7, 8, 9, 10});
        }
    }

    private static int[] getPrioritySortTypes(int[] originalTypes) {
        // Plain concatenation: the original types first, then the priority types, with no
        // deduplication.
        int[] result = new int[originalTypes.length + PRIORITY_SORT_TYPE.length];
        System.arraycopy(originalTypes, 0, result, 0, originalTypes.length);
        System.arraycopy(PRIORITY_SORT_TYPE, 0, result, originalTypes.length,
                PRIORITY_SORT_TYPE.length);
        return result;
    }

    /**
     * Each element is followed by a comma, including the last, so {2, 4} gives "2,4,". An empty
     * collection gives "".
     */
    private static String splitCollectionsToString(Collection<?> sourceCollection) {
        if (sourceCollection == null) {
            return "";
        }
        StringBuilder tmpSb = new StringBuilder();
        for (Object type : sourceCollection) {
            tmpSb.append(String.valueOf(type));
            tmpSb.append(SEPARATE_CHAR);
        }
        return tmpSb.toString();
    }

    /**
     * @param sortPrefString
     *            mailboxTypes and sortTypes with separating character
     * @param context
     *            application context
     */
    public static void updateSortPref(String[] sortPrefString, Context context) {
        if (sortPrefString == null || context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                    PREF_SORT_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        // Index 0 must hold the mailbox types and index 1 the sort types, matching what
        // restoreSortCacheFromPref reads.
        editor.putString(PREF_SORT_PREFERENCES_MAILBOX_TYPES, sortPrefString[0]);
        editor.putString(PREF_SORT_PREFERENCES_SORT_TYPES, sortPrefString[1]);
        // commit writes synchronously; its boolean result is not checked here.
        editor.commit();
    }

    /**
     * @param sortCache
     *            hashmap of sort type cache
     * @return array, mailboxTypes and sortTypes string with separating
     *         character,
     */
    public static String[] getMailboxTypeAndSortTypeToString(
            HashMap<Integer, Integer> sortCache) {
        Set<Integer> keySet = null;
        Collection<Integer> values = null;
        String[] strings = new String[] {
                "", ""
        };
        // keySet and values iterate the same HashMap in matching order, so the two strings line up
        // by position. An empty map stores two empty strings, which restore treats as nothing
        // saved.
        if (sortCache != null && sortCache.size() > 0) {
            keySet = sortCache.keySet();
            values = sortCache.values();
            strings[0] = splitCollectionsToString(keySet);
            strings[1] = splitCollectionsToString(values);
        }
        return strings;
    }

    public static int getUnifiedFolderType(int type, Uri uri) {
        // Any non-zero type is already unified and is returned unchanged.
        if (type != 0) {
            return type;
        }
        // Type 0 is resolved from the mailbox id in the folder uri
        if (uri != null) {
            // The second path segment is parsed as a mailbox id (default 0). get(1) throws
            // IndexOutOfBoundsException when the URI has fewer than two segments.
            return UIProvider.FolderType.unifiedFolderTypeMap(HwUtils
                        .getVirtualMailboxType(HwUtils.parseLong(uri.getPathSegments()
                            .get(1), 0L)));
        } else {
            LogUtils.debug(TAG, "do nothing");
            // With type 0 and no URI, the folder falls back to type 1.
            return 1;
        }
    }

    /**
     * Clears the stored sort types and the cached sort state
     */
    public static void clearSortTypePref(Context context) {
        if (context == null) {
            LogUtils.warn(TAG, "clearSortTypePref->context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                PREF_SORT_PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        // Dropping the map makes the next getSortTypeByFolderType rebuild it from the cleared
        // file.
        if (sSortCache != null) {
            sSortCache.clear();
            sSortCache = null;
        }
        if (sSortCursorManager != null) {
            // Only the sort type is reset, so a later changeSortMode with sort type 0 on the same
            // folder type reports no change.
            sSortCursorManager.mCurrentSortType = 0;
        }
        if (!editor.commit()) {
            LogUtils.warn(TAG, "Failed to write state to shared prefs");
        }
    }
}
