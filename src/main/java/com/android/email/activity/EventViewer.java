/*
 * Trampoline activity that opens the calendar entry for a meeting message. viewEvent starts it
 * with an eventview URI whose last segment is the message id. onResume checks the READ_CALENDAR
 * permission, parses that id and starts LoadEventTask once. The task reads the meeting's UID and
 * DTSTART, looks for a matching event in the account's exchange calendar, and yields the event
 * URI, or else a calendar time URI at the start, or else Uri.EMPTY. onPostExecute hands the result
 * to startEventView, which launches a view intent if the activity is still alive and then
 * finishes. mTask and mIsLoadEvent stop a second onResume from starting another load or finishing
 * during one.
 */
package com.android.email.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;
import com.android.mail.ui.BaseActionbarActivity;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.text.ParseException;

public class EventViewer extends BaseActionbarActivity {
    /**
     * Set when the first load starts and never cleared, so each activity instance runs at most one
     * load.
     */
    private LoadEventTask mTask;
    /**
     * True from the start of a load until startEventView; onResume checks it so that it does not
     * finish while a load is running.
     */
    private boolean mIsLoadEvent;

    private class LoadEventTask extends AsyncTask<Void, Void, Uri> {
        private Context mContext;
        private long mMessageId;

        private LoadEventTask(Context context, long messageId) {
            mContext = context;
            mMessageId = messageId;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, mMessageId);
            Uri uri = Uri.EMPTY;
            if (null == msg) {
                return uri;
            }
            PackedString meetingInfo = new PackedString(msg.mMeetingInfo);
            String uidValue = meetingInfo.get("UID");
            // -1 marks "no event found". It stays -1 when the UID is empty, the account is gone or
            // the calendar query is denied.
            long eventId = -1;
            if (!TextUtils.isEmpty(uidValue)) {
                Account account = Account.restoreAccountWithId(mContext, msg.mAccountKey);
                try {
                    if (null != account) {
                        long calendarId = getCalendarId(account);
                        eventId = getEventId(mContext, calendarId, uidValue);
                    }
                } catch (SecurityException ex) {
                    LogUtils.error("EventViewer", "calendar permission deny");
                }
            }
            // A found id such as 42 becomes the events content URI with /42 appended.
            if (eventId >= 0) {
                uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            } else {
                long millis = -1;
                try {
                    millis = Utility.parseEmailDateTimeToMillis(meetingInfo.get("DTSTART"));
                    uri = Uri.parse("content://com.android.calendar/time/" + millis);
                } catch (ParseException e) {
                    LogUtils.info("EventViewer", "failed to parse time");
                }
            }
            return uri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            startEventView(result);
        }

        /**
         * Finds the calendar whose account name is the mail address and whose account type is the
         * exchange type, and returns the _ID of its first row. Returns -1 when there is no row or
         * the cursor is null.
         */
        private long getCalendarId(Account accountContent) throws SecurityException {
            Cursor existingCalendarCursor = null;
            ContentResolver cr = mContext.getContentResolver();
            final String SELECTION = CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " +
                    CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
            final String[] SELECTION_ARGS =  new String[] {accountContent.mEmailAddress,
                    "com.android.email.exchange"};
            try {
                existingCalendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{CalendarContract.Calendars._ID}, SELECTION, SELECTION_ARGS,
                        null);
                if (null != existingCalendarCursor && existingCalendarCursor.moveToNext()) {
                    return existingCalendarCursor.getLong(0);
                }
            } finally {
                if (null != existingCalendarCursor) {
                    existingCalendarCursor.close();
                }
            }
            return -1;
        }

        /**
         * Finds the local ID of the event by UID.
         *
         * @param context the context
         * @param calendarId the local calendar ID
         * @param uid the uid to look for
         * @return the local ID of the event
         */
        private long getEventId(Context context, long calendarId, String uid)
                throws SecurityException {
            // Events are matched on SYNC_DATA2 equal to the meeting UID within the given calendar;
            // the first match's _ID is returned, or -1 when none matches.
            final String EVENT_UNIQUE_ID_PROJECTION = CalendarContract.Events.SYNC_DATA2;
            final String EVENT_UNIQUE_ID_SELECTION_CLAUSE = EVENT_UNIQUE_ID_PROJECTION + "=? AND " +
                    CalendarContract.Events.CALENDAR_ID + "=?";

            Cursor c = null;
            try {
                c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                        new String[] {CalendarContract.Events._ID}, EVENT_UNIQUE_ID_SELECTION_CLAUSE,
                        new String[] {uid, Long.toString(calendarId)}, null);
                if (c != null && c.moveToNext()) {
                    return c.getLong(0);
                }
            } finally {
                if (c != null) c.close();
            }
            return -1L;
        }
    }

    private boolean startLoadEventView(Intent intent) {
        if (!PermissionUtils.permissionGranted("android.permission.READ_CALENDAR", this)) {
            LogUtils.warn("EventViewer", "calendar permission is not granted");
            return false;
        }
        if (null == intent) {
            LogUtils.warn("EventViewer", "input intent is null!");
            return false;
        }
        Uri uri = intent.getData();
        if (null == uri) {
            LogUtils.warn("EventViewer", "uri is null!");
            return false;
        }
        long messageId = -1;
        try {
            // A URI with no path gives a null last segment, and Long.parseLong(null) throws
            // NumberFormatException, so that case is also rejected here.
            messageId = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            LogUtils.warn("EventViewer", "illegal string for id");
            return false;
        }
        if (messageId < 0) {
            LogUtils.warn("EventViewer", "invalid id");
            return false;
        }
        if (null == mTask) {
            mIsLoadEvent = true;
            mTask = new LoadEventTask(this, messageId);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            LogUtils.info("EventViewer", "event is loading");
        }
        return true;
    }

    private void startEventView(Uri uri) {
        LogUtils.info("EventViewer", "startEventView " + uri);
        // Finishing or destroyed activities, and a null or empty result, launch nothing, but the
        // activity still finishes below.
        if (isDestroyed() || isFinishing() || null == uri || Uri.EMPTY.equals(uri)) {
            LogUtils.warn("EventViewer", "activity is destroyed or uri is empty");
        } else {
            Utils.safeStartActivity(EventViewer.this, getEventViewIntent(uri), "EventViewer");
        }
        // Cleared before finish so the activity is no longer treated as loading.
        mIsLoadEvent = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean isStartLoad = startLoadEventView(getIntent());
        // Finishes only when this call started nothing and no earlier load is still running. While
        // a load runs, the activity stays open until startEventView ends it.
        if (!isStartLoad && !mIsLoadEvent) {
            finish();
        } else {
            LogUtils.info("EventViewer", "onResume " + mIsLoadEvent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info("EventViewer", "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.info("EventViewer", "onDestroy");
    }

    private Intent getEventViewIntent(Uri calendarUri) {
        LogUtils.info("EventViewer", "getEventViewIntent");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(calendarUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only time URIs get the VIEW=DAY extra; event URIs are opened as they are.
        if (calendarUri.toString().startsWith("content://com.android.calendar/time/")) {
            intent.putExtra("VIEW", "DAY");
        }
        return intent;
    }

    /**
     * static api which can start this with a meeting message
     */
    public static void viewEvent(final Context context, final long messageId) {
        // The message id becomes the URI's last path segment, which startLoadEventView parses
        // back; a null context or negative id starts nothing.
        if (null == context || messageId < 0) {
            LogUtils.warn("EventViewer", "cannot view event by message " + messageId);
            return;
        }
        final Intent intent = new Intent(context, EventViewer.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("eventview://ui.email2.android.com/event/" + messageId));
        Utils.safeStartActivity(context, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Plugin language resources are refreshed before the superclass handles the new
        // configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }
}
