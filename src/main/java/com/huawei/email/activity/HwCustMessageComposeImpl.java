/*
 * Extends the message compose screen with three optional features, each gated by its own flag,
 * plus rich-text formatting. For a meeting time proposal it reads calendar extras from the
 * launching intent and finds the EAS account for the owner address. It then builds a date-range
 * dialog whose result is packed into the outgoing message and restored from drafts. For reply or
 * forward of an EML file it keeps the original headers and body from the intent and turns them
 * into quoted HTML, recipients and a window title. Recipient searches post show and hide messages
 * through one handler that toggles a progress bar in the focused recipient row, and selection
 * action modes gain Format items that apply bold, italic and underline spans or web view editing
 * commands.
 */
package com.huawei.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtility;
import com.android.email.activity.UiUtilities;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.providers.Address;
import com.huawei.email.R;
import com.huawei.email.view.DateTimeRangeView;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.chips.EmailRecipientAdapter;
import com.huawei.mail.chips.HwCustBaseRecipientAdapter;
import com.huawei.mail.compose.EditableWebView;

import java.util.ArrayList;

public class HwCustMessageComposeImpl extends HwCustMessageCompose {
    /**
     * Size and top margin go straight into LayoutParams and setMargins, so they are raw pixels,
     * not dp.
     */
    private static final int PROGRESS_BAR_WIDTH = 36;
    private static final int PROGRESS_BAR_HEIGHT = 22;
    private static final int PROGRESS_BAR_MARGIN_TOP = 22;
    /**
     * Type codes for setEditViewText: setMessageControls fills the subject field under
     * TYPE_SET_EMAIL_BODY with the meeting title and the body field under TYPE_SET_EMAIL_SUBJECT
     * with the description.
     */
    private static final int TYPE_SET_EMAIL_BODY = 1;
    private static final int TYPE_SET_EMAIL_SUBJECT = 2;
    /**
     * What codes for mHandler; postMsg acts on only these two, and any other value is logged and
     * dropped.
     */
    public static final int MSG_PROGRESSBAR_SHOW = 100;
    private static final int MSG_PROGRESSBAR_GONE = 101;
    /**
     * Read once when the class loads, through HwUtility, from a system property; only the exact
     * string "true" enables EML handling, and the default "false" keeps it off for the life of the
     * process.
     */
    public static final boolean IS_SUPPORT_EML_SETTINGS = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.config.enable_eml_fwdreply", "false", "get"));
    /**
     * Menu order for the Format item in StyleCallback, set high so it sorts after the items the
     * menu already holds.
     */
    private static final int STYLE_ITEM_ORDER = 999;
    private static final String TAG = "HwCustMessageComposeImpl";
    private static final String MEETING_PROPOSE_NEW_TIME = "meeting_propose_new_time";
    /**
     * The MEETING_PROPOSE_NEW_TIME intent extra must equal this exact marker for isProposalNewTime
     * to return true.
     */
    private static final String MEETING_PROPOSE_NEW_TIME_VALUE = "::meeting_propose_new_time::";
    /**
     * Generated once per process when the class loads and used as menu item ids in both the body
     * editor menu and the quoted-text menu, which is how the click handlers and
     * hideorShowStyleMenuItems tell the format items from the system ones.
     */
    private static final int BACK_ID = View.generateViewId();
    private static final int FORMAT_ID = View.generateViewId();
    private static final int BOLD_ID = View.generateViewId();
    private static final int ITALIC_ID = View.generateViewId();
    private static final int UNDERLINE_ID = View.generateViewId();
    /**
     * Initial capacity of the StringBuilder in makeDisplayDateTimeMessage.
     */
    private static final int STRING_BUILDER_DEFAULT_CAPACITY = 500;
    private static final String EMPTY_STRING = "";
    /**
     * Host activity; every view lookup, string, resource, window and content resolver call goes
     * through it.
     */
    MessageCompose mMessageCompose;
    private Menu mMenu;
    /**
     * Quoted-text views handed in by setEmlHistoryView; hasComponentNull checks them before they
     * are used.
     */
    private CheckBox mIncludeQuotedTextCheckBox;
    private EditableWebView mQuotedText;
    private EditText mQuotedTextEdit;
    private View mQuotedTextArea;
    // Eml_s
    private String mEmlReplyForwardBodyText;
    /**
     * Originals copied from the EML intent extras in parseIntent, only when
     * IS_SUPPORT_EML_SETTINGS is true; otherwise they keep their defaults and isActionOnEml stays
     * false.
     */
    private String mEmlFrom;
    private String[] mEmlToArray;
    private String[] mEmlCarbonCopyArray;
    private boolean mIsEmlForward;
    private boolean mIsEmlReply;
    private boolean mIsEmlReplyAll;
    private long mEmlDate;
    private String mEmlSubject;
    private boolean mIsBodyHtml;
    // Eml_e
    public static final String EML_FORWARD = "eml_forward";
    /**
     * Intent extra keys read in parseIntent: the three action keys carry booleans, EML_TO and
     * EML_CC string arrays, EML_TIME a long timestamp.
     */
    public static final String EML_REPLY = "eml_reply";
    public static final String EML_REPLY_ALL = "eml_reply_all";
    public static final String EML_FROM = "eml_from";
    public static final String EML_TO = "eml_to";
    public static final String EML_CC = "eml_cc";
    public static final String EML_ACTUAL_SUBJECT = "eml_actual_subject";
    public static final String EML_IS_HTML = "eml_is_html";
    public static final String EML_TIME = "eml_time";
    /**
     * Set once in the constructor from the setting "hw_support_propose_new_time" being 1; gates
     * the extra views, the dialog, the intent extras and draft restore of the proposal feature.
     */
    private boolean mIsSupportProposeNewTime;
    private TextView mDisplayDateTime;
    private Dialog mDisplayDateTimeDialog;
    private View mDividerLine;
    /**
     * Meeting fields come either from intent extras in parseIntent or from a packed draft in
     * resumeMeetingProposeNewTimeInfo.
     */
    private String mUid;
    private String mStartTime;
    private String mEndTime;
    private String mLocation;
    private String mTitle;
    private String mOrganizer;
    private String mAccount;
    private String mNewStartTime;
    private String mNewEndTime;
    /**
     * Built only when uid, start and end are all present; while it is null
     * setMeetingProposeNewTimeInfo writes nothing into the message.
     */
    private MeetingProposeNewTimeInfo mMeetingProposeNewTimeInfo;
    private String mDescription;
    private String mMeetingProposeNewTime;
    /**
     * Body and subject fields, looked up in setEmlHistoryView rather than passed in.
     */
    private EditText mMessageContentView;
    private EditText mSubjectView;
    //Add for show searching progress in deletable_edittext begin
    private Handler mHandler;
    /**
     * Read once in the constructor; every progress method checks it first, so with it off no bars
     * are created or touched.
     */
    private boolean mIsSupportShowSearchProgress;
    /**
     * Recipient rows and their bars, stored by initProgressViews and read by controlProgressBar;
     * they stay null until that call.
     */
    private EmailChipsContainer mToRow;
    private EmailChipsContainer mCcRow;
    private EmailChipsContainer mBccRow;
    private ProgressBar mToPb;
    private ProgressBar mCcPb;
    private ProgressBar mBccPb;
    /**
     * Count of visible items in the action menu, recomputed each time onActionModeStartedExtend
     * runs.
     */
    private int mMenuItemCount = 0;
    /**
     * The quoted-text action mode, kept so its menu can be extended.
     */
    private ActionMode mActionMode;
    //Add for show searching progress in deletable_edittext end

    public HwCustMessageComposeImpl() {
    }

    public HwCustMessageComposeImpl(MessageCompose messageCompose) {
        super(messageCompose);
        this.mMessageCompose = messageCompose;
        // Both feature flags are read only here, so changing the settings later does not affect an
        // existing instance.
        this.mIsSupportProposeNewTime = HwUtility.settingExGetInt(this.mMessageCompose,
                "hw_support_propose_new_time", 0) == 1;
        this.mIsSupportShowSearchProgress = isShowSearchingProgress(this.mMessageCompose);
        // Created without a looper argument, so it runs on the looper of the thread that builds
        // this object; it queues progress updates from the search observers, and handleMessage
        // re-checks the flag before passing the two known codes to controlProgressBar.
        mHandler = new Handler() {
            /**
             * message handler for progress bar
             */
            @Override
            public void handleMessage(Message msg) {
                if (mIsSupportShowSearchProgress) {
                    switch (msg.what) {
                        case MSG_PROGRESSBAR_SHOW:
                            controlProgressBar(MSG_PROGRESSBAR_SHOW);
                            break;
                        case MSG_PROGRESSBAR_GONE:
                            controlProgressBar(MSG_PROGRESSBAR_GONE);
                            break;
                        default:
                            // should not happen at all. do nothing otherwise
                            break;
                    }
                }
            }
        };
    }

    /**
     * open infomation of proposal new time
     *
     * @param view The target TextView to display Date and Time
     */
    private void setTextViewFocus(TextView view) {
        // Does nothing with the proposal feature off; otherwise focuses the date-time row and
        // opens the dialog.
        if (!this.mIsSupportProposeNewTime) {
            return;
        }

        // initTextView is what makes the row visible, so this acts only after a proposal dialog
        // has been set up.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            showDialog(mDisplayDateTimeDialog);
        }

    }

    @Override
    public void onResumeExtend() {
        // Runs on every resume, so while the proposal row is visible the dialog is opened again
        // each time the screen returns.
        setTextViewFocus(this.mDisplayDateTime);
    }

    /**
     * show calendar
     *
     * @param dialog calendar
     */
    private void showDialog(Dialog dialog) {
        // Ignores a null dialog and skips show when it is already on screen, so repeated calls
        // never show it twice.
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    private void initViewExtend() {
        if (!this.mIsSupportProposeNewTime) {
            return;
        }
        // Both lookups succeed only after inflateViewExtend has added the extension layout;
        // initTextView later uses both without null checks.
        this.mDisplayDateTime = UiUtilities.getView(this.mMessageCompose,
                R.id.display_date_time);
        this.mDividerLine = UiUtilities.getView(this.mMessageCompose,
                R.id.divider_line_date_time);
    }

    @Override
    public void inflateViewExtend() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.mMessageCompose);
        LinearLayout scrollViewLayout = (LinearLayout) UiUtilities.getView(this.mMessageCompose,
                R.id.main_scroll_view_layout);
        // Returns early with the feature off or the layout missing, so no extension views exist in
        // those cases.
        if (!this.mIsSupportProposeNewTime || scrollViewLayout == null || layoutInflater == null) {
            return;
        }
        View attachmentView = UiUtilities.getView(this.mMessageCompose, R.id.attachments);
        // indexOfChild gives -1 when attachments is not a direct child, so index + 1 is 0 and the
        // extension goes to the top; with attachments at index 3 it lands at 4, right below them.
        int index = scrollViewLayout.indexOfChild(attachmentView);
        // With attachToRoot false the parent only supplies layout params; addView then places the
        // view at the chosen index.
        scrollViewLayout.addView(layoutInflater.inflate(
                R.layout.message_compose_extend, scrollViewLayout, false), index + 1);
        // Init views
        initViewExtend();
    }

    /**
     * Builds mDisplayDateTimeDialog around a DateTimeRangeView seeded with start and end in
     * millis; the dialog is created here but not shown.
     */
    private void makeDialog(long start, long end) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mMessageCompose);
        DateTimeRangeView rangeView = new DateTimeRangeView(this.mMessageCompose, start, end);
        alertDialogBuilder.setView(rangeView);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // New times are stored only when the range view validates and an info
                        // object exists; the label is updated in both cases.
                        if (rangeView.validStartAndEnd() && mMeetingProposeNewTimeInfo != null) {
                            mMeetingProposeNewTimeInfo.setNewTime(
                                    rangeView.getMillisTime(true), true);
                            mMeetingProposeNewTimeInfo.setNewTime(
                                    rangeView.getMillisTime(false), false);
                        }
                        mDisplayDateTime.setText(rangeView.getStartAndEnd());
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel still calls validStartAndEnd, ignoring its result, before reading
                        // the range text for the label.
                        rangeView.validStartAndEnd();
                        mDisplayDateTime.setText(rangeView.getStartAndEnd());
                        mDisplayDateTimeDialog.dismiss();
                    }
                });
        mDisplayDateTimeDialog = alertDialogBuilder.create();
        mDisplayDateTimeDialog.setTitle(R.string.proposal_new_time_title);
        // Not cancelable, so the back key or a tap outside does not close it; only the two buttons
        // do.
        mDisplayDateTimeDialog.setCancelable(false);
    }

    private long getProposalNewTimeAccountId(String email) {
        // -1 is the result when no row matches, no matching row has an EAS receive protocol, or a
        // SQLException occurs.
        long providerId = -1;
        // trim runs on the argument, so a null address throws here; getAccountId returns early for
        // null or empty first.
        String emailAddress = email.trim();
        String selection = "emailAddress=?";
        String[] selectionArgs = { emailAddress };
        String[] projection = Account.CONTENT_PROJECTION;
        Cursor cursor = null;
        try {
            // Several accounts can share one address, so each matching row is checked in cursor
            // order.
            cursor = this.mMessageCompose.getContentResolver().query(Account.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                return providerId;
            }
            if (cursor.moveToFirst()) {
                do {
                    // The value read is the receive HostAuth key, which restoreHostAuthWithId uses
                    // to load that HostAuth row.
                    long accountId = cursor.getLong(Account.CONTENT_HOST_AUTH_KEY_RECV_COLUMN);
                    HostAuth hostAuth = HostAuth.restoreHostAuthWithId(
                            this.mMessageCompose, accountId);
                    if (hostAuth == null) {
                        // continue in a do-while jumps to the moveToNext condition, so a row
                        // without a HostAuth is skipped rather than ending the loop.
                        continue;
                    }
                    if (HwUtils.isEasAccount(hostAuth.mProtocol)) {
                        // Returns the first projected column of the first row whose protocol
                        // passes isEasAccount; the finally block still closes the cursor on this
                        // early return.
                        return cursor.getLong(0);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            LogUtils.error(TAG, "Some errors have happened during getProposalNewTimeAccountId");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return providerId;
    }

    /**
     * initialization of propose new time dialog
     */
    private void initDialog() {
        if (!this.mIsSupportProposeNewTime) {
            return;
        }
        // uid, start and end are all required; with any one empty no info object or dialog is
        // built and the date-time row stays hidden.
        if (TextUtils.isEmpty(this.mUid) || TextUtils.isEmpty(this.mStartTime)
                || TextUtils.isEmpty(this.mEndTime)) {
            return;
        }

        this.mMeetingProposeNewTimeInfo = new MeetingProposeNewTimeInfo(
                this.mUid, this.mStartTime, this.mEndTime,
                this.mTitle, this.mOrganizer);
        this.mMeetingProposeNewTimeInfo.setMeetingLocation(this.mLocation);

        long originalStartTime = 0;
        long originalEndTime = 0;
        if (this.mMeetingProposeNewTimeInfo != null) {
            // getOriginalTime(true) is the start and false the end; they seed the dialog so it
            // opens on the meeting's current range.
            originalStartTime = this.mMeetingProposeNewTimeInfo.getOriginalTime(true);
            originalEndTime = this.mMeetingProposeNewTimeInfo.getOriginalTime(false);
        }
        makeDialog(originalStartTime, originalEndTime);
        // The row is revealed only after the dialog exists, so its click handler has a dialog to
        // show.
        initTextView(mDisplayDateTime);
    }

    /**
     * @param view The TextView that opens the propose new time dialog
     */
    private void initTextView(TextView view) {
        // Makes the row and its divider visible and wires taps to open the dialog; mDividerLine
        // must have been found by initViewExtend or this throws.
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisplayDateTimeDialog != null) {
                    if (!mDisplayDateTimeDialog.isShowing()) {
                        mDisplayDateTimeDialog.show();
                    }
                }
            }
        });
        this.mDividerLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void parseIntent(Intent intent) {
        if (this.mIsSupportProposeNewTime) {
            // The extras are copied first because getAccountId reads mAccount and initDialog reads
            // uid, start and end, so the restore and dialog calls must stay after the assignments.
            mMeetingProposeNewTime = intent.getStringExtra(MEETING_PROPOSE_NEW_TIME);
            if (isProposalNewTime()) {
                mUid = intent.getStringExtra(CalendarContract.Events.SYNC_DATA2);
                mTitle = intent.getStringExtra(CalendarContract.Events.TITLE);
                mStartTime = intent.getStringExtra(CalendarContract.EventsEntity.DTSTART);
                mEndTime = intent.getStringExtra(CalendarContract.EventsEntity.DTEND);
                mOrganizer = intent.getStringExtra(CalendarContract.Events.ORGANIZER);
                mAccount = intent.getStringExtra(CalendarContract.Events.OWNER_ACCOUNT);
                mLocation = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION);
                mDescription = intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
                // getAccountId can pass -1 here when no EAS account matches the owner address.
                mMessageCompose.openRestoreAccountById(getAccountId());
                initDialog();
            }
        }
        // Eml_s
        if (IS_SUPPORT_EML_SETTINGS) {
            // EML fields are read independently of the proposal feature; missing booleans default
            // to false and a missing time to 0.
            mIsEmlForward = intent.getBooleanExtra(EML_FORWARD, false);
            mIsEmlReply = intent.getBooleanExtra(EML_REPLY, false);
            mIsEmlReplyAll = intent.getBooleanExtra(EML_REPLY_ALL, false);
            mEmlFrom = intent.getStringExtra(EML_FROM);
            mEmlToArray = intent.getStringArrayExtra(EML_TO);
            mEmlCarbonCopyArray = intent.getStringArrayExtra(EML_CC);
            mEmlSubject = intent.getStringExtra(EML_ACTUAL_SUBJECT);
            mIsBodyHtml = intent.getBooleanExtra(EML_IS_HTML, false);
            mEmlDate = intent.getLongExtra(EML_TIME, 0);
        }
        // Eml_e
    }

    private void putAddress(ArrayList<String> toAddress) {
        // Adds the organizer only when non-empty, so outside the proposal flow, where mOrganizer
        // stays null, nothing is added.
        putAddress(toAddress, this.mOrganizer);
    }

    private void putAddress(ArrayList<String> toAddress, String organizer) {
        if (!TextUtils.isEmpty(organizer)) {
            toAddress.add(organizer);
        }
    }

    /**
     * Null-safe match against the marker; false when the extra was absent.
     */
    private boolean isProposalNewTime() {
        if ((mMeetingProposeNewTime != null)
            && MEETING_PROPOSE_NEW_TIME_VALUE.equals(mMeetingProposeNewTime)) {
            return true;
        } else {
            return false;
        }
    }

    public long getAccountId() {
        // Returns -1 when the feature is off or the owner address is empty, otherwise the lookup
        // result, which is also -1 when no EAS account matches.
        if (this.mIsSupportProposeNewTime) {
            if (TextUtils.isEmpty(this.mAccount)) {
                LogUtils.error(TAG, "accountEmail is empty");
                return -1;
            }
            return getProposalNewTimeAccountId(this.mAccount);
        } else {
            return -1;
        }
    }

    /**
     * add propose new time string
     * @param editText The edit text
     * @param needSetText The string need to set
     * @param editTextType The edit text type,only accept 1 or 2, 1:subject
     *                     2:body text
     */
    private void setEditViewText(EditText editText, String needSetText, int editTextType) {
        // For TYPE_SET_EMAIL_BODY the field becomes the localized proposal title, " : " and the
        // meeting title, such as "<title> : Weekly sync"; without a meeting title the field is
        // left unchanged.
        if (isProposalNewTime() && editTextType == TYPE_SET_EMAIL_BODY) {
            if (!TextUtils.isEmpty(this.mTitle)) {
                String text = mMessageCompose.getString(
                        R.string.proposal_new_time_title) + " : " + this.mTitle;
                editText.setText(text);
            }
        } else if (isProposalNewTime() && editTextType == TYPE_SET_EMAIL_SUBJECT) {
            // For TYPE_SET_EMAIL_SUBJECT the field is replaced by the description, followed by a
            // line separator and needSetText when that is non-empty; with no description the field
            // is left as it was and needSetText is not added.
            if (!TextUtils.isEmpty(this.mDescription)) {
                editText.setText(this.mDescription);
                if (!TextUtils.isEmpty(needSetText)) {
                    editText.append(System.lineSeparator());
                    editText.append(needSetText);
                }
            }
        } else {
            // Reached for every compose that is not a proposal, so regular mail passes through
            // untouched.
            LogUtils.debug(TAG, "setEditViewText abnormal branch, do nothing");
        }
    }

    @Override
    public void setMessageControls(ArrayList<String> toAddress, EditText subject,
                                   EditText body, String bodyText) {
        // Each step runs only for a non-null argument, and the organizer is appended to the
        // caller's To list in place.
        if (toAddress != null) {
            putAddress(toAddress);
        }
        if (subject != null) {
            setEditViewText(subject, null, TYPE_SET_EMAIL_BODY);
        }
        if (body != null) {
            setEditViewText(body, bodyText, TYPE_SET_EMAIL_SUBJECT);
        }
        if (isActionOnEml()) {
            // An EML reply adds only the first To address and reply all adds every one: with
            // {"a@x", "b@x"}, reply adds "a@x" and reply all adds both; forward adds none.
            if (mEmlToArray != null && (mIsEmlReply || mIsEmlReplyAll)) {
                for (final String s : mEmlToArray) {
                    if (toAddress != null) {
                        toAddress.add(s);
                    }
                    if (mIsEmlReply) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setMessageInfo(EmailContent.Message message) {
        setMeetingProposeNewTimeInfo(message);
    }

    private void setMeetingProposeNewTimeInfo(EmailContent.Message message) {
        // Packs the current proposal into mMeetingInfo; with no proposal set up the field keeps
        // whatever it held.
        if(this.mMeetingProposeNewTimeInfo != null) {
            message.mMeetingInfo = this.mMeetingProposeNewTimeInfo.pack();
        }
    }

    @Override
    public void resumeDraftMessageInfomation(EmailContent.Message message) {
        resumeDraftMeetingProposeNewTimeInfo(message);
    }

    private void resumeDraftMeetingProposeNewTimeInfo(EmailContent.Message message) {
        // Restores only when the feature is on and the packed string holds both PROPOSAL_DTSTART
        // and PROPOSAL_DTEND; otherwise the draft opens as ordinary mail.
        if (!this.mIsSupportProposeNewTime) {
            return;
        }

        String meetingInfo = message.mMeetingInfo;
        if (meetingInfo == null) return;
        PackedString packedString = new PackedString(meetingInfo);
        String proposalNewTimeStart = packedString.get("PROPOSAL_DTSTART");
        String proposalNewTimeEnd = packedString.get("PROPOSAL_DTEND");
        if (proposalNewTimeStart == null || proposalNewTimeEnd == null) return;

        resumeMeetingProposeNewTimeInfo(packedString);
    }

    private void resumeMeetingProposeNewTimeInfo(PackedString packedString) {
        // Restores the same fields parseIntent takes from the intent, plus the proposed range,
        // from the packed keys.
        this.mUid = packedString.get("UID");
        this.mStartTime = packedString.get("DTSTART");
        this.mEndTime = packedString.get("DTEND");
        this.mLocation = packedString.get("LOC");
        this.mTitle = packedString.get("TITLE");
        this.mOrganizer = packedString.get("ORGMAIL");
        this.mNewStartTime = packedString.get("PROPOSAL_DTSTART");
        this.mNewEndTime = packedString.get("PROPOSAL_DTEND");

        mMeetingProposeNewTimeInfo = new MeetingProposeNewTimeInfo(this.mUid,
                this.mStartTime, this.mEndTime,
                this.mTitle, this.mOrganizer);
        mMeetingProposeNewTimeInfo.setMeetingLocation(this.mLocation);
        // The proposed times are applied again so that a later save packs them once more.
        mMeetingProposeNewTimeInfo.setNewTime(mNewStartTime, true);
        mMeetingProposeNewTimeInfo.setNewTime(mNewEndTime, false);

        // Unlike initDialog, the dialog is seeded with the proposed range, so it reopens on the
        // range chosen before the draft was saved.
        makeDialog(mMeetingProposeNewTimeInfo.getNewTime(true),
                mMeetingProposeNewTimeInfo.getNewTime(false));
        initTextView(this.mDisplayDateTime);
        // Opens the dialog straight away, since the row has just been made visible.
        setTextViewFocus(this.mDisplayDateTime);
    }

    /**
     * Builds "<b>title : </b><br>", the label text and "<br><br>"; it reads mDisplayDateTime, so
     * its caller checks that view first.
     */
    private String makeDisplayDateTimeMessage() {
        StringBuilder sb = new StringBuilder(STRING_BUILDER_DEFAULT_CAPACITY);
        sb.append("<b>");
        sb.append(mMessageCompose.getString(R.string.proposal_new_time_title));
        sb.append(" : ");
        sb.append("</b>");
        sb.append("<br>");
        sb.append(mDisplayDateTime.getText().toString());
        sb.append("<br>");
        sb.append("<br>");
        return sb.toString();
    }

    @Override
    public void updateMessageExtend(EmailContent.Message message, boolean
            showNewProposeTime) {
        // Prepends the proposal block to mHtml when the rich-format flag is on, else to mText;
        // when the block is empty the body text is unchanged.
        if (this.mIsSupportProposeNewTime) {
            if (HwCustUtility.getInstance().checkRichFormatTextFlagSupported()) {
                message.mHtml = getDisplayDateTimeMessage(showNewProposeTime)
                + message.mHtml;
            } else {
                message.mText = getDisplayDateTimeMessage(showNewProposeTime)
                + message.mText;
            }
        }
    }

    private String getDisplayDateTimeMessage(boolean showNewProposeTime) {
        // The block is built only with showNewProposeTime set and the row visible; every other
        // case returns the empty string.
        if (showNewProposeTime && this.mDisplayDateTime != null
            && this.mDisplayDateTime.getVisibility() == View.VISIBLE) {
            CharSequence html = makeDisplayDateTimeMessage();
            Spanned span = null;

            SpannableString newMessage = null;
            if (html != null) {
                // Html.fromHtml turns the markup into spans and toString keeps only the
                // characters, so the bold styling is dropped and each <br> becomes a newline.
                span = Html.fromHtml(html.toString());
                if (span == null) {
                    return EMPTY_STRING;
                }
                newMessage = new SpannableString(span);
            }
            if (!TextUtils.isEmpty(newMessage)) {
                return newMessage.toString();
            }
        }
        return EMPTY_STRING;
    }

    @Override
    public void postMsg(int msgType) {
        // Ignored entirely when the progress feature is off.
        if (this.mIsSupportShowSearchProgress) {
            Message msg = this.mHandler.obtainMessage();
            msg.what = msgType;
            if (msg.what == MSG_PROGRESSBAR_SHOW) {
                this.mHandler.sendMessage(msg);
            } else if (msg.what == MSG_PROGRESSBAR_GONE) {
                // Pending show messages are removed before the hide is queued, so a show still
                // waiting in the queue cannot bring the bar back after the search has finished.
                this.mHandler.removeMessages(MSG_PROGRESSBAR_SHOW);
                this.mHandler.sendMessage(msg);
            } else {
                // do nothing
                LogUtils.info(TAG, "abnormal branch in postMsg, do nothing");
            }
        }
    }

    /**
     * Only the exact setting value "true" returns true; null or any other value gives false.
     */
    private boolean isShowSearchingProgress(Context context) {
        String em_show_pb = HwUtility.settingExGetString(context, "email_show_pb");
        if ("true".equals(em_show_pb)) {
            return true;
        }
        return false;
    }

    /**
     * Fixed pixel size, centered, pushed down by the top margin and GONE until the first search,
     * so it takes no space at first.
     */
    private void initProgressBar(ProgressBar progressBar) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT);
        layoutParams.setMargins(0,PROGRESS_BAR_MARGIN_TOP, 0, 0);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void initProgressViews(EmailChipsContainer toRow, EmailChipsContainer ccRow,
            EmailChipsContainer bccRow) {
        // With the feature off the rows are never stored, and controlProgressBar returns before it
        // would read them.
        if (!this.mIsSupportShowSearchProgress) {
            return;
        }
        mToRow = toRow;
        mToPb = new ProgressBar(mMessageCompose);
        initProgressBar(mToPb);
        mCcRow = ccRow;
        mCcPb = new ProgressBar(mMessageCompose);
        initProgressBar(mCcPb);
        mBccRow = bccRow;
        mBccPb = new ProgressBar(mMessageCompose);
        initProgressBar(mBccPb);
        // Each bar goes directly after the chips_edit field inside chips_edit_layout, using the
        // index taken before insertion, so a field at 0 puts the bar at 1; each row must contain
        // both ids or the cast or the lookup fails.
        int toIndex = ((ViewGroup)mToRow.findViewById(R.id.chips_edit_layout)).indexOfChild(mToRow
                .findViewById(R.id.chips_edit));
        int ccIndex = ((ViewGroup)mCcRow.findViewById(R.id.chips_edit_layout)).indexOfChild(mCcRow
                .findViewById(R.id.chips_edit));
        int bccIndex = ((ViewGroup)mBccRow.findViewById(R.id.chips_edit_layout)).indexOfChild(mBccRow
                .findViewById(R.id.chips_edit));
        ((ViewGroup)mToRow.findViewById(R.id.chips_edit_layout)).addView(mToPb, toIndex + 1);
        ((ViewGroup)mCcRow.findViewById(R.id.chips_edit_layout)).addView(mCcPb, ccIndex + 1);
        ((ViewGroup)mBccRow.findViewById(R.id.chips_edit_layout)).addView(mBccPb, bccIndex + 1);
    }

    /* show or gone the progress bar. */
    public void controlProgressBar(int msgType) {
        if (!this.mIsSupportShowSearchProgress) {
            return;
        }

        // Only the bar of the row whose chips edit text has focus changes, and nothing changes
        // when no row is focused. Hide uses INVISIBLE rather than GONE, so after the first show
        // the bar keeps its space in the row.
        if (mToRow.getChipsEditText().isFocused()) {
            if (msgType == MSG_PROGRESSBAR_SHOW) {
                mToPb.setVisibility(View.VISIBLE);
            } else if (msgType == MSG_PROGRESSBAR_GONE) {
                mToPb.setVisibility(View.INVISIBLE);
            } else {
                // do nothing
                LogUtils.info(TAG, "abnormal branch when toRow is focused, do nothing");
            }
        } else if (mCcRow.getChipsEditText().isFocused()) {
            if (msgType == MSG_PROGRESSBAR_SHOW) {
                mCcPb.setVisibility(View.VISIBLE);
            } else if (msgType == MSG_PROGRESSBAR_GONE) {
                mCcPb.setVisibility(View.INVISIBLE);
            } else {
                // do nothing
                LogUtils.info(TAG, "abnormal branch when ccRow is focused, do nothing");
            }
        } else if (mBccRow.getChipsEditText().isFocused()) {
            if (msgType == MSG_PROGRESSBAR_SHOW) {
                mBccPb.setVisibility(View.VISIBLE);
            } else if (msgType == MSG_PROGRESSBAR_GONE) {
                mBccPb.setVisibility(View.INVISIBLE);
            } else {
                // do nothing
                LogUtils.info(TAG, "abnormal branch when bccRow is focused, do nothing");
            }
        } else {
            LogUtils.info(TAG, "abnormal branch, do nothing");
        }
    }

    @Override
    public void setAdapterSearchObserver(EmailRecipientAdapter toAdapter,
            EmailRecipientAdapter ccAdapter,
            EmailRecipientAdapter bccAdapter) {
        // Registers one observer per adapter, all posting through mHandler; with the feature off
        // none are registered.
        if (this.mIsSupportShowSearchProgress) {
            setSearchingObserver(this.mHandler, toAdapter);
            setSearchingObserver(this.mHandler, ccAdapter);
            setSearchingObserver(this.mHandler, bccAdapter);
        } else {
            return;
        }
    }

    private void setSearchingObserver(final Handler handler, EmailRecipientAdapter adapter) {
        // The null check is on the handler passed in, while postMsg always uses the mHandler
        // field; setAdapterSearchObserver passes that same field.
        adapter.registerSearchingObserver(new HwCustBaseRecipientAdapter.SearchingObserver() {
            @Override
            public void onSearchStart() {
                LogUtils.debug(TAG, "Progressbar show");
                if (null != handler) {
                    postMsg(MSG_PROGRESSBAR_SHOW);
                }
            }

            @Override
            public void onSearchFinish() {
                LogUtils.debug(TAG, "Progressbar Gone");
                if (null != handler) {
                    postMsg(MSG_PROGRESSBAR_GONE);
                }
            }
        });
    }

    //Eml_s
    @Override
    public void updateMessageComposeTitle() {
        // Flags are tested in the order reply, forward, reply all, so the first one set decides;
        // with none set the activity title is left unchanged.
        String title = EMPTY_STRING;
        if (mIsEmlReply) {
            title = this.mMessageCompose.getResources().getString(R.string.reply);
        } else if (mIsEmlForward) {
            title = this.mMessageCompose.getResources().getString(R.string.forward);
        } else if (mIsEmlReplyAll) {
            title = this.mMessageCompose.getResources().getString(R.string.reply_all);
        } else {
            //do nothing for unknown scene
            LogUtils.info(TAG, "unknown scene, keep title empty");
        }

        if (!TextUtils.isEmpty(title)) {
            this.mMessageCompose.setTitle(title);
        }
    }

    @Override
    public void setEmlHistoryView(EditText quoteEditText, View quoteArea, EditableWebView qutoText,
            CheckBox includeQuoteCb) {
        // Any null among the six views makes the method return before anything is shown.
        this.mMessageContentView = UiUtilities.getView(mMessageCompose, R.id.body_text);
        this.mSubjectView = UiUtilities.getView(mMessageCompose, R.id.subject);
        this.mQuotedTextEdit = quoteEditText;
        this.mQuotedTextArea = quoteArea;
        this.mQuotedText = qutoText;
        this.mIncludeQuotedTextCheckBox = includeQuoteCb;
        if (hasComponentNull()) {
            LogUtils.warn(TAG, "some components are null");
            return;
        }
        this.mQuotedTextArea.setVisibility(View.VISIBLE);
        // The plain-text quote editor is hidden and the web view shows the HTML that
        // setEmlReplyFwdData built, so that call must come first.
        this.mQuotedTextEdit.setVisibility(View.GONE);
        this.mQuotedText.setVisibility(View.VISIBLE);
        // Initial scale is a percentage, so a density of 2.75 gives floor(275.0) = 275.
        if(HwUtils.isRunningLOrLater()){
            this.mQuotedText.setInitialScale(
                    (int)Math.floor(mMessageCompose.getResources().getDisplayMetrics().density * 100));
        }
        this.mQuotedText.loadHtmlData(mEmlReplyForwardBodyText);
        this.mQuotedText.setVisibility(View.VISIBLE);
        // The checkbox is forced on and the web view visibility then follows its state.
        this.mIncludeQuotedTextCheckBox.setChecked(true);
        this.mQuotedText.setVisibility(
                this.mIncludeQuotedTextCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        // Puts the cursor at the start of the reply body.
        this.mMessageContentView.setSelection(0);
    }

    private boolean hasComponentNull() {
        // True if any of the six views stored by setEmlHistoryView is missing.
        return mMessageContentView == null || mSubjectView == null
                || mQuotedTextEdit == null || mQuotedTextArea == null || mQuotedText == null
                || mIncludeQuotedTextCheckBox == null;
    }

    @Override
    public boolean setEmlReplyFwdData(CharSequence replytext) {
        // Returns false and builds nothing outside an EML action; the result tells the caller
        // whether the EML text was built.
        if (!isActionOnEml()) {
            return false;
        }

        // A temporary message carrying only the EML headers, so getIntroText can produce the
        // header intro from them.
        final EmailContent.Message message = new EmailContent.Message();
        // unpackToString turns the packed From value into display text; the To and Cc arrays are
        // joined with commas.
        message.mFrom = Address.unpackToString(mEmlFrom);
        message.mTo = getAddressFromArray(mEmlToArray);
        message.mCc = getAddressFromArray(mEmlCarbonCopyArray);
        message.mSubject = mEmlSubject;
        message.mTimeStamp = mEmlDate;
        final String headerText = QuotedTextOperations.
                toHtml(mMessageCompose.getIntroText(message));
        // The result is a div with 1.5 line height holding the intro HTML and a blockquote of the
        // original body; setEmlHistoryView and setEmlMessagebody both read this field.
        this.mEmlReplyForwardBodyText = "<div style=\"line-height:1.5\">" + headerText
                + "<blockquote>" + (!mIsBodyHtml
                // convert '<>' to '&lt;&gt;' in a plain text Eml body
                ? EmailHtmlUtil.escapeCharacterToDisplay(replytext.toString())
                : replytext) + "</blockquote>";
        return true;
    }

    /**
     * Joins entries with commas and no spaces: {"a@x", "b@x", "c@x"} gives "a@x,b@x,c@x"; null or
     * empty gives "", and entries are neither trimmed nor checked.
     */
    private String getAddressFromArray(String[] addrArray) {
        if (addrArray == null || addrArray.length == 0) {
            return "";
        }
        StringBuilder addr = new StringBuilder();
        int i = 0;
        int len = addrArray.length;
        while (i < len) {
            addr.append(addrArray[i]);
            if (i < len - 1) {

                addr.append(",");
            }
            i++;
        }
        return addr.toString();
    }

    @Override
    public EmailContent.Message getSourceForEml(EmailContent.Message oldSource,
            EmailContent.Message newSource) {
        // A non-null oldSource is always kept; only when it is null and an EML action is active
        // does newSource take its place, so a null old source without EML returns null.
        return oldSource != null || !isActionOnEml() ? oldSource : newSource;
    }

    @Override
    public void setEmlMessagebody(EmailContent.Message message) {
        if (!isActionOnEml()) {
            return;
        }
        // The quoted EML HTML becomes the message's reply HTML; it is null if setEmlReplyFwdData
        // has not built it.
        message.mHtmlReply = this.mEmlReplyForwardBodyText;
    }

    @Override
    public void updateCcFieldForEMLMessage(EmailChipsContainer ccRow) {
        // Cc addresses are added only for EML reply all; reply and forward leave the Cc row as it
        // is.
        if (ccRow == null || mEmlCarbonCopyArray == null || !IS_SUPPORT_EML_SETTINGS
                || !mIsEmlReplyAll) {
            return;
        }
        EmailChipsContainer.addAddresses(ccRow,mEmlCarbonCopyArray);
    }

    @Override
    public boolean isActionOnEml() {
        // Needs the system property and at least one of the three action flags.
        return IS_SUPPORT_EML_SETTINGS && (this.mIsEmlReply || this.mIsEmlForward || this.mIsEmlReplyAll);
    }

    @Override
    public String modifyActionString(String actionString,String defaultActionString) {
        // For an EML action the default string is appended, so "reply" and "X" give "replyX";
        // otherwise actionString comes back unchanged.
        return !isActionOnEml() ? actionString : actionString + defaultActionString;
    }
    //Eml_e

    /**
     * add bracket to need shown string
     *
     * @param shownString  sourceString
     * @return  String
     */
    @Override
    public String replaceBracket(String shownString){
        // Only < and > are escaped, and only when the em_show_addr setting is "true". For example,
        // "A <a@x>" becomes "A &lt;a@x&gt;". A null input is returned as null.
        String showAddrStatus = HwUtility.settingExGetString(HwUtils.getAppContext(), "em_show_addr");
        if ("true".equals(showAddrStatus) && shownString != null) {
            shownString = shownString.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return shownString;
    }

    /*set callback method*/
    @Override
    public void customiseContextMenuForRichtext(Context mContext,EditText messageContentView) {
        // Replaces the selection action-mode callback with StyleCallback so text selections in the
        // body offer the format items.
        if ((messageContentView == null) || (mContext == null)) {
            return;
        }
        ActionMode.Callback callback = new StyleCallback(mContext, messageContentView);
        messageContentView.setCustomSelectionActionModeCallback(callback);
        // setImeOptions replaces earlier IME options with IME_FLAG_NO_EXTRACT_UI, which asks the
        // keyboard not to switch to its full-screen extract editor.
        messageContentView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public String setTextForRichFormat(EditText messageContentView) {
        if (messageContentView == null) {
            return EMPTY_STRING;
        }
        // Serializes the body's spans to HTML; the cast needs the editable to be a
        // SpannableStringBuilder, and a null view gives "".
        return Html.toHtml((SpannableStringBuilder) messageContentView.getText());
    }

    @Override
    public void clearComposeSpans(EditText messageContentView) {
        if (null != messageContentView) {
            // Ends any pending input-method composition so composing spans do not stay in the
            // text.
            messageContentView.clearComposingText();
        }
    }

    /**
     * Action-mode callback for body selections: Format switches the menu into a style mode that
     * shows Back, Bold, Italic and Underline, and each style item toggles that style over the
     * selection.
     */
    class StyleCallback implements ActionMode.Callback {
        private EditText mMessageContentView;
        private Context mContext;
        private Menu mFormatMenu;
        /**
         * Re-entry guard set at the start of each click and cleared on every exit path of
         * onActionItemClicked.
         */
        private boolean mIsClicked = false;

        StyleCallback(Context context,EditText messageContentView) {
            this.mContext = context;
            this.mMessageContentView = messageContentView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false here cancels the action mode.
            if ((menu == null) || (mode == null)) {
                return false;
            }
            int menuOrderID = 0;
            // Existing items keep their order; the style items take orders from the current size
            // upwards, while Format sits at STYLE_ITEM_ORDER.
            menuOrderID = menu.size();
            menu.add(0, FORMAT_ID, STYLE_ITEM_ORDER, R.string.rich_format_style).setVisible(true);
            menu.add(0, BACK_ID, menuOrderID++, EMPTY_STRING).setIcon(mContext.getResources()
                    .getDrawable(R.drawable.menu_back_btn)).setVisible(false);
            menu.add(0, BOLD_ID, menuOrderID++, R.string.style_bold).setVisible(false);
            menu.add(0, ITALIC_ID, menuOrderID++, R.string.style_italics).setVisible(false);
            menu.add(0, UNDERLINE_ID, menuOrderID++, R.string.style_underline).setVisible(false);
            // Kept so clicks can change item visibility on this same menu.
            this.mFormatMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // While Back is visible the menu is in style mode, so Select all is hidden to
                // leave only the style items.
                if (menu != null && menu.findItem(BACK_ID) != null
                        && (menu.findItem(BACK_ID).isVisible())
                        && menu.findItem(android.R.id.selectAll) != null) {
                    menu.findItem(android.R.id.selectAll).setVisible(false);
                }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A click arriving while another is being handled, or with a null argument, is
            // refused.
            if ((mode == null) || (item == null) || (mMessageContentView == null) || mIsClicked)
                return false;
                mIsClicked  =  true ;

            // Spans are set directly on the view's own editable, so the view shows the change
            // without a setText call.
            SpannableStringBuilder ssb = (SpannableStringBuilder)mMessageContentView.getText();
            // With no selected range both offsets equal the caret.
            int start = mMessageContentView.getSelectionStart();
            int end = mMessageContentView.getSelectionEnd();
            int id = item.getItemId();

            if (id == FORMAT_ID) {
                /* Clicked on Format menu option */
                hideorShowStyleMenuItems(mContext, mFormatMenu, true);

                mIsClicked = false;
                // invalidate reruns onPrepareActionMode, so the new visibility and the Select all
                // rule take effect.
                mode.invalidate();
                return true;
            } else if(id == BOLD_ID) {
                /* Clicked on Bold option */
                applyStyle(ssb, start, end, Typeface.BOLD);

                mIsClicked = false;
                mode.invalidate();
                return true;
            } else if(id == ITALIC_ID) {
                /* Clicked on Italic option */
                applyStyle(ssb, start, end, Typeface.ITALIC);

                mIsClicked = false;
                mode.invalidate();
                return true;
            } else if(id == UNDERLINE_ID) {
                /* Clicked on Underline option */
                applyUnderline(ssb,start,end);

                mIsClicked = false;
                mode.invalidate();
                return true;
            } else if(id == BACK_ID) {
                /* Clicked on Back option */
                hideorShowStyleMenuItems(mContext, mFormatMenu, false);

                mIsClicked = false;
                mode.invalidate();
                return true;
            }
            // Returning false for other ids leaves those items to the action mode's own handling.
            LogUtils.info(TAG,"unknown item id,do nothing.");
            mIsClicked = false;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        // do nothing here,just implement and override abstract onDestroyActionMode method.
        }

        /**
         * Toggles a StyleSpan of the given type over start to end: a matching span that covers the
         * selection is cut around it, other overlapping matches are merged with it, and with no
         * match a new span is added; bold 0..20 with selection 5..10 leaves bold 0..5 and 10..20.
         */
        private void applyStyle(SpannableStringBuilder spannableStringBuilder,
                                int start, int end, int type) {
            if (spannableStringBuilder == null) {
			/* It means nothing is typed in messageView */
                return;
            }

            // getSpans returns every StyleSpan overlapping the range whatever its style; only
            // those whose style equals type are handled below.
            StyleSpan[] spans = spannableStringBuilder.getSpans(start, end, StyleSpan.class);
            if (spans == null) {
                return;
            }

            int flag = 0;
            for (StyleSpan styleSpan : spans) {
                boolean isStyleMatch = false;
                if (type == styleSpan.getStyle()) {
					/*
					 * Checking the type of style which matches
					 * with the style which is currently applied to selected
					 * text is done.
					 */
                    isStyleMatch = true;
                }

                if (isStyleMatch) {
                    int styleStart = spannableStringBuilder.getSpanStart(styleSpan);
                    int styleEnd = spannableStringBuilder.getSpanEnd(styleSpan);
                    // flag counts matching spans; zero means the selection had none of this style
                    // and gets a new span after the loop.
                    flag++;
                    // An exact match is simply removed, which unstyles the selection.
                    if (styleStart == start && end == styleEnd) {
                        spannableStringBuilder.removeSpan(styleSpan);
                    } else if (styleStart <= start && end <= styleEnd) {
                        // Selection inside the span: the span is replaced by the parts outside the
                        // selection, so span 0..10 with selection 0..4 leaves 4..10, and with
                        // 6..10 leaves 0..6.
                        spannableStringBuilder.removeSpan(styleSpan);
                        if (start == styleStart) {
                            spannableStringBuilder
                            .setSpan(new StyleSpan(type), end, styleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (end == styleEnd) {
                            spannableStringBuilder.setSpan(new StyleSpan(type), styleStart, start,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableStringBuilder.setSpan(new StyleSpan(type), end, styleEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            spannableStringBuilder.setSpan(new StyleSpan(type), styleStart, start,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if (styleStart <= start && end <= styleEnd) {
                        /* do nothing */
                        LogUtils.info(TAG, "applyStyle abnormal branch, do nothing");
                    } else {
                        // Partial overlap, or a span inside the selection, widens the style to
                        // cover both: span 0..8 with selection 5..12 becomes 0..12, and span 5..10
                        // with selection 3..12 becomes 3..12.
                        spannableStringBuilder.removeSpan(styleSpan);

                        if (styleStart > start) {
                            styleStart = start;
                        }
                        if (styleEnd <= end) {
                            styleEnd = end;
                        }
					/* When applying style to partially styled text */
                        spannableStringBuilder
                                .setSpan(new StyleSpan(type), styleStart, styleEnd,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            }
            // Unstyled selection 2..7 gets one span 2..7; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
            // typed at either edge out of it.
            if (flag == 0) {
				/*
				 * Applying styles to unstyled text selected inside messageView
				 * is done here.
				 */
                spannableStringBuilder
                        .setSpan(new StyleSpan(type), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }

        /**
         * Same toggle rules as applyStyle for UnderlineSpan; every span returned counts as a
         * match, so an empty array alone decides whether a new underline is added.
         */
        private void applyUnderline(SpannableStringBuilder spannableStringBuilder,
                                    int start, int end) {
            if (spannableStringBuilder == null) {
				/* It means nothing is typed in messageView */
                return;
            }

            UnderlineSpan[] spans = spannableStringBuilder.getSpans(start, end, UnderlineSpan.class);
            if (spans == null) {
                return;
            }

            int styleStart, styleEnd;
            for (UnderlineSpan styleSpan : spans) {
                styleStart = spannableStringBuilder.getSpanStart(styleSpan);
                styleEnd = spannableStringBuilder.getSpanEnd(styleSpan);

                // An exact match is removed, which clears the underline from the selection.
                if (styleStart == start && end == styleEnd) {
                    spannableStringBuilder.removeSpan(styleSpan);
                } else if (styleStart <= start && end <= styleEnd) {
                    // Selection inside the underline keeps only the parts outside it, so underline
                    // 0..10 with selection 3..6 becomes 0..3 and 6..10.
                    spannableStringBuilder.removeSpan(styleSpan);
                    if (start == styleStart) {
                        spannableStringBuilder.setSpan(new UnderlineSpan(), end, styleEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (end == styleEnd) {
                        spannableStringBuilder.setSpan(new UnderlineSpan(),
                                styleStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannableStringBuilder.setSpan(new UnderlineSpan(), end,
                                styleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannableStringBuilder.setSpan(new UnderlineSpan(),
                                styleStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else if (styleStart <= start && end <= styleEnd) {
					/* do nothing */
                    LogUtils.info(TAG, "applyUnderline abnormal branch, do nothing");
                } else {
                    // Partial overlap merges into one wider underline, so 0..8 with selection
                    // 5..12 becomes 0..12.
                    spannableStringBuilder.removeSpan(styleSpan);

                    if (styleStart > start) {
                        styleStart = start;
                    }
                    if (styleEnd <= end) {
                        styleEnd = end;
                    }
					/* When applying style to partially styled text */
                    spannableStringBuilder
                            .setSpan(new UnderlineSpan(), styleStart, styleEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
            // With no underline in range the selection gets a single new span, so 3..9 gets one
            // underline 3..9.
            if (spans.length == 0) {
				/*
				 * Applying styles to unstyled text selected inside messageView
				 * is done here.
				 */
                spannableStringBuilder.setSpan(new UnderlineSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
    }

    /**
     * With showStyle true, Back, Bold, Italic and Underline become visible and every other item,
     * Format included, is hidden; false reverses that. Without a context, menu or activity window
     * nothing changes.
     */
    private void hideorShowStyleMenuItems(Context context, Menu menu, boolean showStyle) {
        if (context == null || menu == null || mMessageCompose == null
            || mMessageCompose.getWindow() == null) {
            return;
        }
        // The count is taken once; the loop only changes visibility, never the number of items.
        int count = menu.size();
        MenuItem item;

        int id;
        for (int i = 0; i < count; i++) {
            item = menu.getItem(i);
            id = item.getItemId();
            if (id == BACK_ID) {
                item.setVisible(showStyle);
            } else if (id == BOLD_ID) {
                item.setVisible(showStyle);
            } else if (id == ITALIC_ID) {
                item.setVisible(showStyle);
            } else if (id == UNDERLINE_ID) {
                item.setVisible(showStyle);
            } else {
                item.setVisible(!showStyle);
            }

        }
    }

    @Override
    public void setDraftMessageForRichText(EmailContent.Message messageSource,
                                           EditText messageContentView) {
        // Treats the draft's mText as HTML and loads the parsed spans into the body so saved
        // formatting reappears; empty text or an empty parse leaves the body unchanged.
        if (messageContentView == null || messageSource == null) {
            return;
        }
        Spanned spanned;
        SpannableString replyDraft = null;

        if (!TextUtils.isEmpty(messageSource.mText)) {
            spanned = Html.fromHtml(messageSource.mText,
                    Html.FROM_HTML_MODE_LEGACY);
            if (spanned != null) {
                replyDraft = new SpannableString(spanned);
            }
        }

        if (!TextUtils.isEmpty(replyDraft)) {
            messageContentView.setText(replyDraft);
        }
    }

    @Override
    public void addKeyListener(final EditText messageContentView) {
        // Installed only when the rich-format flag is on and a view is given.
        if (HwCustUtility.getInstance().checkRichFormatTextFlagSupported() && (messageContentView != null)) {
            messageContentView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On an Enter key-down with no selected range, the text is copied into a new
                    // SpannableStringBuilder and set back, and the caret is returned to its old
                    // offset because setText moves it.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)
                            && (messageContentView.getSelectionStart() == messageContentView.getSelectionEnd())) {
                        int curLocation = messageContentView.getSelectionStart();
                        SpannableStringBuilder span = new SpannableStringBuilder(messageContentView.getText());
                        messageContentView.setText(span);
                        messageContentView.setSelection(curLocation);
                    }
                    // Returning false leaves the event unconsumed, so the editor still handles
                    // Enter afterwards.
                    return false;
                }
            });
        }

    }

    @Override
    public void onActionModeStartedExtend(Context context, ActionMode mode,
        EditableWebView quotedText) {
        // Needs every argument and an activity window; otherwise the action mode keeps the menu it
        // was given.
        if (context == null || mode == null || quotedText == null
            || mMessageCompose == null || mMessageCompose.getWindow() == null) {
            return;
        }
        mActionMode = mode;
        mMenu = mActionMode.getMenu();
        // Reset before counting so the value reflects only this action mode.
        mMenuItemCount = 0;
        if (mMenu == null) {
            return;
        }
        int size = mMenu.size();
        // Only visible items count, so hidden system items do not reach the threshold below.
        for (int i = 0; i < size; i++) {
            if (mMenu.getItem(i).isVisible()) {
                mMenuItemCount++;
            }
        }
        // Format items are added only when the focused view is the quoted-text web view and the
        // menu already shows more than one visible item.
        if ((mMessageCompose.getWindow().getCurrentFocus() instanceof EditableWebView) &&
            mMenuItemCount > 1) {
            MenuItem.OnMenuItemClickListener l = new QuotedTextMenuClickListener(context,
                    mActionMode, quotedText);
            // Format is visible and placed at the current size; the others follow at size + 1 to
            // size + 4 and stay hidden until Format is pressed.
            mMenu.add(0, FORMAT_ID, size, R.string.rich_format_style).setOnMenuItemClickListener(l);
            mMenu.add(0, BACK_ID, size + 1, "")
                    .setIcon(context.getResources().getDrawable(R.drawable.menu_back_btn))
                    .setOnMenuItemClickListener(l)
                    .setVisible(false);
            mMenu.add(0, BOLD_ID, size + 2, R.string.style_bold)
                    .setOnMenuItemClickListener(l)
                    .setVisible(false);
            mMenu.add(0, ITALIC_ID, size + 3, R.string.style_italics)
                    .setOnMenuItemClickListener(l)
                    .setVisible(false);
            mMenu.add(0, UNDERLINE_ID, size + 4, R.string.style_underline)
                    .setOnMenuItemClickListener(l)
                    .setVisible(false);
        }
    }

    /**
     * Handles the format items added to the quoted-text menu: Format and Back switch menu modes
     * through hideorShowStyleMenuItems, while the style items run an editing command in the web
     * view's document.
     */
    class QuotedTextMenuClickListener implements MenuItem.OnMenuItemClickListener {
        private Context mContext;
        private ActionMode mActionMode;
        private EditableWebView mQuotedText;

        QuotedTextMenuClickListener(Context context, ActionMode mode,
                                         EditableWebView quotedText) {
            mContext = context;
            mActionMode = mode;
            mQuotedText = quotedText;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == FORMAT_ID) {
                // invalidate makes the action mode re-read the menu after the visibility change.
                hideorShowStyleMenuItems(mContext, mActionMode.getMenu(), true);
                mActionMode.invalidate();
                return true;
            } else if (item.getItemId() == BOLD_ID) {
                // Format the selection in the web view via JavaScript
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript exists from KITKAT on; on older versions the item does
                    // nothing yet still reports the click as handled.
                    String command = "(function(){ return document.execCommand(\"bold\");})()";
                    // The result callback is null, so the command's return value is discarded.
                    mQuotedText.evaluateJavascript(command, null);
                }
                return true;
            } else if (item.getItemId() == ITALIC_ID) {
                // Format the selection in the web view via JavaScript
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String command = "(function(){return document.execCommand(\"italic\");})()";
                    mQuotedText.evaluateJavascript(command, null);
                }
                return true;
            } else if (item.getItemId() == UNDERLINE_ID) {
                // Format the selection in the web view via JavaScript
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String command = "(function(){return document.execCommand(\"underline\");})()";
                    mQuotedText.evaluateJavascript(command, null);
                }
                return true;
            } else if (item.getItemId() == BACK_ID) {
                hideorShowStyleMenuItems(mContext, mActionMode.getMenu(), false);
                mActionMode.invalidate();
                return true;
            } else {
                /* unknown item, nothing to handle */
                LogUtils.info(TAG, "unknown item id,do nothing.");
                // Unknown items return false so the action mode can handle them itself.
                return false;
            }
        }
    }

}
