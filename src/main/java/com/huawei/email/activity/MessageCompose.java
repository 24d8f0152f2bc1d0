package com.huawei.email.activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.HwCustEmailInviteResponse;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.mail.browse.CustomScrollView;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailcommon.utility.SecureUriUtils;
import com.huawei.mail.chips.AccountSpecifier;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.activity.AllInOneActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  MessageCompose Activity
 */
public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {

    private static class InitialMessage {
        /**
         * Recipient fields start as empty strings rather than null, so the getters never return
         * null unless a caller sets null.
         */
        private String mTo = "";
        private String mCc = "";
        private String mBcc = "";

        void setTo(String to) {
            this.mTo = to;
        }

        String getTo() {
           return this.mTo;
        }

        void setCc(String cc) {
            this.mCc = cc;
        }

        String getCc() {
            return this.mCc;
        }

        void setBcc(String bcc) {
            this.mBcc = bcc;
        }

        String getBcc() {
            return this.mBcc;
        }
    }

    private static final class MeetingForwardInfo {
        private String mSyncData;
        private String mTitle;
        private String mIsCalendarFwd;

        private MeetingForwardInfo(String syncData, String title, String isCalendar) {
            mSyncData = syncData;
            mTitle = title;
            mIsCalendarFwd = isCalendar;
        }

        public String pack() {
            PackedString.Builder builder = new PackedString.Builder();
            // String.valueOf turns a null sync id into the text "null", while the title and the
            // forward flag are stored exactly as given.
            builder.put("UID", String.valueOf(mSyncData));
            builder.put("TITLE", mTitle);
            builder.put("FORWARD", mIsCalendarFwd);
            return builder.toString();
        }
    }

    /**
     * Turns a space typed right after a complete address (one with '@' followed by a '.')
     * into an address separator.
     */
    @VisibleForTesting
    static final InputFilter RECIPIENT_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a single typed space is considered; pastes, deletions and multi-character edits
            // pass through unchanged. Scanning goes backwards from the insertion point.
            if (end - start == 1 && source.charAt(start) == ' ') {
                int dotFound = 0;
                while (dstart > 0) {
                    dstart--;
                    char c = dest.charAt(dstart);
                    // A comma reached before any '@' means the current token already ends in a
                    // separator, so the space is kept as typed.
                    if (c == ',') {
                        return null;
                    }
                    // A dot found before the '@' lies to the right of the '@' in the text, which
                    // is what marks the domain as complete.
                    if (c == '.') {
                        dotFound = 1;
                    } else if (c == '@') {
                        if (dotFound == 0) {
                            return null;
                        }
                        // Spanned input is rebuilt as a SpannableStringBuilder so the spans on the
                        // typed space survive; a comma is prepended and the space is kept.
                        if (source instanceof Spanned) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(",");
                            builder.append(source);
                            return builder;
                        }
                        return ", ";
                    }
                }
            }
            // No '@' anywhere before the cursor also lands here, so free text is never changed.
            return null;
        }
    };

    private static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES;

    /**
     * This map is static, so it is shared by every compose instance in the process.
     */
    private static final ConcurrentHashMap<Long, SendOrSaveMessageTask> ACTIVE_SAVED_TASKS;

    private static final Object ACTIVE_SAVED_TASKS_LOCK;

    private static long sNextSaveTaskId;

    private static final boolean SUPPORT_EMAIL_PRIORITY;

    private TextView bccContentError;

    private TextView ccContentError;

    private boolean isFocused;

    private Account mAccount;

    private String mAction;

    private ProgressDialog mAddImageAttProgressDialog;

    private ImageView mAddattachmentBtn;

    private View mAddbccButton;

    private View mAddccButton;

    private AccountSpecifier mAddressAdapterBcc;

    private AccountSpecifier mAddressAdapterCc;

    private AccountSpecifier mAddressAdapterTo;

    private View mAddtoButton;

    private AttachmentAdpter mAttachmentAdpter;

    private ListView mAttachmentContentView;

    private ViewGroup mAttachmentsHeaderContainer;

    private TextView mAttachmentsSummary;

    private int mBccChipsId;

    private EmailChipsContainer mBccRow;

    private ChipsEditText mBccView;

    private int mCcChipsId;

    private EmailChipsContainer mCcRow;

    private ChipsEditText mCcView;

    private ColorPalette mColorPalette;

    private TextView mComposeTitle;

    private View mComposeTitleView;

    private HwCustEmailInviteResponse mCust;

    private HwCustMessageCompose mCustMessageCompose;

    private View mDividerBetweenCcBcc;

    private boolean mDraftNeedsSaving;

    private EditorMainMenu mEditorMainMenu;

    private EditorMainMenu mEditorMainMenuForLand;

    private EditorTextFormatMenu mEditorTextFormatMenu;

    private TextView mEmailPriority;

    private ImageView mExpansionAttachmentBtn;

    private View mFocusView;

    private View mFromRow;

    private TextView mFromSenderAddressView;

    private HwScrollbarView mHwScrollbarView;

    private CheckBox mIncludeQuotedTextCheckBox;

    private boolean mIsAutoSave;

    private boolean mIsCheckAttsSize;

    private boolean mIsEas;

    private boolean mIsNewDraftMessage;

    private boolean mIsProcessingImage;

    private boolean mIsQuicklyReplyFromChat;

    private boolean mIsSendOrSave;

    private int mMaxAttachmentSize;

    private Context mMessageComposeContext;

    private EditableWebView mMessageHtmlContentView;

    private boolean mMessageLoaded;

    private Bundle mOutState;

    private PopupWindow mPalettePopupWindow;

    private PanelPaddingController mPanelPaddingController;

    private int mPos;

    private ImageView mPriorityIcon;

    private View mPriorityRow;

    private Spinner mPrioritySpinner;

    private ProgressDialog mProgressDialog;

    private EditableWebView mQuotedText;

    private View mQuotedTextArea;

    private EditText mQuotedTextEdit;

    private View mRootView;

    private CustomScrollView mScrollView;

    private String mSelectedItem;

    private ImageView mSendbtn;

    private TextView mSenderLabel;

    private Spinner mSenderSpinner;

    private ArrayList<Account> mSenders;

    private EmailContent.Message mSource;

    private TextView mSubjectLabel;

    private View mSubjectRow;

    private HwSubjectEditText mSubjectView;

    private int mToChipsId;

    private EmailChipsContainer mToRow;

    private ChipsEditText mToView;

    private ImageView mTranslateButton;

    private LinearLayout mTranslateContainer;

    private TranslateContentView mTranslateView;

    private MessageWebViewListener mWebViewListener;

    private TextView toContentError;

    private ClipData mDropClipData = null;

    /**
     * Save task ids come from sNextSaveTaskId, which starts at 1, so -1 here never matches an
     * issued id.
     */
    private long mLastSaveTaskId = -1L;

    private DrmManagerClient mDrmManagerClient = null;

    private EmailContent.Message mDraft = new EmailContent.Message();

    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mSaveAttachments = new ArrayList<>();

    private final ArrayList<EmailContent.Attachment> mDeletedAttachment = new ArrayList<>();

    private final ArrayList<EmailContent.Attachment> mNeedResizedImageAttachment = new ArrayList<>();

    private final ArrayList<EmailContent.Attachment> mDeletedHeifAttachment = new ArrayList<>();

    private List<Long> mAttachmentToBeDeletedDelay = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mSourceAttachments = new ArrayList<>();

    private ArrayList<EmailContent.Attachment> mInitAttachments = new ArrayList<>();

    private boolean mIsHtmlReplyDirty = false;

    private boolean mIsAttachmentDirty = false;

    private boolean mWithAttachment = false;

    private boolean mIsShowCcBccFields = false;

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    private MeetingForwardInfo mMeetingForward = null;

    private int mUpdateMenuStateFlag = 0;

    private boolean mIsSavetoDrafts = true;

    private boolean mIsEdittingDraft = false;

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();

    private HwMessageComposeEx mHwComposeEx = HwMessageComposeEx.getInstance();

    private int mCurrentAttachmentPickCommand = 0;

    private EmailContent.Attachment mWantPreviewAttachemnt = null;

    private long mSourceMessageId = -1L;

    private boolean initAccountSignatureWithWebview = false;

    private Runnable mProgressDlgTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            // Each dialog is checked on its own, so a single timeout can end the compression wait
            // and also close the rotation dialog.
            if (mProgressDialog != null) {
                LogUtils.info("MessageCompose", "Image attchments compress timeout.");
                exitCompose();
            }
            if (mAddImageAttProgressDialog != null) {
                LogUtils.warn("MessageCompose", "add rotated image attachments timeout.");
                closeAddRotatedPicAttDialog();
            }
        }
    };

    private boolean mIsUpScroll = false;

    private ArrayList<Uri> mUriListFromDrop = new ArrayList<>();

    private ArrayList<Uri> mAttachmentUriWaitToAdd = new ArrayList<>();

    private Map<String, EmailContent.Attachment> mCacheAttachmentOfHtml = new HashMap<>();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only this message code triggers scrolling; all other messages get just the default
            // handling.
            if (message.what == 123) {
                scrollView();
            }
        }
    };

    private final TextWatcher mAddressWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mCustMessageCompose.postMsg(101);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text change callbacks can still arrive while the activity is being torn down, so the
            // send button is left alone then.
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn("MessageCompose", "onTextChanged: activity is finishing, return directly.");
                return;
            } else {
                // Send is enabled only when at least one recipient field has an address and the
                // attachments stay within the size limit.
                mSendbtn.setEnabled(!isAllAddressEmpty() && !isOutMaxAttachmentsSize());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher mSubjectWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any subject edit marks the message as changed, whatever the old and new text are.
            setMessageChanged(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    private View.OnClickListener mSendIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleCommand(R.id.send);
        }
    };

    private InitialMessage mInitialMessage = new InitialMessage();

    private boolean mIsAlwaysBccSelf = false;

    private String mBccSelfRecord = "";

    private EditableWebView.RichTextStateChangedCallback mRichTextStateChangedCallback =
            new EditableWebView.RichTextStateChangedCallback() {
        @Override
        public void onStateChanged(int flag, int fontSize, String color) {
            LogUtils.info("MessageCompose", "onStateChanged flag: " + flag + "fontSize: " + fontSize);
            mEditorTextFormatMenu.updateToolBarState(flag, fontSize, color);
            // The last reported flag is kept so menu state can be reapplied later; only menus that
            // are currently visible are updated now.
            mUpdateMenuStateFlag = flag;
            updateMenuState(flag);
        }

        private void updateMenuState(int flag) {
            if (mEditorMainMenu.getVisibility() == View.VISIBLE) {
                mEditorMainMenu.updateMenuState(flag);
            }
            if (mEditorMainMenuForLand.getVisibility() == View.VISIBLE) {
                mEditorMainMenuForLand.updateMenuState(flag);
            }
        }

        @Override
        public void setToolbarEnable(boolean enabled) {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn("MessageCompose", "setToolbarEnable: activity is finishing, return directly.");
                return;
            }
            LogUtils.info("MessageCompose", "setToolbarEnable isEnabled: " + (enabled ? View.VISIBLE : View.GONE));
            // Landscape outside multi-window uses the landscape menu alone. Otherwise the portrait
            // menu is shown, and the format bar appears only while text style is selected there.
            if (enabled) {
                if (HwUtils.isOrientationLandscape(getResources()) && !Utils.isInMultiWindowMode()) {
                    mEditorMainMenuForLand.setVisibility(View.VISIBLE);
                    mEditorMainMenu.setVisibility(View.GONE);
                    mEditorTextFormatMenu.setVisibility(View.GONE);
                } else {
                    mEditorMainMenuForLand.setVisibility(View.GONE);
                    mEditorMainMenu.setVisibility(View.VISIBLE);
                    mEditorTextFormatMenu.setVisibility(mEditorMainMenu.isTextStyleMenuSelected()
                            ? View.VISIBLE : View.GONE);
                }
            } else {
                // Disabling also clears the text style selection, so re-enabling starts with the
                // format bar hidden.
                setTextStyleMenuSelected(false);
                mEditorMainMenuForLand.setVisibility(View.GONE);
                mEditorMainMenu.setVisibility(View.GONE);
                mEditorTextFormatMenu.setVisibility(View.GONE);
            }
        }
    };

    private boolean mIsTextStyleMenuSelected = false;

    private AndroidBug5497Workaround.OnKeyboardVisibilityListener mOnKeyboardVisibilityListener =
            new AndroidBug5497Workaround.OnKeyboardVisibilityListener() {
        @Override
        public void onKeyboardShow() {
            if (!getWindow().isActive()) {
                return;
            }
            // Restore the focus remembered by the global layout listener
            if (getWindow().getCurrentFocus() == null && mFocusView != null && !mFocusView.hasFocus()) {
                if (mFocusView == mMessageHtmlContentView || mFocusView == mQuotedText) {
                    // For the two body editors, the text style selection saved at layout time is
                    // reapplied before focus returns.
                    setTextStyleMenuSelected(mIsTextStyleMenuSelected);
                }
                LogUtils.info("MessageCompose",
                        "mFocusView clearFocus when the keyboard showing " + String.valueOf(mFocusView));
                mFocusView.requestFocus();
                // The remembered view and style are cleared after one restore, so a later keyboard
                // show does not move focus again.
                mFocusView = null;
                mIsTextStyleMenuSelected = false;
                return;
            }
            LogUtils.warn("MessageCompose", "No need to request again if there is focus");
        }

        @Override
        public void onKeyboardHide() {
        }
    };

    private AndroidBug5497Workaround.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new AndroidBug5497Workaround.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!getWindow().isActive()) {
                return;
            }
            View currentFocus = getWindow().getCurrentFocus();
            // A layout pass without focus returns early and keeps the remembered view, so it
            // survives the keyboard hiding.
            if (currentFocus == null) {
                return;
            }
            mFocusView = currentFocus;
            if (currentFocus == mMessageHtmlContentView || currentFocus == mQuotedText) {
                // The text style selection is saved only while one of the body editors has focus.
                mIsTextStyleMenuSelected = mEditorMainMenu.isTextStyleMenuSelected();
            }
        }
    };

    static {
        (new String[1])[0] = "_size";
        (new String[1])[0] = "_data";
        ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES = new String[]{"*/*"};
        ACTIVE_SAVED_TASKS = new ConcurrentHashMap<>();
        ACTIVE_SAVED_TASKS_LOCK = new Object();
        sNextSaveTaskId = 1L;
        SUPPORT_EMAIL_PRIORITY = HwUtility.isEmailPriorityEnable();
    }

    /**
     * Resolves the account from the intent extras, the data uri or the system account,
     * falling back to the default account.
     */
    private void setAccount(Intent intent) {
        long accountId = intent.getLongExtra("account_id", -1L);
        // The string form of the extra is only tried when the long extra is absent. A value that
        // does not parse stays -1 and falls through to the next source.
        if (accountId == -1L) {
            String accountIdString = SafeIntent.getStringExtra(intent, "account_id");
            if (!TextUtils.isEmpty(accountIdString)) {
                accountId = HwUtils.parseLong(accountIdString, -1L);
            }
        }
        Uri data = intent.getData();
        Account account = null;
        // The "account" query parameter of the data uri is consulted only when neither extra gave
        // an id.
        if (accountId == -1L && data != null) {
            String accountParam = SecureUriUtils.getQueryParameter(data, "account");
            if (!TextUtils.isEmpty(accountParam)) {
                accountId = HwUtils.parseLong(accountParam, -1L);
            }
        }
        if (accountId == -1L) {
            // A platform account object is mapped to an Exchange account. If no match is found,
            // the id stays -1.
            Parcelable accountObj = intent.getParcelableExtra("account_obj");
            if (accountObj instanceof android.accounts.Account) {
                android.accounts.Account systemAccount = (android.accounts.Account) accountObj;
                account = Account.getExchangeAccount(mMessageComposeContext, systemAccount);
            }
            if (account != null) {
                accountId = account.getId();
            }
        }
        // An id from the extras or the uri is checked against the stored accounts; a stale id is
        // reset so the default account is tried instead.
        if (accountId != -1L && account == null) {
            account = Account.restoreAccountWithId(this, accountId);
            if (account == null) {
                accountId = -1L;
            }
        }
        // This is the last resort. If there is no default account either, both values are left
        // unset and createAccount restarts the app.
        if (accountId == -1L) {
            accountId = Account.getDefaultAccountId(this);
            if (accountId != -1L) {
                account = Account.restoreAccountWithId(this, accountId);
                if (account == null) {
                    accountId = -1L;
                }
            }
        }
        createAccount(accountId, account);
    }

    private void createAccount(long accountId, Account account) {
        if (accountId != -1L && account != null) {
            // The account is read again by id and is only used if that lookup still finds it.
            Account restoredAccount = Account.restoreAccountWithId(this, accountId);
            if (restoredAccount != null) {
                setAccount(restoredAccount);
            } else {
                HwUtils.showToastLong(mMessageComposeContext, R.string.toast_account_not_found_toast);
                finish();
            }
        } else {
            // With no usable account, the main activity is restarted. This compose screen is
            // finished even if that start fails.
            Intent intent = IntentUtilities.createRestartAppIntent(this, AllInOneActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.warn("MessageCompose", "setAccount->RestartApp fail.", e);
            }
            finish();
        }
    }

}
