/*
 * Imports calendar events from a vCalendar source into the system calendar provider, as a Runnable
 * job. run marks the request in progress and calls importDataFromVcsFile. That method reads the
 * whole source as UTF-8 text, parses it into a component tree, picks a parser for it, and hands
 * the child components to updateDataAndStatus. The VEVENT children are each parsed into a reused
 * EventInfo and inserted with their reminders through the content resolver, with successes counted
 * in mEventCount and progress sent to the listener. The resulting mStatus decides, in run's
 * finally block, whether the listener hears onImportFinished or onImportFailed.
 */
package com.huawei.mail.vcalendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.nfc.FormatException;
import android.provider.CalendarContract;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.vcalendar.VcsCalParser.Component;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * vcs import processor.support vcs format import function.
 */
public class ImportProcessor extends ProcessorBase {
    private static final String TAG = "ImportProcessor";

    /**
     * The request being processed; its status is set at the start and end of run, and its account
     * id becomes each inserted event's calendar_id.
     */
    private ImportRequest mImportRequest;

    /**
     * Number of events inserted in the current pass; reset in updateDataAndStatus, and a value
     * above zero is what makes the import count as a success.
     */
    private int mEventCount;

    /**
     * Parser chosen by CalendarFactory from calendarInfo; set before the event loop and used for
     * every VEVENT.
     */
    private CalendarParser mIparser;

    private CalendarInfo calendarInfo;

    /**
     * Set when the parser rejects any event; triggers onSomeEventsImportFailed even when other
     * events were imported.
     */
    private boolean isSomeEventsFailed;

    /**
     * import processor.
     *
     * @param request request
     * @param context Context
     * @param listener listener
     * @param jobId jobId
     */
    public ImportProcessor(ImportRequest request, Context context, ImportExportListener listener, long jobId) {
        mImportRequest = request;
        mContext = context;
        mListener = listener;
        mJobId = jobId;
    }

    public ImportRequest getImportRequest() {
        return mImportRequest;
    }

    @Override
    public void setRequestStatus(int status) {
        mImportRequest.setStatus(status);
    }

    @Override
    public void run() {
        // A request that is already canceled is skipped entirely, with no listener callback.
        if (mImportRequest.isState(ImportRequest.CANCELED)) {
            return;
        }
        mImportRequest.setStatus(ImportRequest.INPROGRESS);
        // OutOfMemoryError and RuntimeException are logged here so the finally block still reports
        // an outcome; mStatus keeps its last value, which starts at the default zero, equal to
        // STATUS_FAILURE.
        try {
            importDataFromVcsFile(mImportRequest);
        } catch (OutOfMemoryError e) {
            LogUtils.error(TAG, "OutOfMemoryError thrown during import");
        } catch (RuntimeException e) {
            LogUtils.error(TAG, "RuntimeException thrown during import");
        } finally {
            // mDone is set under this object's lock before the listener is called, so completion
            // is flagged whether the import succeeded or not.
            synchronized (this) {
                mDone = true;
            }
            // Call the listener
            if (mListener != null) {
                // Only STATUS_SUCCESS maps to FINISHED; failure and cancellation both end as ERROR
                // with onImportFailed.
                if (mStatus == STATUS_SUCCESS) {
                    mImportRequest.setStatus(ImportRequest.FINISHED);
                    mListener.onImportFinished(mImportRequest, mJobId);
                } else {
                    mImportRequest.setStatus(ImportRequest.ERROR);
                    mListener.onImportFailed(mImportRequest, mJobId);
                }
            }
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mDone;
    }

    private void importDataFromVcsFile(ImportRequest request) {
        InputStream fin = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            isSomeEventsFailed = false;
            // A scheme-type request treats its path as a URI opened through the application's
            // content resolver; otherwise the path names a local file.
            if (request.isSchemeType() && request.getUriByPath() != null) {
                fin = HwUtils.getAppContext().getContentResolver().openInputStream(request.getUriByPath());
            } else {
                fin = new FileInputStream(request.getFileByPath());
            }
            isr = new InputStreamReader(fin, "UTF-8");
            reader = new BufferedReader(isr);
            String line;
            StringBuilder con = new StringBuilder();
            // Counts characters read, excluding line separators; once the running total reaches
            // 1024*1024*1024 the loop stops, and the text read so far is still parsed.
            int inDataReadTotalLen = 0;
            while ((line = reader.readLine()) != null) {
                inDataReadTotalLen = inDataReadTotalLen + line.length();
                if (inDataReadTotalLen < 1024 * 1024 * 1024) {
                    con.append(line);
                    con.append(System.lineSeparator());
                } else {
                    LogUtils.error(TAG, "vcs_file's size is much bigger, we can not read all of it");
                    break;
                }
            }
            String parseData = con.toString();
            // Cancellation is checked after reading and before parsing, so a canceled job does no
            // parsing or database work.
            if (isCancelled()) {
                mStatus = STATUS_CANCELED;
                return;
            }
            Component component = VcsCalParser.parseCalendar(parseData);
            calendarInfo = new CalendarInfo(component);
            mIparser = CalendarFactory.getCalendarParser(calendarInfo);
            List<Component> lComponent = component.getComponents();
            // An empty component list leaves mStatus at its prior value, which starts as failure.
            if (lComponent.size() > 0) {
                updateDataAndStatus(lComponent, lComponent.size(), new EventInfo(), new ContentValues());
            }
        } catch (VcsCalParser.FormatException | IOException e) {
            mStatus = STATUS_FAILURE;
        } finally {
            releaseReadAndWriteStream(reader, isr, fin);
        }
    }

    /**
     * Reports an initial progress of 0 of count, runs the insert loop, then reports partial
     * failures. Unless cancelled, the job succeeds only if at least one event was inserted; for
     * example, 5 components with 0 inserts give STATUS_FAILURE.
     */
    private void updateDataAndStatus(List<Component> lComponent, int count, EventInfo eInfo, ContentValues values) {
        mEventCount = 0;
        if (mListener != null) {
            LogUtils.debug(TAG, "importDataFromVcsFile() calling onImportParsed()");
            mListener.onImportParsed(mImportRequest, mJobId, 0, count);
        }
        updateDatabseAndImportParsed(lComponent, count, eInfo, values);
        if (mListener != null && isSomeEventsFailed) {
            mListener.onSomeEventsImportFailed(mImportRequest, mJobId);
        }
        // When cancelled, mStatus is left as the loop set it.
        if (!isCancelled()) {
            if (mEventCount > 0) {
                mStatus = STATUS_SUCCESS;
            } else {
                mStatus = STATUS_FAILURE;
            }
        }
    }

    /**
     * count is the component list size; non-VEVENT components are skipped but still advance the
     * index used for progress reports.
     */
    private void updateDatabseAndImportParsed(List<Component> lComponent, int count, EventInfo eInfo,
            ContentValues values) {
        try {
            if (lComponent == null || eInfo == null || values == null) {
                return;
            }
            int mComponetsSize = count;
            Component c;
            for (int i = 0; i < mComponetsSize; i++) {
                // values is shared across iterations, so it is cleared first to keep one event's
                // columns out of the next insert.
                values.clear();
                c = lComponent.get(i);
                if (c.nameEquals("VEVENT")) {
                    // Cancellation is checked before each event; events already inserted stay in
                    // place.
                    if (isCancelled()) {
                        mStatus = STATUS_CANCELED;
                        return;
                    }
                    if (mIparser.parseEvent(c, eInfo, calendarInfo)) {
                        importParsed(updateDatabse(eInfo, values), i, mComponetsSize);
                    } else {
                        isSomeEventsFailed = true;
                    }
                }
            }
        } catch (FormatException e) {
            mStatus = STATUS_FAILURE;
        }
    }

    /**
     * Counts an inserted event and reports progress at every 50th index and at the last index,
     * both 1-based; with 120 components, reports come at 50, 100 and 120 when the events at those
     * positions were inserted.
     */
    private void importParsed(boolean isUpdateDatabase, int i, int mComponetsSize) {
        if (isUpdateDatabase) {
            if ((mListener != null) && ((i + 1) % 50 == 0 || i + 1 == mComponetsSize)) {
                mListener.onImportParsed(mImportRequest, mJobId, i + 1, mComponetsSize);
            }
            mEventCount++;
        }
    }

    /**
     * Each stream is closed in its own try so a failure closing one does not skip the others.
     */
    private void releaseReadAndWriteStream(BufferedReader reader, InputStreamReader isr, InputStream fin) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtils.error(TAG, "import processor reader close fail");
            }
        }
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
                LogUtils.error(TAG, "import processor isr close fail");
            }
        }
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                LogUtils.error(TAG, "import processor fin close fail");
            }
        }
    }

    /**
     * Builds the row for one event and inserts it into CalendarContract.Events, returning true
     * when the event row was created. The fixed columns are put first, so any of the same keys set
     * by putInfoToValues replace them.
     */
    private boolean updateDatabse(EventInfo eInfo, ContentValues values) {
        values.put("calendar_id", getImportRequest().getmAccountId());
        values.put("accessLevel", Integer.valueOf(0x00000000));
        values.put("hasExtendedProperties", Integer.valueOf(0x00000000));
        values.put("selfAttendeeStatus", Integer.valueOf(0x00000001));
        values.put("hasAttendeeData", Integer.valueOf(0x00000001));
        eInfo.putInfoToValues(values);
        final Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        Uri result;
        ContentResolver resolver = mContext.getContentResolver();
        try {
            // Without WRITE_CALENDAR the insert is skipped and the event counts as not imported.
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) !=
                    PackageManager.PERMISSION_GRANTED) {
                LogUtils.warn(TAG, "updateDatabse: not permission");
                return false;
            }
            result = resolver.insert(eventsUri, values);
        } catch (SQLiteFullException | IllegalArgumentException | SecurityException e) {
            LogUtils.warn(TAG, "import error " + e.getClass().getName());
            return false;
        } catch (Exception e) {
            LogUtils.warn(TAG, "import vcs error  " + e.getClass().getName());
            return false;
        }
        // A null Uri means the provider created no row.
        if (result == null) {
            LogUtils.warn(TAG, "import error: insert returned no uri");
            return false;
        }
        // The last path segment of the returned Uri is the new event's id, which the reminder rows
        // reference.
        String eventId = result.getLastPathSegment();
        // Reminders are written only when the event carries the alarm flag "1"; a SQLiteException
        // while writing them still reports the event as imported.
        if (eInfo.isEqualsAlarm("1") && eventId != null) {
            try {
                insertRemainders(resolver, eInfo.getReminderList(), eventId);
            } catch (SQLiteException e) {
                return true;
            }
        }
        values.clear();
        return true;
    }

    /**
     * Writes one reminder row per minute value in a single bulkInsert. A minute value or eventId
     * that is not an integer throws NumberFormatException and abandons all reminders for the
     * event; without the permission, nothing is written.
     */
    private void insertRemainders(ContentResolver resolver, List<String> mins, String eventId) {
        ContentValues[] values = new ContentValues[mins.size()];
        int refNum = 0;
        try {
            for (String min2Val : mins) {
                if (refNum < values.length) {
                    values[refNum] = new ContentValues();
                    values[refNum].put("minutes", Integer.parseInt(min2Val));
                    values[refNum].put("method", 1);
                    values[refNum].put("event_id", Integer.parseInt(eventId));
                    refNum++;
                }
            }
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) !=
                    PackageManager.PERMISSION_GRANTED) {
                LogUtils.warn(TAG, "insertRemainders: not permission");
                return;
            }
            resolver.bulkInsert(CalendarContract.Reminders.CONTENT_URI, values);
        } catch (NumberFormatException e) {
            LogUtils.error(TAG, "insertRemainders : cannot transform Integer");
        }
    }
}
