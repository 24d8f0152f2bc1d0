/*
 * Creates and looks up calendar rows in the Android calendar provider for a mail account.
 * createCalendarGoogleAccount first checks inputs and calendar permission, then calls
 * getCalendarId (through isCalendarAccountExist) to skip accounts that already have a calendar,
 * and only then inserts a new row through a sync-adapter URI. getCalendarId is also public and
 * filters by account name, account type or both. Every failure is logged and swallowed: callers
 * get no exception, and the lookup reports failure only as -1.
 */
package com.huawei.mail.vcalendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.text.format.Time;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.PermissionUtils;
import com.huawei.emailcommon.utility.HwUtils;

public class CalendarUtil {
    /**
     * Used both for the existence check and for the inserted row, so a second call for the same
     * name finds the first call's calendar and returns early.
     */
    private static final String PROVIDER_ACCOUNT_TYPE = "com.android.email";

    /**
     * Returns nothing; the outcome is visible only in the log. Null input, missing permission and
     * an existing calendar each end the call before any insert.
     */
    public static void createCalendarGoogleAccount(Context context, String accountName) {
        if (context == null || accountName == null) {
            LogUtils.warn("CalendarUtil", "createCalendarGoogleAccount->context or accountName is null, create fail.");
            return;
        }

        if (!PermissionUtils.isPermissionListGranted(PermissionUtils.getCalendarPermissionList(), context)) {
            LogUtils.error("CalendarUtil", "createCalendarGoogleAccount->calendar permission is not granted, create fail.");
            return;
        }

        // getCalendarId also returns -1 when its query throws or finds no rows, so a failed lookup
        // is treated as "no calendar yet" and the insert still runs.
        if (isCalendarAccountExist(context, accountName, PROVIDER_ACCOUNT_TYPE)) {
            LogUtils.warn("CalendarUtil", "createCalendarGoogleAccount->account %s already exists, create fail.", HwUtils.convertAddress(accountName));
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, accountName);
        cv.put(Calendars.ACCOUNT_NAME, accountName);
        cv.put(Calendars.ACCOUNT_TYPE, PROVIDER_ACCOUNT_TYPE);
        cv.put(Calendars.SYNC_EVENTS, 1);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.CAN_ORGANIZER_RESPOND, 0);
        cv.put(Calendars.CAN_MODIFY_TIME_ZONE, 0);
        cv.put(Calendars.MAX_REMINDERS, Integer.valueOf(1));
        cv.put(Calendars.ALLOWED_REMINDERS, "0,1");
        cv.put(Calendars.ALLOWED_ATTENDEE_TYPES, "0,1,2");
        cv.put(Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        cv.put(Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
        // 700 is the provider's owner access level (CAL_ACCESS_OWNER), and the account name is
        // also set as the owner account.
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Integer.valueOf(700));
        cv.put(Calendars.OWNER_ACCOUNT, accountName);

        try {
            ContentResolver resolver = context.getContentResolver();
            // start outputting calendar info to database
            LogUtils.info("CalendarUtil", "createCalendarGoogleAccount->insert db, accountName: %s", HwUtils.convertAddress(accountName));
            // The calendar provider accepts new calendar rows only from callers marked as a sync
            // adapter, which is why the URI carries the sync-adapter flag plus the account name
            // and type. A null result URI means the provider refused the row.
            Uri resultUri = resolver.insert(asSyncAdapter(Calendars.CONTENT_URI, accountName, PROVIDER_ACCOUNT_TYPE), cv);

            if (resultUri != null) {
                LogUtils.info("CalendarUtil", "create calendar account success");
            } else {
                LogUtils.info("CalendarUtil", "create calendar account fail");
            }
        } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
            LogUtils.error("CalendarUtil", "createCalendarGoogleAccount-> exception: %s", e.getClass().getName());
        } catch (Exception e) {
            LogUtils.error("CalendarUtil", "createCalendarGoogleAccount-> Unknown exception: %s", e.getClass().getName());
        }
    }

    /**
     * Returns the int in the first column of the first matching row, or -1 when the context is
     * null, permission is missing, both filters are null, the cursor is null or empty, or the
     * query throws.
     */
    public static int getCalendarId(Context context, String accountName, String accountType) {
        if (context == null) {
            LogUtils.error("CalendarUtil", "getCalendarId->context is null, get fail");
            return -1;
        }

        if (!PermissionUtils.isPermissionListGranted(PermissionUtils.getCalendarPermissionList(), context)) {
            LogUtils.error("CalendarUtil", "getCalendarId->calendar permission is not granted, get fail.");
            return -1;
        }

        ContentResolver resolver = context.getContentResolver();

        String selection = null;
        String[] selectionArgs = null;
        int calendarId = -1;
        Cursor cursor = null;

        if (accountName != null && accountType != null) {
            // get the calendar by accountname and accountType
            selectionArgs = new String[] {accountName, accountType};
            selection = Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";
        } else if (accountType != null) {
            // get the calendar by accountType
            selectionArgs = new String[] {accountType};
            selection = Calendars.ACCOUNT_TYPE + "=?";
        } else if (accountName != null) {
            // get the calendar by accountName
            selectionArgs = new String[] {accountName};
            selection = Calendars.ACCOUNT_NAME + "=?";
        } else {
            LogUtils.error("CalendarUtil", "getCalendarId-> account_type and account_name is null");
        }

        // A null selection means both filters were null, so no query runs and -1 is returned.
        if (selection != null) {
            try {
                LogUtils.info("CalendarUtil", "getCalendarId->query db, accountName: %s, accountType: %s",
                        HwUtils.convertAddress(accountName), accountType);
                // With a null projection all columns come back; only column 0 of the first row is
                // read, and any further matches are ignored.
                cursor = resolver.query(Calendars.CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    calendarId = cursor.getInt(0);
                    LogUtils.info("CalendarUtil", "getCalendarId-> get id success.");
                }
            } catch (IllegalArgumentException | SQLiteException | SecurityException e) {
                LogUtils.error("CalendarUtil", "getCalendarId-> exception: %s", e.getClass().getName());
            } catch (Exception e) {
                LogUtils.error("CalendarUtil", "getCalendarId-> Unknown exception: %s", e.getClass().getName());
            } finally {
                // Runs on success, on no match and after a caught exception, so the cursor is
                // closed on every path that opened it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return calendarId;
    }

    /**
     * Relies on -1 as getCalendarId's only "not found" value.
     */
    private static boolean isCalendarAccountExist(Context context, String accountName, String accountType) {
        int accountId = getCalendarId(context, accountName, accountType);
        return accountId != -1;
    }

    private static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
    }
}
