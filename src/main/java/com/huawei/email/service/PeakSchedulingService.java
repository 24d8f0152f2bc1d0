/*
 * Switches each email account between its normal and peak sync interval on a daily schedule.
 * Requests come either from startPeakScheduleService or, with the receiver flag set, as start,
 * stop, time-set and time-zone actions; the start and stop actions are the ones the alarms send to
 * PeakScheduleReceiver. Setup and modify requests recompute the current interval and arm two daily
 * repeating alarms per account, one at the peak start and one at the peak end, while cancel
 * removes them and restart re-arms every peak-enabled account. goForPeakSyncInterval decides
 * whether now falls on a selected day inside the window, records that in the account row and
 * pushes the chosen interval to the system account. The alarm helpers read the shared mAccountId
 * field, so it must hold the target account before they run.
 */
package com.huawei.email.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.format.Time;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.emailcommon.provider.Account;
import com.huawei.cust.HwCustUtils;
import com.huawei.emailcommon.provider.AccountHelper;
import com.huawei.mail.utils.IntentHandlerThread;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PeakSchedulingService extends IntentHandlerThread {

    private static final String ACTION = "com.huawei.email.service.PeakSchedulingService";
    private static final String START_ACTION = "com.huawei.email.service.PEAK_START_PEAK_SYNC_SCHEDULE";
    private static final String STOP_ACTION = "com.huawei.email.service.PEAK_STOP_PEAK_SYNC_SCHEDULE";
    private static final String TIME_SET_ACTION = "com.huawei.email.service.PEAK_TIME_SET";
    private static final String TIME_ZONE_CHANGED_ACTION = "com.huawei.email.service.PEAK_TIMEZONE_CHANGED";
    private static final String ACCOUNT_EXTRA = "account";
    private static final String ID_COLUMN = "_id";
    private static final String CANCEL_TASK = "cancel";
    private static final String MODIFY_TASK = "modify";
    /**
     * Request codes are the account id plus these bases, so account 5 gets 1005 for its start
     * alarm and 2005 for its stop alarm; the actions also differ, which keeps the two
     * PendingIntents apart.
     */
    private static final int REQUEST_CODE_START_BASE = 1000;
    private static final int REQUEST_CODE_STOP_BASE = 2000;
    private static final String INTENT_MISC_CALL_TYPE = "type";
    /**
     * Repeat interval of both alarms: 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final int ONE_DAY_MILLI = 86400000;
    private static final String SET_UP_TASK = "setup";
    private static final String RESET_TASK = "restart";
    private static final String TAG = "PeakSchedulingService";
    private static final String UPDATE_ACCOUNT_DURATION_COLUMN = "isPeakDuration";
    /**
     * Selects accounts whose peakSyncEnabled column equals the bound argument;
     * getPeakSyncEnabledAccounts binds "1".
     */
    private static final String PEAK_SYNC_ENABLED_ACCOUNT_WHERE = "peakSyncEnabled"
            + " = ?";
    /**
     * The key is used with exactly this spelling; an intent must carry it as true to reach the
     * receiver branch.
     */
    private static final String IS_FROM_RECEIVER = "IsFromReciever";

    /**
     * Lazily created singleton; volatile lets the double-checked locking in getInstance hand other
     * threads a fully built instance.
     */
    private static volatile PeakSchedulingService sInstance = null;

    /**
     * Account being handled, set from each intent and overwritten per account during a reset; the
     * alarm setters and clearCurrentAccountAlarm take the id from here rather than from a
     * parameter.
     */
    private long mAccountId;
    /**
     * Customization object recreated for every intent; it may be null, in which case the sync
     * interval is applied unadjusted.
     */
    private HwCustPeakSchedulingService mHwCustPeakSchedulingService;

    private PeakSchedulingService() {
    }

    /**
     * Returns an instance of the peak scheduling service
     */
    public static PeakSchedulingService getInstance() {
        if (sInstance == null) {
            synchronized (PeakSchedulingService.class) {
                if (sInstance == null) {
                    sInstance = new PeakSchedulingService();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            LogUtils.error(TAG, "onHandleIntent -> intent is null");
            return;
        }
        mHwCustPeakSchedulingService = (HwCustPeakSchedulingService) HwCustUtils.createObj(
                HwCustPeakSchedulingService.class, new Object[0]);
        // A missing account extra gives -1, which the request path treats as the all-accounts case
        // and goForPeakSyncInterval ignores.
        mAccountId = intent.getLongExtra(ACCOUNT_EXTRA, -1);
        LogUtils.debug(TAG, "onHandleIntent :: " + mAccountId);
        boolean isFromReceiver = intent.getBooleanExtra(IS_FROM_RECEIVER, false);
        if (isFromReceiver) {
            handlePeakFromReceiver(intent);
        } else {
            handlePeakFromIntent(intent);
        }
    }

    /**
     * A start alarm recomputes the interval with peak allowed, a stop alarm forces the normal
     * interval, and a clock or time-zone change recomputes every peak-enabled account with peak
     * allowed. No alarms are re-armed on this path.
     */
    private void handlePeakFromReceiver(Intent intent) {
        LogUtils.debug(TAG, "onHandleIntent : intent.getAction() -> " + intent.getAction());
        if (START_ACTION.equals(intent.getAction())) {
            LogUtils.debug(TAG,
                    "PeakSchedulingService -> onHandleIntent "
                            + "-> performing peak sysnc for start alarm");
            goForPeakSyncInterval(mAccountId, true);
        } else if (STOP_ACTION.equals(intent.getAction())) {
            LogUtils.debug(TAG,
                    "PeakSchedulingService -> onHandleIntent "
                            + "-> performing peak sysnc for stop alarm");
            // Passing false makes goForPeakSyncInterval choose the normal interval whatever the
            // current time.
            goForPeakSyncInterval(mAccountId, false);
        } else if (TIME_SET_ACTION.equals(intent.getAction())
                || TIME_ZONE_CHANGED_ACTION.equals(intent.getAction())) {
            // After the clock moves, each enabled account is checked against the new time; passing
            // true still leaves the final choice to the day and window checks.
            int[] accountIds = getPeakSyncEnabledAccounts();
            for (int id : accountIds) {
                goForPeakSyncInterval(id, true);
            }
        } else {
            LogUtils.debug(TAG, "PeakSchedulingService -> onHandleIntent do nothing");
        }
    }

    /**
     * Only positive ids reach the per-account branch; -1 with the restart type resets every
     * account, and anything else, such as id 0 or -1 with another type, is logged and dropped.
     */
    private void handlePeakFromIntent(Intent intent) {
        String intentType = intent.getStringExtra(INTENT_MISC_CALL_TYPE);
        LogUtils.debug(TAG, "onHandleIntent : INTENT_TYPE -> " + intentType);
        if (mAccountId > 0) {
            // Cancel runs before the account is loaded, so alarms are cleared even when the
            // account row no longer exists.
            if (CANCEL_TASK.equals(intentType)) {
                clearCurrentAccountAlarm();
                return;
            }
            Context context = EmailApplication.getActiveInstance();
            Account emailAccount = Account.restoreAccountWithId(
                    context,
                    mAccountId
            );
            if (emailAccount == null) {
                LogUtils.error(TAG, "onHandleIntent -> emailAccount is null");
                return;
            }
            if (SET_UP_TASK.equals(intentType)) {
                Time cur = new Time();
                cur.setToNow();
                // Only the hour is compared: at 09:10 with a 09:30 start the recompute still runs,
                // and the minute-level window check in goForPeakSyncInterval then picks the normal
                // interval. Before the start hour nothing is recomputed, and the start alarm armed
                // below switches to peak later.
                if (cur.hour >= emailAccount.getPeakSyncStartTimeHour()) {
                    goForPeakSyncInterval(mAccountId, true);
                }
            }
            if (MODIFY_TASK.equals(intentType)) {
                goForPeakSyncInterval(mAccountId, true);
            }
            // Runs for setup, modify and any other type with a positive id, re-arming both alarms
            // from the account's stored times.
            setupStartAndStopAlarm(emailAccount);

        } else if (mAccountId == -1 && RESET_TASK.equals(intentType)) {
            resetAlarmforAllAccounts();
        } else {
            LogUtils.debug(TAG, "PeakSchedulingService onHandleIntent -> do nothing");
        }
    }

    private void setupStartAndStopAlarm(Account emailAccount) {
        setPeakSyncStartAlarm(emailAccount
                .getPeakSyncStartTimeHour(), emailAccount.getPeakSyncStartTimeMinute());
        setPeakSyncStopAlarm(emailAccount
                .getPeakSyncEndTimeHour(), emailAccount.getPeakSyncEndTimeMinute());
    }

    private void resetAlarmforAllAccounts() {
        int[] ids = getPeakSyncEnabledAccounts();
        LogUtils.debug(TAG, "resetAlarmforAllAccounts-> total accounts to reset :" + ids.length);
        Context context = EmailApplication.getActiveInstance();
        for (int id : ids) {
            // mAccountId must be set before setupStartAndStopAlarm, because the alarm setters take
            // the account extra and the request codes from this field.
            mAccountId = id;
            goForPeakSyncInterval(mAccountId, true);
            Account emailAccount = Account.restoreAccountWithId(
                    context,
                    mAccountId);
            if (emailAccount == null) {
                // A missing account is skipped, so later accounts are still re-armed.
                continue;
            }
            setupStartAndStopAlarm(emailAccount);
        }
    }

    /**
     * Arms a daily repeating RTC_WAKEUP alarm for mAccountId's stop action at the given time
     * today; seconds and milliseconds keep their current values. When that time has already passed
     * today the trigger lies in the past, so AlarmManager delivers it right away and then every 24
     * hours.
     */
    private void setPeakSyncStopAlarm(int endTimeHour, int endTimeMinute) {
        LogUtils.debug(TAG, "PeakSchedulingService -> onHandleIntent -> setPeakSyncStopAlarm");
        Context context = EmailApplication.getActiveInstance();
        Intent alarmIntent = new Intent(context, PeakScheduleReceiver.class);
        alarmIntent.setAction(STOP_ACTION);
        alarmIntent.putExtra(ACCOUNT_EXTRA, mAccountId);

        int requestCode = (int) mAccountId + REQUEST_CODE_STOP_BASE;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, endTimeHour);
        calendar.set(Calendar.MINUTE, endTimeMinute);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // action, so re-arming replaces the previous alarm along with its account extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                ONE_DAY_MILLI, pendingIntent);
    }

    /**
     * Mirrors setPeakSyncStopAlarm with the start action and base 1000, e.g. account 5 with an
     * 08:30 start becomes request code 1005 firing at 08:30 each day.
     */
    private void setPeakSyncStartAlarm(int startTimeHour, int startTimeMinute) {
        LogUtils.debug(TAG, "PeakSchedulingService -> onHandleIntent -> setPeakSyncStartAlarm");
        Context context = EmailApplication.getActiveInstance();
        Intent alarmIntent = new Intent(context, PeakScheduleReceiver.class);
        alarmIntent.setAction(START_ACTION);
        alarmIntent.putExtra(ACCOUNT_EXTRA, mAccountId);

        int requestCode = (int) mAccountId + REQUEST_CODE_START_BASE;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, startTimeHour);
        calendar.set(Calendar.MINUTE, startTimeMinute);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                ONE_DAY_MILLI, pendingIntent);
    }

    private void clearCurrentAccountAlarm() {
        // The alarms are looked up by request code, so they are found after a process restart too.
        Context context = EmailApplication.getActiveInstance();
        Intent startAlarmIntent = new Intent(context, PeakScheduleReceiver.class);
        startAlarmIntent.setAction(START_ACTION);
        int startRequestCode = (int) mAccountId + REQUEST_CODE_START_BASE;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only alarms that
        // were armed get cancelled; the account extra plays no part in the match.
        PendingIntent cancelStartIntent = PendingIntent.getBroadcast(context, startRequestCode,
                startAlarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (cancelStartIntent != null) {
            cancelStartIntent.cancel();
        }

        int stopRequestCode = (int) mAccountId + REQUEST_CODE_STOP_BASE;

        Intent stopAlarmIntent = new Intent(context, PeakScheduleReceiver.class);
        stopAlarmIntent.setAction(STOP_ACTION);
        PendingIntent cancelStopIntent = PendingIntent.getBroadcast(context, stopRequestCode,
                stopAlarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (cancelStopIntent != null) {
            cancelStopIntent.cancel();
        }
    }

    /**
     * The caller's flag can only veto peak: the result is true only when today is a selected day,
     * peak sync is enabled (value 1), the current minute lies inside the window, and the flag is
     * true. The result is stored in the isPeakDuration column before the sync interval is pushed
     * to the system account.
     */
    private void goForPeakSyncInterval(long accountId, boolean isWithinPeakDuration) {
        // -1 is the marker for an intent that carried no account id.
        if (accountId == -1) {
            return;
        }
        Context context = EmailApplication.getActiveInstance();
        Account emailAccount = Account.restoreAccountWithId(
                context,
                accountId
        );
        if (null == emailAccount) {
            return;
        }
        LogUtils.debug(TAG, "goForPeakSyncInterval :: " + mAccountId);
        boolean isPeakDay = false;
        GregorianCalendar calendar = new GregorianCalendar();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        try {
            // The days string is read as binary, with bit 0x40 for Sunday down to 1 for Saturday
            // as isPeakDay expects: "1111100" parses to 124 (0x7C), selecting Sunday through
            // Thursday. A string that does not parse leaves isPeakDay false, so the normal
            // interval is used.
            int sync_days = Integer.parseInt(emailAccount.getPeakSyncDays(), 2);
            isPeakDay = isPeakDay(currentDay, sync_days);
        } catch (NumberFormatException e) {
            LogUtils.warn(TAG, "goForPeakSyncInterval->NumberFormatException: " + e.getMessage());
        }
        isWithinPeakDuration = isPeakDay && emailAccount.getPeakSyncEnabled() == 1
                && isPeakDuration(
                emailAccount.getPeakSyncStartTimeHour(),
                emailAccount.getPeakSyncStartTimeMinute(),
                emailAccount.getPeakSyncEndTimeHour(),
                emailAccount.getPeakSyncEndTimeMinute()) && isWithinPeakDuration;
        // Written before the service lookup below, so the flag is stored even when that lookup
        // returns null and no interval is applied.
        updatePeakSyncDuration(accountId, isWithinPeakDuration ? 1 : 0);

        com.android.email.service.EmailServiceUtils.EmailServiceInfo info =
                com.android.email.service.EmailServiceUtils
                        .getServiceInfo(context, emailAccount.getProtocolEx(context));
        if (info == null) {
            LogUtils.error(TAG, "Could not find service info for account ");
            return;
        }
        // The system account is identified by the email address and the account type of the
        // account's protocol.
        android.accounts.Account account = new android.accounts.Account(emailAccount.mEmailAddress,
                info.accountType);

        Integer accountSyncInterval = emailAccount.getSyncInterval();
        // Outside peak the account's regular interval stays in effect.
        if (isWithinPeakDuration) {
            LogUtils.debug(TAG, "Go for peak sync schedule" + accountSyncInterval);
            accountSyncInterval = emailAccount.getPeakSyncInterval();
        }

        // Let the customization adjust the interval, including its roaming check
        if (mHwCustPeakSchedulingService != null) {
            accountSyncInterval = mHwCustPeakSchedulingService
                    .getActualSyncIncludingRoamingCheck(
                            context, emailAccount, accountSyncInterval);
        }

        LogUtils.debug(TAG,
                "updateAccountSyncInterval->Setting sync interval "
                        + "for account %s to %d minutes", accountId, accountSyncInterval);

        AccountHelper.updateAccountSyncInterval(accountSyncInterval,
                account);
    }

    /**
     * Ids of accounts with peak sync enabled, in an array sized to the cursor's row count; a null
     * cursor gives an empty array, so callers loop zero times.
     */
    private int[] getPeakSyncEnabledAccounts() {
        String[] projection = new String[] {
                ID_COLUMN
        };
        String[] selectionArgs = new String[] {
                "1"
        };
        Cursor idCursor = EmailApplication.getActiveInstance().getContentResolver().query(
                Account.CONTENT_URI,
                projection,
                PEAK_SYNC_ENABLED_ACCOUNT_WHERE,
                selectionArgs,
                null);
        int[] ids;
        if (idCursor != null) {
            ids = new int[idCursor.getCount()];
            int index = 0;
            try {
                while (idCursor.moveToNext()) {
                    int id = idCursor.getInt(idCursor.getColumnIndex(ID_COLUMN));
                    ids[index] = id;
                    index++;
                }
            } catch (SQLiteException ex) {
                LogUtils.error(TAG, "getPeakSyncEnabledAccounts");
            } finally {
                idCursor.close();
            }
        } else {
            ids = new int[0];
        }
        return ids;
    }

    /**
     * Check if current time with duration is with in sync peak duration.
     *
     * @param peakSyncStartTimeHour Peak sync start time hour
     * @param peakSyncStartTimeMinute Peak sync start time minute
     * @param peakSyncEndTimeHour Peak sync end time hour
     * @param peakSyncEndTimeMinute Peak sync end time minute
     * @return true if matches duration given.
     */
    public boolean isPeakDuration(int peakSyncStartTimeHour, int peakSyncStartTimeMinute,
            int peakSyncEndTimeHour, int peakSyncEndTimeMinute) {
        Time nowTime = new Time();
        nowTime.setToNow();
        // Compares minutes since midnight with both ends inclusive: for 08:30–18:00 the bounds are
        // 510 and 1080, so 18:00 (1080) counts and 18:01 (1081) does not. A window whose start is
        // later than its end, such as 22:00–06:00, matches no minute.
        int currentTimeMin = nowTime.hour * 60 + nowTime.minute;
        int startTimeMin = peakSyncStartTimeHour * 60 + peakSyncStartTimeMinute;
        int endTimeMin = peakSyncEndTimeHour * 60 + peakSyncEndTimeMinute;
        if (currentTimeMin >= startTimeMin && currentTimeMin <= endTimeMin) {
            return true;
        }
        return false;
    }

    /**
     * Starts the peak schedule service.
     *
     * @param context Context
     * @param type the setup / modify / cancel / restart type should be sent to peak service.
     * @param intentAccountId intentAccountId should be sent to peak service.
     */
    public static void startPeakScheduleService(Context context, String type, long intentAccountId) {
        // The receiver flag is never set here, so these intents always take the request path in
        // onHandleIntent.
        Intent peakServiceIntent = new Intent(context, PeakSchedulingService.class);
        peakServiceIntent.setAction(ACTION);
        peakServiceIntent.putExtra(INTENT_MISC_CALL_TYPE, type);
        // Leaving out the extra for -1 still reads back as -1 through the default in
        // onHandleIntent.
        if (intentAccountId != -1) {
            peakServiceIntent.putExtra(ACCOUNT_EXTRA, intentAccountId);
        }
        PeakSchedulingService.getInstance().sendIntent(peakServiceIntent);
    }

    /**
     * Writes 1 or 0 into the account row addressed by its id-appended content URI; a database
     * error is logged and swallowed, so the interval update that follows still runs.
     */
    private void updatePeakSyncDuration(long accountId, int isWithinPeakDuration) {
        ContentValues values = new ContentValues();
        values.put(UPDATE_ACCOUNT_DURATION_COLUMN, isWithinPeakDuration);
        try {
            Context context = EmailApplication.getActiveInstance();
            Uri uri = ContentUris.withAppendedId(
                    Account.CONTENT_URI,
                    accountId
            );
            context.getContentResolver().update(uri, values, null, null);
        } catch (SQLiteException e) {
            LogUtils.error(TAG, "updatePeakSyncDuration-> Sql db update query exception");
        }
    }

    /**
     * Is the requested day selected for peak sync in bits.
     *
     * @param dayToCheck integer held value.
     * @param selectedDaysMasked Complete daysmask
     * @return true if bits are set else false.
     */
    public boolean isPeakDay(int dayToCheck, int selectedDaysMasked) {
        boolean ret = false;
        // Maps Calendar's day constants to mask bits: Sunday 0x40, Monday 0x20, Tuesday 0x10,
        // Wednesday 8, Thursday 4, Friday 2, Saturday 1. With mask 0x7C (124) on a Friday, 124 & 2
        // is 0, so the result is false; values outside the seven constants also give false.
        switch (dayToCheck) {
            case Calendar.MONDAY:
                ret = (selectedDaysMasked & 0x20)
                        == 0x20;
                break;
            case Calendar.TUESDAY:
                ret = (selectedDaysMasked & 0x10)
                        == 0x10;
                break;
            case Calendar.WEDNESDAY:
                ret = (selectedDaysMasked & 8)
                        == 8;
                break;
            case Calendar.THURSDAY:
                ret = (selectedDaysMasked & 4)
                        == 4;
                break;
            case Calendar.FRIDAY:
                ret = (selectedDaysMasked & 2)
                        == 2;
                break;
            case Calendar.SATURDAY:
                ret = (selectedDaysMasked & 1)
                        == 1;
                break;
            case Calendar.SUNDAY:
                ret = (selectedDaysMasked & 0x40)
                        == 0x40;
                break;
            default:
                break;
        }
        return ret;
    }

}
