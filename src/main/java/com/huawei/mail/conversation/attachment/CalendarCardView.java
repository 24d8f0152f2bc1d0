/*
 * Renders a meeting invitation as a card inside a conversation item and handles the card's
 * actions. The public bind picks the source of the meeting data. For EAS meetings it uses the
 * conversation's packed meetingInfo. Otherwise it uses already-parsed info, or starts a
 * ParseCalendarTask that parses the single calendar attachment, stores the result and rebinds on
 * the UI thread. The private bind fills the subject, time, location, contacts and response-button
 * views from that PackedString. Clicks open the event viewer after a calendar permission check,
 * share the attachment or a generated calendar file written by CreateCalendarTask, or send an
 * invite response through InviteCommandHandler. mConversation, mMeetingInfo and mCalAttachment are
 * state shared by these paths, and bind clears the last two whenever the conversation id changes.
 */
package com.huawei.mail.conversation.attachment;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.EventViewer;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;
import com.android.mail.FormattedDateBuilder;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.calendar.CalendarCardUtils;
import com.huawei.emailcommon.calendar.CalendarParser;
import com.huawei.emailcommon.calendar.CalendarUtils;
import com.huawei.emailcommon.calendar.SimpleIcsWriter;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.conversation.ChatCallback;
import com.huawei.mail.conversation.ChatItemView;
import com.huawei.mail.utils.AttachmentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Must be inflated from a layout containing the ids looked up in onFinishInflate. Apart from the
 * three response buttons and mMeetingResponseView, those views are used later without null checks.
 */
public class CalendarCardView extends LinearLayout implements View.OnClickListener {
    private TextView mSubjectView;

    private TextView mMeetingTimeView;

    private TextView mLocationView;

    private View mLocationItemView;

    private View mMeetingResponseView;

    private TextView mContactsView;

    private TextView mContactsCountView;

    private View mContactsItemView;

    private ChatCallback mCallback;

    /**
     * Last meeting data that was bound. A later bind for the same conversation id reuses it
     * instead of reparsing, and the share action writes its calendar file from it.
     */
    private PackedString mMeetingInfo;

    private Conversation mConversation;

    /**
     * Created by a field initializer, which runs after the superclass constructor, so getContext()
     * already returns the constructor's context when the handler takes its ContentResolver.
     */
    private InviteCommandHandler mCommandHandler = new InviteCommandHandler();

    private ChatItemView mChatItemView;

    /**
     * The conversation's only calendar attachment, or null when it has none or more than one.
     */
    private Attachment mCalAttachment;

    /**
     * Most recent parse task, kept so that repeated binds of the same conversation id do not start
     * a second parse.
     */
    private ParseCalendarTask mParseTask;

    public CalendarCardView(Context context) {
        this(context, null);
    }

    public CalendarCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSubjectView = findViewById(R.id.meeting_subject);
        mMeetingTimeView = findViewById(R.id.meeting_time);
        mLocationView = findViewById(R.id.meeting_location);
        mLocationItemView = findViewById(R.id.meeting_location_item);
        mMeetingResponseView = findViewById(R.id.meeting_response);
        mContactsItemView = findViewById(R.id.meeting_contacts_item);
        mContactsView = findViewById(R.id.meeting_contacts);
        mContactsCountView = findViewById(R.id.contacts_count);

        findViewById(R.id.meeting_body).setOnClickListener(this);
        findViewById(R.id.meeting_share).setOnClickListener(this);

        Button acceptBtn = findViewById(R.id.accept);
        Button tentativeBtn = findViewById(R.id.tentative);
        Button declineBtn = findViewById(R.id.decline);
        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(this);
        }
        if (tentativeBtn != null) {
            tentativeBtn.setOnClickListener(this);
        }
        if (declineBtn != null) {
            declineBtn.setOnClickListener(this);
        }
    }

    /**
     * Entry point called for each display of a conversation item. A null conversation or callback
     * hides the card. EAS meetings bind straight from conversation.meetingInfo. Conversations
     * without attachments hide the card. All others go through the calendar attachment and may
     * parse it in the background.
     */
    public void bind(ChatCallback chatCallback, Conversation conversation,
            List<Attachment> attachments, ChatItemView chatItemView) {
        if (conversation == null || chatCallback == null) {
            LogUtils.warn("CalendarCardView",
                    "callback or conversation is null");
            setVisibility(GONE);
            return;
        }
        // Also true on the first bind, when no conversation has been bound yet, so stale data from
        // another conversation is never reused.
        boolean isDiffConvId = mConversation == null || mConversation.id != conversation.id;
        if (isDiffConvId) {
            mCalAttachment = null;
            mMeetingInfo = null;
        }
        // A null item view keeps the previously set one, which the post in the private bind still
        // uses.
        if (chatItemView != null) {
            mChatItemView = chatItemView;
        }
        mConversation = conversation;
        mCallback = chatCallback;
        boolean isEasAccount = HwUtils.isEasAccount(mCallback.getAccount().protocol);
        // The EAS path passes the conversation flags through, so only this path can make the
        // response buttons visible.
        if (isEasMeeting(isEasAccount, conversation)) {
            bind(new PackedString(conversation.meetingInfo), true, conversation.convFlags);
        } else if (!conversation.hasAttachments) {
            setVisibility(GONE);
        } else {
            updateCalendarAttachment(attachments);
            // Same conversation as last time with data already bound or parsed, so the attachment
            // is not parsed again.
            if (!isDiffConvId && mMeetingInfo != null) {
                bind(mMeetingInfo, false, 0);
            } else {
                PackedString meetingInfo = new PackedString(conversation.meetingInfo);
                // A VERSION entry of "1" is taken as info that is ready to show. Any other value,
                // including a missing one, leads to parsing the attachment.
                if ("1".equals(meetingInfo.get("VERSION"))) {
                    bind(meetingInfo, false, 0);
                } else {
                    createParseCalendarTask(conversation);
                }
            }
        }
    }

    /**
     * isBindCalendar selects the contacts source: the conversation's to-address header when true,
     * the ATTENDEE entry when false. Callers other than the EAS path pass convFlag 0, and 0 & 0x10
     * is 0, so the response buttons are hidden for them.
     */
    private void bind(PackedString meetingInfo, boolean isBindCalendar, int convFlag) {
        mMeetingInfo = meetingInfo;
        if (mMeetingInfo.isEmpty()) {
            LogUtils.warn("CalendarCardView", "calendar is empty");
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        initSubject(mMeetingInfo);
        initMeetingTime(mMeetingInfo);
        initMeetingLocation(mMeetingInfo);
        initMeetingContacts(mMeetingInfo, isBindCalendar);
        initMeetingResponseButtons(mMeetingInfo, convFlag);
        // after binding contents, reset the tag line width
        // once the attachment is drawn
        post(() -> {
            if (mChatItemView != null) {
                mChatItemView.resetTagLineWidthAfterAttachmentDrawing();
            }
        });
    }

    /**
     * True only for an EAS account with non-empty meetingInfo and bit 0x80 clear in convFlags.
     */
    private boolean isEasMeeting(boolean isEasAccount, Conversation conversation) {
        return isEasAccount && !TextUtils.isEmpty(conversation.meetingInfo)
                && (conversation.convFlags & 0x80) == 0;
    }

    /**
     * The card is hidden when there is no usable calendar attachment or its content is not stored
     * locally yet. Otherwise visibility is left as is until the parse result arrives.
     */
    private void createParseCalendarTask(Conversation conversation) {
        if (mCalAttachment == null || !mCalAttachment.isPresentLocally()) {
            setVisibility(GONE);
            return;
        }
        // A task for another conversation is replaced here but not cancelled. Its result still
        // reaches its own conversation object, but it only rebinds the view if the ids match.
        if (mParseTask == null || mParseTask.getId() != conversation.id) {
            mParseTask = new ParseCalendarTask(getContext(), mCalAttachment.contentUri,
                    conversation);
            mParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the UI thread with the parse result. The task's conversation and mConversation may
     * be different objects with the same id, so both get the new string. The view is rebound only
     * if it still shows that conversation.
     */
    private void updateConversationMeetingInfo(String meetingInfo, Conversation conversation) {
        if (conversation == null) {
            return;
        }
        conversation.meetingInfo = meetingInfo;
        if (mConversation != null && mConversation.id == conversation.id) {
            mConversation.meetingInfo = meetingInfo;
            bind(new PackedString(meetingInfo), false, 0);
        }
    }

    /**
     * For attachments [pdf, ics] the ics one is chosen. For [ics, ics] or [pdf] the field stays
     * null. It is reset first, so an empty or null list also leaves null.
     */
    private void updateCalendarAttachment(List<Attachment> attachments) {
        mCalAttachment = null;
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        Attachment calAttachment = null;
        for (Attachment attachment : attachments) {
            if (MimeType.isCalendar(attachment.getContentType())) {
                if (calAttachment != null) {
                    // more than one calendar attachment: none is used
                    return;
                }
                calAttachment = attachment;
            }
        }
        mCalAttachment = calAttachment;
    }

    private void initSubject(PackedString meetingInfo) {
        String subject = meetingInfo.get("TITLE");
        if (TextUtils.isEmpty(subject)) {
            // An empty or missing TITLE shows the placeholder string instead of a blank subject.
            mSubjectView.setText(R.string.conversation_subject_is_empty);
        } else {
            mSubjectView.setText(subject);
        }
    }

    /**
     * The whole location row is hidden when LOC is empty, not just its text.
     */
    private void initMeetingLocation(PackedString meetingInfo) {
        String location = meetingInfo.get("LOC");

        if (!TextUtils.isEmpty(location)) {
            mLocationView.setText(location);
            mLocationItemView.setVisibility(VISIBLE);
        } else {
            mLocationItemView.setVisibility(GONE);
        }
    }

    private void initMeetingTime(PackedString meetingInfo) {
        String meetingTime = getMeetingTime(meetingInfo);
        mMeetingTimeView.setText(meetingTime);
    }

    /**
     * The names go into one view, followed by a space, and a localized plural count goes into a
     * separate count view. For three addresses the count text is the plural resource's form for 3.
     */
    private void initMeetingContacts(PackedString meetingInfo, boolean isBindCalendar) {
        Address[] addresses = null;
        if (isBindCalendar) {
            addresses = Address.fromHeader(mConversation.toAddress);
        } else {
            String atdt = meetingInfo.get("ATTENDEE");
            addresses = Address.parse(atdt);
        }
        if (addresses == null || addresses.length == 0) {
            LogUtils.debug("CalendarCardView",
                    "initMeetingContacts attendees is empty");
            mContactsItemView.setVisibility(GONE);
            return;
        }
        mContactsItemView.setVisibility(VISIBLE);
        mContactsView.setText(Address.toFriendly(addresses) + " ");
        // For Arabic the count gets an extra leading space. For every other language it is used as
        // returned.
        String attendeeCount = "ar".equals(Utils.getCurrentLanguage()) ? (" " +
                getResources().getQuantityString(R.plurals.easymail_reply_recipient_many2,
                        addresses.length, addresses.length)) :
                getResources().getQuantityString(R.plurals.easymail_reply_recipient_many2,
                        addresses.length, addresses.length);
        mContactsCountView.setText(attendeeCount);
    }

    /**
     * The buttons are shown only when bit 0x10 of convFlag is set and the first ORGMAIL address
     * differs, ignoring case, from the account's email. Invitations the user organized therefore
     * get no response buttons.
     */
    private void initMeetingResponseButtons(PackedString meetingInfo, int convFlag) {
        LogUtils.info("CalendarCardView",
                "initMeetingResponseButtons " + convFlag);
        if (mMeetingResponseView == null) {
            LogUtils.info("CalendarCardView",
                    "initMeetingResponseButtons mMeetingResponseView is null");
            return;
        }
        if ((convFlag & 0x10) == 0) {
            mMeetingResponseView.setVisibility(GONE);
            return;
        }
        Address[] address = Address.parse(meetingInfo.get("ORGMAIL"));
        if (address != null
                && address.length > 0
                && mCallback.getAccount().getEmailAddress()
                .equalsIgnoreCase(address[0].getAddress())) {
            mMeetingResponseView.setVisibility(GONE);
        } else {
            mMeetingResponseView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        LogUtils.info("CalendarCardView", "onClick " + view);
        // The response buttons map to codes 1 (accept), 2 (tentative) and 3 (decline) in the
        // "respond" value sent to the provider.
        switch (view.getId()) {
            case R.id.meeting_body:
                viewEventIfNeeded();
                break;
            case R.id.meeting_share:
                shareCalendarCard();
                break;
            case R.id.accept:
                sendInviteResponseCommand(1);
                break;
            case R.id.tentative:
                sendInviteResponseCommand(2);
                break;
            case R.id.decline:
                sendInviteResponseCommand(3);
                break;
            default:
                break;
        }
    }

    /**
     * If calendar permissions are missing and a callback exists, the callback is asked to request
     * them with request code 208 and the conversation id, and nothing else happens here. With no
     * callback the viewer is opened without asking.
     */
    private void viewEventIfNeeded() {
        LogUtils.info("CalendarCardView", "view event");
        String[] permissions = PermissionUtils.getCalendarPermissionList();
        if (!PermissionUtils.isPermissionListGranted(permissions, getContext())
                && mCallback != null) {
            mCallback.requestPermissions(permissions,
                    208, mConversation.id);
            return;
        }

        EventViewer.viewEvent(getContext(), mConversation.id);
    }

    /**
     * Sends the invite response as an asynchronous ContentResolver update. onUpdateComplete is not
     * overridden, so the result of the update is not handled.
     */
    private class InviteCommandHandler extends AsyncQueryHandler {
        private InviteCommandHandler() {
            super(getContext().getContentResolver());
        }

        private void sendCommand(ContentValues values) {
            // The URI is built when the command is sent, so it targets whichever conversation is
            // bound at that moment. The conversation id fills the uimessage id segment.
            Uri uri = Uri.parse("content://com.android.email.provider/uimessage/"
                    + Long.toString(mConversation.id));
            startUpdate(0, null, uri, values, null, null);
        }
    }

    /**
     * Shares the calendar attachment when there is one. Otherwise it shares a generated file,
     * writing it first if it does not exist yet or is empty.
     */
    private void shareCalendarCard() {
        if (mCalAttachment != null) {
            startShareCalendar(mCalAttachment);
        } else {
            // No calendar attachment exists here, for example on the EAS path, so a file is shared
            // that is generated from mMeetingInfo.
            Optional<File> optionalFile = getFile(mConversation);
            if (!optionalFile.isPresent()) {
                LogUtils.warn("CalendarCardView", "get no conversation file");
                return;
            }
            File file = optionalFile.get();
            // A non-empty file from an earlier share is reused as is, even if the meeting info has
            // changed since it was written.
            if (file.exists() && file.length() > 0) {
                startShareCalendar(file);
            } else {
                // The task captures the current meeting info and id, so rebinding while it runs
                // does not change what it writes.
                CreateCalendarTask task = new CreateCalendarTask(getContext(), file,
                        mMeetingInfo, mConversation.id);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Builds the path <external cache dir>/<last segment of the account URI>/<conversation
     * id>/calendar.vcs. For example, an account URI ending in 3 and conversation 42 give
     * .../3/42/calendar.vcs. An empty Optional is returned only when the missing directory cannot
     * be created.
     */
    private Optional<File> getFile(Conversation conversation) {
        File externalDir = HwUtils.getExternalCacheDir();
        File accountDir = new File(externalDir, conversation.accountUri.getLastPathSegment());
        File file = new File(accountDir, Long.toString(conversation.id));
        if (!file.exists() && !file.mkdirs()) {
            LogUtils.warn("CalendarCardView", "mkdirs failed");
            return Optional.empty();
        }

        return Optional.of(new File(file, "calendar.vcs"));
    }

    /**
     * Wraps a local file as a share-only attachment. Only the name, the content type text/calendar
     * and a file URI are set.
     */
    private Attachment createAttachment(File file) {
        Attachment attachment = new Attachment();
        attachment.setName(file.getName());
        attachment.setContentType("text/calendar");
        attachment.contentUri = Uri.fromFile(file);
        return attachment;
    }

    /**
     * Writes the calendar file on a thread-pool thread and shares it on the UI thread once it
     * exists and is non-empty.
     */
    private class CreateCalendarTask extends AsyncTask<Void, Void, File> {
        private Context mContext;

        private File mFile;

        private PackedString mCalendarInfo;

        private long mMessageId;

        private CreateCalendarTask(Context context, File file, PackedString calendarInfo,
                long messageId) {
            mContext = context;
            mFile = file;
            mCalendarInfo = calendarInfo;
            mMessageId = messageId;
        }

        @Override
        protected File doInBackground(Void... voids) {
            // An IOException is only logged and the file is still returned. onPostExecute then
            // checks existence and length, so a failed write is not shared.
            try {
                createFile(mFile, mCalendarInfo);
            } catch (IOException e) {
                LogUtils.error("CalendarCardView", "IOException");
            }
            return mFile;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                LogUtils.warn("CalendarCardView", "onPostExecute, file is null!");
                return;
            }
            super.onPostExecute(file);
            if (file.exists() && file.length() > 0) {
                startShareCalendar(file);
            }
        }

        /**
         * Builds the whole calendar text in memory before touching the file. The VTIMEZONE block
         * for the default zone comes before the event, and setMeetingTime refers to that same
         * zone's id in its TZID parameters.
         */
        private void createFile(File file, PackedString meetingInfo) throws IOException {
            SimpleIcsWriter ics = new SimpleIcsWriter();
            ics.writeTag("BEGIN", "VCALENDAR");
            ics.writeTag("VERSION", "2.0");
            ics.writeTag("METHOD", "PUBLISH");
            ics.writeTag("PRODID", "AndroidEmail");
            TimeZone timeZone = TimeZone.getDefault();
            CalendarUtils.timeZoneToVtimezone(timeZone, ics);
            ics.writeTag("BEGIN", "VEVENT");
            setMeetingTime(ics, meetingInfo);
            setLocation(ics, meetingInfo);
            setTitle(ics, meetingInfo);
            setDescription(ics);
            ics.writeTag("CLASS", "PUBLIC");
            ics.writeTag("TRANSP", "OPAQUE");
            ics.writeTag("PRIORITY", "5");
            ics.writeTag("END", "VEVENT");
            ics.writeTag("END", "VCALENDAR");
            // Any older file is removed first, so the new content fully replaces it.
            if (file.exists() && !file.delete()) {
                LogUtils.warn("CalendarCardView", "cannot delete file");
            }

            if(!HwUtils.isSupportSECEFeature()) {
                if (!file.createNewFile()) {
                    LogUtils.warn("CalendarCardView", "cannot create new file");
                }
            }

            OutputStream outputStream = null;
            // If writing fails, the partial file is deleted. The next share then finds no file and
            // generates it again instead of sharing a broken one.
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(ics.getBytes());
                outputStream.flush();
            } catch (FileNotFoundException e) {
                LogUtils.warn("CalendarCardView", "file not found when create file");
            } catch (IOException e) {
                LogUtils.warn("CalendarCardView", "io exception when create file");
                if (!file.delete()) {
                    LogUtils.warn("CalendarCardView", "cannot delete file");
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LogUtils.warn("CalendarCardView",
                                "createFile close outputStream exception", e);
                    }
                }
            }
        }

        /**
         * All-day events use ";VALUE=DATE" and pass false as the last argument to
         * millisToEasDateTime. Timed events use ";TZID=" plus the default zone id, for example
         * "DTSTART;TZID=Europe/Berlin", and pass true. A missing or unparseable time becomes 0
         * millis.
         */
        private void setMeetingTime(SimpleIcsWriter icsWriter, PackedString meetingInfo) {
            boolean isAllDayEvent = "1".equals(meetingInfo.get("ALLDAY"));
            TimeZone timeZone = TimeZone.getDefault();
            String valueType, dtStart, dtEnd;
            valueType = (isAllDayEvent) ? ";VALUE=DATE" : (";TZID=" + timeZone.getID());
            dtStart = meetingInfo.get("DTSTART");
            long startTime = parseEmailDateTimeToMillis(dtStart);
            icsWriter.writeTag("DTSTART" + valueType,
                    CalendarUtils.millisToEasDateTime(startTime, timeZone, !isAllDayEvent));
            dtEnd = meetingInfo.get("DTEND");
            long endTime = parseEmailDateTimeToMillis(dtEnd);
            icsWriter.writeTag("DTEND" + valueType,
                    CalendarUtils.millisToEasDateTime(endTime, timeZone, !isAllDayEvent));
        }

        private void setLocation(SimpleIcsWriter icsWriter, PackedString meetingInfo) {
            String location = meetingInfo.get("LOC");
            if (!TextUtils.isEmpty(location)) {
                icsWriter.writeTag("LOCATION", location);
            }
        }

        private void setTitle(SimpleIcsWriter icsWriter, PackedString meetingInfo) {
            String title = meetingInfo.get("TITLE");
            if (!TextUtils.isEmpty(title)) {
                icsWriter.writeTag("SUMMARY", title);
            }
        }

        /**
         * The body is looked up with the conversation id used as the message id. Plain text is
         * preferred over HTML. No DESCRIPTION is written when the body is missing or both contents
         * are empty.
         */
        private void setDescription(SimpleIcsWriter icsWriter) {
            String desc = null;
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext, mMessageId);
            if (body == null) {
                LogUtils.warn("CalendarCardView", "body is null " + mMessageId);
                return;
            }
            if (!TextUtils.isEmpty(body.mTextContent)) {
                desc = body.mTextContent;
            } else {
                desc = body.mHtmlContent;
            }
            if (!TextUtils.isEmpty(desc)) {
                icsWriter.writeTag("DESCRIPTION", desc);
            }
        }
    }

    private void startShareCalendar(File file) {
        Attachment attachment = createAttachment(file);
        startShareCalendar(attachment);
    }

    /**
     * Nothing happens when AttachmentHelper produces no share intent.
     */
    private void startShareCalendar(Attachment attachment) {
        LogUtils.info("CalendarCardView", "startShareCalendar");
        Optional<Intent> intent = AttachmentHelper.createShareAttachmentIntent(getContext(),
                attachment);
        if (intent.isPresent()) {
            Utils.safeStartActivity(getContext(), intent.get());
        }
    }

    /**
     * The update carries a single "respond" value holding 1, 2 or 3.
     */
    private void sendInviteResponseCommand(int response) {
        LogUtils.info("CalendarCardView",
                "sendInviteResponseCommand " + response);
        ContentValues values = new ContentValues(1);
        values.put("respond", response);
        mCommandHandler.sendCommand(values);
    }

    /**
     * Has its own mConversation, which hides the outer field, so the result goes to the
     * conversation the parse was started for even after the view has been rebound.
     */
    private class ParseCalendarTask extends AsyncTask<Void, Void, String> {
        private Context mContext;

        private Uri mUri;

        private Conversation mConversation;

        private ParseCalendarTask(Context context, Uri uri, Conversation conversation) {
            mContext = context;
            mUri = uri;
            mConversation = conversation;
            LogUtils.debug("CalendarCardView", "ParseCalTask " + mUri);
        }

        /**
         * Parses the attachment and saves the result for the message on the worker thread, before
         * the UI is updated.
         */
        @Override
        protected String doInBackground(Void... voids) {
            CalendarParser parser = new CalendarParser();
            String calendarInfo = parser.parse(mContext, mUri);
            CalendarCardUtils.saveMessageMeetingInfo(mContext, calendarInfo, mConversation.id);
            return calendarInfo;
        }

        @Override
        protected void onPostExecute(String meetingInfo) {
            // An empty parse result makes the rebind hide the card, because the private bind
            // checks isEmpty.
            super.onPostExecute(meetingInfo);
            LogUtils.info("CalendarCardView",
                    "parse calendar finished");
            updateConversationMeetingInfo(meetingInfo, mConversation);
        }

        private long getId() {
            return mConversation.id;
        }
    }

    private boolean isAllDayEvent(PackedString meetingInfo) {
        return "1".equals(meetingInfo.get("ALLDAY"));
    }

    /**
     * Missing or unparseable DTSTART or DTEND values come through as 0, so they are shown as the
     * epoch instant in local time.
     */
    private String getMeetingTime(PackedString meetingInfo) {
        boolean isAllDayEvent = isAllDayEvent(meetingInfo);

        return getMeetingTime(
                parseEmailDateTimeToMillis(meetingInfo.get("DTSTART")),
                parseEmailDateTimeToMillis(meetingInfo.get("DTEND")), isAllDayEvent);
    }

    // Joins the start and end text with " - ", or with " " for all-day events.
    private String getMeetingTime(long startTime, long endTime, boolean isAllDayEvent) {
        Date startDate = new Date(startTime);
        Date endDate = new Date(endTime);
        Date curDate = new Date(System.currentTimeMillis());
        FormattedDateBuilder formattedDateBuilder = new FormattedDateBuilder(getContext());
        CharSequence startTimeText, endTimeText;

        // All-day: the start date (with weekday when it falls in the current year, long date
        // otherwise) followed by the all-day label. The end time is not shown.
        if (isAllDayEvent) {
            boolean isSameYear = isSameYear(startDate, curDate);
            startTimeText = getStartTimeText(startTime, isSameYear, true, formattedDateBuilder);
            endTimeText = getContext().getString(R.string.calendar_agenda_all_day);
        } else {
            // Same day: for 9:00 to 10:00 this year the result is the short date and time of the
            // start, " - ", and the time alone for the end.
            if (isSameDay(startDate, endDate)) {
                boolean isSameYear = isSameYear(startDate, curDate);
                startTimeText = getStartTimeText(startTime, isSameYear, false, formattedDateBuilder);
                endTimeText = formattedDateBuilder.formatLongTime(endTime);
            } else if (isSameYear(startDate, endDate)) {
                boolean isSameYear = isSameYear(startDate, curDate);
                startTimeText = getStartTimeText(startTime, isSameYear, false, formattedDateBuilder);
                endTimeText = formattedDateBuilder.formatShortDateAndTime(endTime);
            } else {
                startTimeText = formattedDateBuilder.formatLongDateTime(startTime);
                endTimeText = formattedDateBuilder.formatLongDateTime(endTime);
            }
        }

        StringBuilder result = new StringBuilder();
        result.append(startTimeText);
        if (isAllDayEvent) {
            result.append(" ");
            result.append(endTimeText);
        } else {
            result.append(" - ");
            result.append(endTimeText);
        }
        return result.toString();
    }

    private CharSequence getStartTimeText(long time, boolean isSameYear, boolean isAllDayEvent,
            FormattedDateBuilder formattedDateBuilder) {
        CharSequence text;
        if (isAllDayEvent) {
            if (isSameYear) {
                text = formattedDateBuilder.formatDateAndWeekDay(time);
            } else {
                text = formattedDateBuilder.formatLongDate(time);
            }
        } else {
            if (isSameYear) {
                text = formattedDateBuilder.formatShortDateAndTime(time);
            } else {
                text = formattedDateBuilder.formatLongDateTime(time);
            }
        }
        return text;
    }

    /**
     * Compares the year, month and day-of-month fields of both dates in the default time zone.
     */
    private boolean isSameDay(Date d1, Date d2) {
        return isSameYear(d1, d2) && isSameMonth(d1, d2) && isSameDate(d1, d2);
    }


    private boolean isSameYear(Date d1, Date d2) {
        return d1.getYear() == d2.getYear();
    }

    private boolean isSameMonth(Date d1, Date d2) {
        return d1.getMonth() == d2.getMonth();
    }

    private boolean isSameDate(Date d1, Date d2) {
        return d1.getDate() == d2.getDate();
    }


    /**
     * Returns 0 for empty input or when Utility cannot parse the string, so callers always get a
     * number, never an exception.
     */
    private long parseEmailDateTimeToMillis(String timeStr) {
        long time = 0;
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                time = Utility.parseEmailDateTimeToMillis(timeStr);
            } catch (ParseException e) {
                LogUtils.error("CalendarCardView", "time parse error");
            }
        }
        return time;
    }
}
