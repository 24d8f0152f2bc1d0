/*
 * Turns a tap on a response button into a numeric code (1 accept, 2 tentative, 3 decline), written
 * on a pool thread to the "respond" column at the message's content URI, then confirmed with a
 * toast. When the customization object exists and reports itself enabled, it takes every tap
 * instead. bind must run first, since a null message makes onClick return at once. viewEvent reads
 * DTSTART from the packed meeting info and opens the calendar at that time.
 */
package com.android.mail.browse;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;

import java.text.ParseException;

/**
 * The accept / tentative / decline buttons of a meeting invitation, and a link to the event in
 * the calendar. A response is written to the message's "respond" column for the sync to send.
 */
public class MessageInviteView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "MessageInviteView";
    private static final int ACCEPT = 1;
    private static final int TENTATIVE = 2;
    private static final int DECLINE = 3;

    /**
     * Field initializers run after the LinearLayout constructor, so getContext() already returns
     * the context here; every use of the object checks it for null.
     */
    private final HwCustMessageInviteView mCust =
            (HwCustMessageInviteView) HwCustUtils.createObj(HwCustMessageInviteView.class, new Object[] {getContext()});
    private ConversationMessage mMessage;
    private MessageHeaderView.MessageHeaderViewCallbacks mCallbacks;

    public MessageInviteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any button missing from the inflated layout is skipped.
        for (int id : new int[] {R.id.accept, R.id.tentative, R.id.decline}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        if (mCust != null) {
            mCust.inflateViewExtend(this);
        }
    }

    public HwCustMessageInviteView getMessageInviteViewCust() {
        return mCust;
    }

    public void bind(ConversationMessage message, MessageHeaderView.MessageHeaderViewCallbacks callbacks) {
        mMessage = message;
        mCallbacks = callbacks;
        if (mCust != null) {
            mCust.initViewExtend(message);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Before bind the message is null, so taps do nothing.
        if (mMessage == null) {
            return;
        }
        // The delete-from-calendar button goes to the customization with the message itself. Every
        // other id goes with the message URI and, if callbacks were bound, the activity
        // controller.
        if (mCust != null && mCust.isCustEnable()) {
            if (id == R.id.invite_calendar_delete) {
                mCust.onClickInviteResponse(id, this, mMessage);
            } else {
                mCust.onClickId(id, mMessage.uri, this, mCallbacks == null ? null : mCallbacks.getActivityController());
            }
            return;
        }
        if (id == R.id.accept) {
            sendInviteResponseCommand(ACCEPT);
        } else if (id == R.id.tentative) {
            sendInviteResponseCommand(TENTATIVE);
        } else if (id == R.id.decline) {
            sendInviteResponseCommand(DECLINE);
        }
    }

    /** Writes the response to the message, for the sync to send it, and confirms it. */
    public void sendInviteResponseCommand(Integer command) {
        if (mMessage == null || mMessage.uri == null || command == null) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("respond", command);
        Context context = getContext().getApplicationContext();
        // The provider update runs off the main thread and the toast below does not wait for it,
        // so the toast confirms the request, not a finished write.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                () -> context.getContentResolver().update(mMessage.uri, values, null, null));
        // Maps the code to its toast text. A code other than 1 to 3 gives 0 and no toast, though
        // the update above is still issued.
        int toast = command == ACCEPT ? R.string.message_view_invite_toast_yes
                : command == TENTATIVE ? R.string.message_view_invite_toast_maybe
                : command == DECLINE ? R.string.message_view_invite_toast_no : 0;
        if (toast != 0) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the calendar at the meeting's start. */
    public void viewEvent() {
        if (mMessage == null || mMessage.meetingInfo == null) {
            return;
        }
        long start;
        try {
            // A missing DTSTART or a value that fails to parse ends in the catch, which logs and
            // returns without opening anything.
            start = Utility.parseEmailDateTimeToMillis(new PackedString(mMessage.meetingInfo).get("DTSTART"));
        } catch (ParseException | RuntimeException e) {
            LogUtils.warn(TAG, "viewEvent: no start time");
            return;
        }
        // Appends time/<start millis> to the calendar provider URI; ACTION_VIEW on that URI asks a
        // calendar app to open at that moment.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.appendId(
                CalendarContract.CONTENT_URI.buildUpon().appendPath("time"), start).build());
        Utils.safeStartActivity(getContext(), intent);
    }
}
