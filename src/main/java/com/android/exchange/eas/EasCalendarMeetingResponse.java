/*
 * Sends the user's accept, tentative or decline answers for changed meetings in one Exchange
 * calendar to the server, then brings the local calendar in line with the reply. The constructor
 * resolves the local calendar row for the given calendar mailbox. performOperation then scans
 * dirty events and dirty exceptions into mCalendarEntities. getRequestEntity serializes that list,
 * and handleResponse reads the reply against it in the same index order. For each accepted entry
 * the event is marked clean or deleted. On protocol versions where the server does not send the
 * reply mail, a response message is saved to the outbox and a sync is requested for it.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.MeetingResponseParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.utility.CalendarUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

/**
 * EasCalendarMeetingResponse does Calendar meeting response work.
 */
public class EasCalendarMeetingResponse extends EasOperation {
    private static final String TAG = "CalendarResponse";
    /**
     * Holds only the _ID column, so getCalendarId reads the id from column 0.
     */
    private static final String[] CALENDAR_ID_PROJECTION = new String[] {
            CalendarContract.Calendars._ID
    };
    /**
     * Entities chosen for a response, in request order; index i here must match the i-th request
     * element and the i-th status in the reply, so the list must not change between building the
     * request and parsing the reply.
     */
    private List<Entity> mCalendarEntities = new ArrayList<Entity>(0);
    /**
     * Set only when the constructor gets a calendar-type mailbox on a supported protocol; its
     * server id goes into every request, and its sync key gates performOperation.
     */
    private Mailbox mCalMailbox = null;
    /**
     * Stays -1 when no matching calendar row is found, which makes performOperation do nothing.
     */
    private long mCalendarId = -1;
    /**
     * Cached by getOutboxId; -1 means the outbox has not been found yet.
     */
    private long mOutboxId = -1;
    private double mProtocolVersion = 0;

    public EasCalendarMeetingResponse(Context context, Account account, Mailbox mailbox) {
        super(context, account);
        // Read once here, because the supported-version checks and the send-mail branches in the
        // serializer and response code all depend on it.
        mProtocolVersion = getProtocolVersion();
        // An unsupported version returns early and leaves mCalMailbox null and mCalendarId at -1,
        // so later calls to performOperation return 0.
        if (!CalendarUtilities.isSupportCalendarMeetingResponse(mProtocolVersion)) {
            return;
        }
        // Calendar mailbox is needed to access the serverId
        if (mailbox != null && mailbox.mType == Mailbox.TYPE_CALENDAR) {
            mCalMailbox = mailbox;
            mCalendarId = getCalendarId(mCalMailbox);
        }
        LogUtils.info(TAG, "Calendar id is " + mCalendarId);
    }

    /**
     * Finds the calendar whose account name is the user's address, whose account type is the
     * Exchange type and whose _SYNC_ID is the mailbox server id, and takes the first row. It
     * returns -1 when nothing matches, when the cursor is null, or when reading is refused with a
     * SecurityException.
     */
    private long getCalendarId(Mailbox calendar) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = null;
        long calendarId = -1;
        try {
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                    CALENDAR_ID_PROJECTION,
                    CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                            + CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND " +
                            CalendarContract.Calendars._SYNC_ID + "=?",
                    new String[] {mAccount.mEmailAddress, "com.android.email.exchange",
                            calendar.mServerId }, null);
            if (cursor != null && cursor.moveToNext()) {
                calendarId = cursor.getLong(0);
            }
        } catch (SecurityException e) {
            LogUtils.error(TAG, "Email does not have permission to read calendar");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendarId;
    }

    @Override
    public int performOperation() {
        // There is nothing to answer against without a local calendar and a completed first sync
        // of the calendar mailbox.
        if (mCalendarId < 0 || mCalMailbox == null
                || EmailContent.isInitialSyncKey(mCalMailbox.mSyncKey)) {
            LogUtils.warn(TAG, "calendar is null or not initial");
            return 0;
        }
        if (!CalendarUtilities.isSupportCalendarMeetingResponse(mProtocolVersion)) {
            return 0;
        }
        // Scan dirty records and return if no events
        prepareMeetingResponse();
        LogUtils.info(TAG, "performOperation response count " + mCalendarEntities.size());
        int result = 0;
        // A request is sent only when the scan found entities; otherwise 0 is returned and no
        // network call is made.
        if (mCalendarEntities.size() > 0) {
            result = super.performOperation();
            // Cleared after the send so that the next call rescans from the provider instead of
            // resending stale entries.
            mCalendarEntities.clear();
        }
        return result;
    }

    @Override
    protected int handleResponse(final EasResponse response)
            throws IOException, CommandStatusException {
        // get the status.
        int status = response.getStatus();
        LogUtils.info(TAG, "handleResponse status: " + status);
        // Only an HTTP 200 reply is parsed; with any other status the events stay dirty and are
        // picked up again on the next scan.
        if (status == HttpStatus.SC_OK) {
            MeetingResponseParser parser = new MeetingResponseParser(response.getInputStream());
            parser.parse();
            boolean needAutomatically = false;
            for (int i = 0, size = mCalendarEntities.size(); i < size; i++) {
                Entity entity = mCalendarEntities.get(i);
                ContentValues entityValues = entity.getEntityValues();
                // Exceptions are matched by the series sync id, the same id addMeetingResponse
                // sent for them.
                String syncId = entityValues.getAsString(Events.ORIGINAL_SYNC_ID);
                if (TextUtils.isEmpty(syncId)) {
                    syncId = entityValues.getAsString(Events._SYNC_ID);
                }
                // Only a per-item status of 1 counts as success; failed items keep their dirty
                // flag and are retried on a later run.
                int status2 = parser.getStatus(i, syncId);
                if (status2 == 1) {
                    handleResponseEvent(entity);
                    // Once the flag becomes true it stays true, because isContainResponseMail
                    // returns either true or the value passed in.
                    needAutomatically = isContainResponseMail(needAutomatically, entity);
                } else {
                    long eventId = entityValues.getAsLong(Events._ID);
                    LogUtils.warn(TAG, "response with status %d, eventId %d", status2, eventId);
                }
            }
            if (needAutomatically) {
                // 本地回复邮件的方式才需要
                android.accounts.Account emailAccount = new android.accounts.Account(
                        mAccount.mEmailAddress, "com.android.email.exchange");
                // A single outbox sync covers every mail created in this loop.
                long boxId = getOutboxId();
                requestSyncForMailbox(emailAccount, boxId);
            }
        }
        return 0;
    }

    /**
     * When the server does not send reply mail itself, builds the local response mail and returns
     * true; otherwise it returns the incoming flag unchanged.
     */
    private boolean isContainResponseMail(boolean needAutomatically, Entity entity) {
        if (!Eas.isAutoSendMailFromServer(mProtocolVersion)) {
            createMeetingResponseMail(entity);
            return true;
        }
        return needAutomatically;
    }

    @Override
    protected HttpEntity getRequestEntity() throws MessageInvalidException, IOException {
        // Writes one nested request block per queued entity, in list order, inside a single outer
        // element.
        Serializer serializer = new Serializer();
        serializer.start(519);
        for (int i = 0, size = mCalendarEntities.size(); i < size; i++) {
            Entity entity = mCalendarEntities.get(i);
            addMeetingResponse(serializer, entity);
        }
        serializer.end().done();
        return makeEntity(serializer);
    }

    private void addMeetingResponse(Serializer serializer, Entity entity) throws IOException {
        ContentValues values = entity.getEntityValues();
        String serverId = values.getAsString(Events._SYNC_ID);
        String originalServerId =
                values.getAsString(Events.ORIGINAL_SYNC_ID);
        // Cancelled and deleted events were forced to declined in handleEntity, so they map to the
        // decline value 3 here.
        int response = getResponseType(values.getAsInteger(Events.SELF_ATTENDEE_STATUS));
        serializer.start(521);
        serializer.data(524, Integer.toString(response));
        serializer.data(518, mCalMailbox.mServerId);
        // A standalone event is identified by its own sync id; an exception is identified by its
        // series sync id plus the instance time.
        if (TextUtils.isEmpty(originalServerId)) {
            serializer.data(520, serverId);
        } else {
            // 以下只需为例外事件写
            serializer.data(520, originalServerId);
            String instanceId = getInstanceTime(values);
            if (!TextUtils.isEmpty(instanceId)) {
                serializer.data(526, instanceId);
            }
        }
        // The event description becomes the reply body, but only when addSendResponse writes the
        // send block.
        addSendResponse(serializer, values.getAsString(Events.DESCRIPTION));
        serializer.end(); // request
    }

    /**
     * On versions where the server sends the reply mail, asks it to do so with the given body;
     * otherwise nothing is written and handleResponse builds the mail locally.
     */
    private void addSendResponse(Serializer serializer, String bodyText) throws IOException {
        if (Eas.isAutoSendMailFromServer(mProtocolVersion)) {
            serializer.start(530);
            serializer.start(1098);
            serializer.data(1094, "1");
            serializer.data(1099, bodyText);
            serializer.end();
            serializer.end();
        }
    }

    /**
     * Formats ORIGINAL_INSTANCE_TIME, in milliseconds, for the request. For an all-day original it
     * first converts the time with the device default time zone. It returns null when the time is
     * missing, and the caller then omits the instance element.
     */
    private String getInstanceTime(ContentValues values) {
        Long startTime = values.getAsLong(Events.ORIGINAL_INSTANCE_TIME);
        if (startTime != null) {
            if (CalendarUtilities.getIntegerValueAsBoolean(
                    values,Events.ORIGINAL_ALL_DAY)) {
                startTime = CalendarUtilities.getLocalAllDayCalendarTime(startTime,
                        TimeZone.getDefault());
            }
            return CalendarUtilities.millisToEasInstanceTime(startTime);
        } else {
            LogUtils.warn(TAG, "cannot get the instance time");
            return null;
        }
    }

    /**
     * handleEntity queues only entities whose status is not NONE or that were forced to declined,
     * so the listed cases cover what normally arrives here.
     */
    private int getResponseType(int attendeeStatus) {
        LogUtils.info(TAG, "getResponseType " + attendeeStatus);
        switch (attendeeStatus) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return 1; // accept
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return 3; // decline
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return 2; // tentative
            default:
                return -1;
        }
    }

    @Override
    protected String getCommand() {
        return "MeetingResponse";
    }

    /**
     * Collects dirty, non-deleted, non-exception events in this calendar whose organizer is not
     * the account, then adds dirty exceptions to the same list through prepareExceptionResponse.
     */
    private void prepareMeetingResponse() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // The organizer test is case-insensitive. A NULL organizer makes the != comparison NULL in
        // SQL, so such rows are not selected.
        String selection = Events.DIRTY + "=1 AND "
                + Events.DELETED + " !=1 AND "
                + Events.ORIGINAL_ID + " ISNULL AND "
                + Events.ORGANIZER + " !=? " + "COLLATE NOCASE AND "
                + Events.CALENDAR_ID + "=?";
        String[] args = new String[] { mAccount.getEmailAddress(), Long.toString(mCalendarId) };
        Cursor c = null;
        // create a list of dirty event ids in the calendar
        try {
            c = contentResolver.query(Events.CONTENT_URI, null, selection, args, null);
            if (c != null && c.getCount() > 0) {
                LogUtils.debug(TAG, "prepareMeetingResponse " + c.getCount());
                EntityIterator entityIterator = EventsEntity.newEntityIterator(c, contentResolver);
                while (entityIterator.hasNext()) {
                    Entity entity = entityIterator.next();
                    handleEntity(entity);
                }
            }
            // Placed inside the try block so exceptions are scanned even when the first query
            // finds no rows.
            prepareExceptionResponse();
        } catch (SecurityException e) {
            LogUtils.error(TAG, "Email does not have permission to read calendar");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Unlike the first query, this one also selects deleted exceptions. The organizer check is
     * done in code after updateExceptionEntity, because a cancelled exception may only get its
     * organizer from the parent event.
     */
    private void prepareExceptionResponse() {
        ContentResolver contentResolver = mContext.getContentResolver();
        String selection = Events.DIRTY + "=1 AND "
                + Events.ORIGINAL_ID + " IS NOT NULL AND "
                + Events.CALENDAR_ID + "=?";
        String[] args = new String[] { Long.toString(mCalendarId) };
        Cursor c = null;
        try {
            c = contentResolver.query(Events.CONTENT_URI, null, selection, args, null);
            if (c != null && c.getCount() > 0) {
                LogUtils.debug(TAG, "prepareExceptionResponse " + c.getCount());
                EntityIterator entityIterator = EventsEntity.newEntityIterator(c, contentResolver);
                while (entityIterator.hasNext()) {
                    Entity entity = entityIterator.next();
                    updateExceptionEntity(entity);
                    if (!isOrganizer(entity)) {
                        handleEntity(entity);
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtils.error(TAG, "Email does not have permission to read calendar");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns false for a null organizer, so such an exception still reaches handleEntity, which
     * then logs and skips it.
     */
    private boolean isOrganizer(Entity entity) {
        ContentValues values = entity.getEntityValues();
        String organizer = values.getAsString(Events.ORGANIZER);
        return mAccount.getEmailAddress().equalsIgnoreCase(organizer);
    }

    /**
     * Changes the entity in place, and handleEntity, the request body and
     * createMeetingResponseMail read those changes later. Only the first row of the parent is
     * used. On a SQLiteException the entity is left unchanged.
     */
    private void updateExceptionEntity(Entity entity) {
        ContentValues values = entity.getEntityValues();
        Long originalId = values.getAsLong(Events.ORIGINAL_ID);
        // A cancelled exception takes organizer, description and sub values from its original event
        if (originalId != null && isCancelEvent(values)) {
            ContentResolver contentResolver = mContext.getContentResolver();
            Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, originalId);
            Cursor c = null;
            try {
                c = contentResolver.query(uri, null, null, null, null);
                if (c != null && c.getCount() > 0) {
                    LogUtils.info(TAG, "updateExceptionEntity");
                    EntityIterator entityIterator = EventsEntity.newEntityIterator(c, contentResolver);
                    if (entityIterator.hasNext()) {
                        Entity basicEntity = entityIterator.next();
                        ContentValues basicValues = basicEntity.getEntityValues();
                        values.put(Events.ORGANIZER, basicValues.getAsString(Events.ORGANIZER));
                        values.put(Events.DESCRIPTION,
                                basicValues.getAsString(Events.DESCRIPTION));
                        // The parent's attendees and extended properties are added to the entity,
                        // so getUserStatus can find the stored userAttendeeStatus of the series.
                        entity.getSubValues().addAll(basicEntity.getSubValues());
                    }
                }
            } catch (SQLiteException e) {
                LogUtils.error(TAG, "updateExceptionEntity " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Queues an entity for a response or logs why it was skipped. An entity with no organizer, or
     * with neither a sync id nor an original sync id, cannot be addressed in a request.
     */
    private void handleEntity(Entity entity) {
        ContentValues values = entity.getEntityValues();
        // extract the organizer id to determine if the user is the organizer
        String orgid = values.getAsString(Events.ORGANIZER);
        long eventId = values.getAsLong(Events._ID);
        if (TextUtils.isEmpty(orgid)) {
            LogUtils.warn(TAG, "organizer is empty: " + eventId);
        } else {
            String syncId = values.getAsString(Events._SYNC_ID);
            String originalId = values.getAsString(Events.ORIGINAL_SYNC_ID);
            if (TextUtils.isEmpty(syncId) && TextUtils.isEmpty(originalId)) {
                LogUtils.warn(TAG, "Cannot find syncId");
                return;
            }
            int responseType = values.getAsInteger(Events.SELF_ATTENDEE_STATUS);
            // A cancelled or deleted meeting is answered with a decline, and after success
            // handleResponseEvent deletes its row.
            if (isCancelEvent(values) || isDeleteEvent(values)) {
                values.put(Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_DECLINED);
                mCalendarEntities.add(entity);
            } else if (responseType != getUserStatus(entity, responseType)
                    && responseType != Attendees.ATTENDEE_STATUS_NONE) {
                mCalendarEntities.add(entity);
            } else {
                LogUtils.info(TAG, "it is not meeting response " + responseType + " id " + eventId);
            }
        }
    }

    /**
     * Scans the extended properties for the userAttendeeStatus row and returns its value, or
     * defaultValue when the row is missing or its value is null. As a side effect it records that
     * row's id under user_attendee_status_id in the entity values, which handleResponseEvent
     * reads. If several rows match, the last one wins.
     */
    private int getUserStatus(Entity entity, int defaultValue) {
        ArrayList<NamedContentValues> subList = entity.getSubValues();
        for (int i = 0, size = subList.size(); i < size; i++) {
            NamedContentValues ncv = subList.get(i);
            Uri uri = ncv.uri;
            if (uri.equals(ExtendedProperties.CONTENT_URI)) {
                ContentValues currentValues = ncv.values;
                if (currentValues.getAsString(ExtendedProperties.NAME)
                        .equals("userAttendeeStatus")) {
                    Integer value = currentValues.getAsInteger(ExtendedProperties.VALUE);
                    if (value != null) {
                        defaultValue = value;
                    }
                    long id = currentValues.getAsLong(ExtendedProperties._ID);
                    ContentValues entityValues = entity.getEntityValues();
                    entityValues.put("user_attendee_status_id", id);
                }
            }
        }
        return defaultValue;
    }

    /*
        while receiving response successfully on server,
        update response status in calendar
    */
    private void handleResponseEvent(Entity entity) {
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = entity.getEntityValues();
        long eventId = values.getAsLong(Events._ID);
        // The sync-adapter URI lets the provider treat this write as a sync, so the event is not
        // marked dirty again.
        Uri uri = asSyncAdapter(Events.CONTENT_URI, eventId);
        if (isDeleteEvent(values) || isCancelEvent(values)) {
            contentResolver.delete(uri, null, null);
        } else {
            LogUtils.debug(TAG, "handleResponseEvent");
            ContentValues cv = new ContentValues(1);
            cv.put(Events.DIRTY, 0);
            contentResolver.update(uri, cv, null, null);
            // Copying the sent status into the stored property makes the next scan find the two
            // values equal, so the same answer is not sent twice.
            if (values.containsKey("user_attendee_status_id")) {
                int responseType = values.getAsInteger(Events.SELF_ATTENDEE_STATUS);
                long userAttendeeId =
                        values.getAsLong("user_attendee_status_id");
                ContentValues cvExtend = new ContentValues(1);
                cvExtend.put(ExtendedProperties.VALUE, responseType);
                uri = asSyncAdapter(ExtendedProperties.CONTENT_URI, userAttendeeId);
                contentResolver.update(uri, cvExtend, null, null);
            }
        }
    }

    /**
     * The subject comes from SYNC_DATA2, and the response flag comes from the current attendee
     * status. The saved message is put in the account's outbox and later sent by the outbox sync
     * requested in handleResponse.
     */
    private void createMeetingResponseMail(Entity entity) {
        ContentValues entityValues = entity.getEntityValues();
        String subject = entityValues.getAsString(Events.SYNC_DATA2);
        int responseType = CalendarUtilities.getOutgoingMeetingFlag(
                entityValues.getAsInteger(Events.SELF_ATTENDEE_STATUS));
        LogUtils.info(TAG, "createMeetingResponseMail " + subject);
        EmailContent.Message msg = CalendarUtilities.createMessageForEntity(mContext,
                entity, responseType, subject, mAccount);
        if (msg != null) {
            msg.mMailboxKey = getOutboxId();
            msg.mAccountKey = mAccount.mId;
            msg.save(mContext);
        } else {
            LogUtils.warn(TAG, "message is null");
        }
    }

    /**
     * A lookup result of -1 is not distinguished from the unset state, so the lookup is repeated
     * on each call until it returns another value.
     */
    private long getOutboxId() {
        if (mOutboxId == -1) {
            mOutboxId = Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX);
        }

        return mOutboxId;
    }

    /**
     * Builds the row URI with the caller-is-sync-adapter flag and the account name and type that
     * the Calendar provider requires for sync-adapter writes.
     */
    private Uri asSyncAdapter(Uri uri, long eventId) {
        return ContentUris.withAppendedId(uri, eventId)
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        Boolean.TRUE.toString())
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                        mAccount.getEmailAddress())
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        "com.android.email.exchange")
                .build();
    }

    private boolean isDeleteEvent(ContentValues values) {
        Integer deleted = values.getAsInteger(Events.DELETED);
        // Only an explicit value of 1 counts; a missing column means not deleted.
        return (deleted != null) && (deleted == 1);
    }

    private boolean isCancelEvent(ContentValues values) {
        Integer status = values.getAsInteger(Events.STATUS);
        // A missing status column means not cancelled.
        return (status != null) && (status == Events.STATUS_CANCELED);
    }
}
