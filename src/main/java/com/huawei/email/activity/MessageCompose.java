/*
 * Runs the mail compose screen. It works out the sending account and the compose mode from the
 * launching intent or from saved state. It then fills recipients, subject, an editable HTML body
 * and quoted text from a source message, a stored draft or intent extras, and gathers attachments
 * from pickers, drops, pastes and share intents. Loading runs in tracked async tasks whose
 * callbacks write into shared fields such as mDraft, mSource, mAttachments and mInlineAttachments.
 * Edits are found by comparing the fields with mInitialMessage and are recorded in
 * mDraftNeedsSaving. Each send or save registers a SendOrSaveMessageTask in a static map, so a
 * recreated activity can wait for it.
 */
package com.huawei.email.activity;
import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.common.contacts.DataUsageStatUpdater;
import com.android.email.AttachmentInfo;
import com.android.email.EmailAddressValidator;
import com.android.email.HwCustUtility;
import com.android.email.Preferences;
import com.android.email.activity.UiUtilities;
import com.android.email.activity.setup.HwCustEmailInviteResponse;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.mail.browse.CustomScrollView;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.HtmlSanitizer;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.NotificationActionUtils;
import com.android.mail.utils.NotificationUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.huawei.aitranslation.AntiAttackHelper;
import com.huawei.aitranslation.LocaleHelper;
import com.huawei.aitranslation.TranslationPrefs;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.richeditor.EditorUtils;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.DocumentsUIUtil;
import com.huawei.email.utils.DrmUtil;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.AggregationStrategy;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.emailcommon.utility.HwActionBarExHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailcommon.utility.SecureUriUtils;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.chips.AccountSpecifier;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.ChipsErrorTips;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.chips.EmailChipsEditText;
import com.huawei.mail.chips.EmailRecipientAdapter;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.EditableWebViewUtils;
import com.huawei.mail.conversation.RecipientAddressUtils;
import com.huawei.mail.ui.FilesActivity;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.CustomImageView;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.work.activity.AllInOneActivity;
import huawei.android.widget.ScrollView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import src.com.huawei.email.utils.HwNotpadUtils;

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

    /**
     * Holds the recipient text the screen started with. setMessageChanged and isBccChanged compare
     * the trimmed field text against these values to decide whether the draft needs saving. Every
     * value is built as bare addresses each followed by ", ", and each starts as an empty string,
     * so the trim() calls made on them never meet null.
     */
    private static class InitialMessage {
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

    /**
     * Carries the calendar fields taken from a meeting-forward intent.
     * setMeetingForwardInfo(Message) packs them into message.mMeetingInfo on every send or save
     * once this object exists. It is only created when both the sync id and the title are
     * non-empty.
     */
    private static final class MeetingForwardInfo {

        private String mSyncData;
        private String mTitle;
        private String mIsCalendarFwd;

        /**
         * ctor of MeetingForwardInfo
         *
         * @param syncData sync data of event
         * @param title title of event
         * @param isCalendarFwd is event a forward one
         */
        private MeetingForwardInfo(String syncData, String title, String isCalendarFwd) {
            mSyncData = syncData;
            mTitle = title;
            mIsCalendarFwd = isCalendarFwd;
        }

        /**
         * pack method of MeetingForwardInfo
         * <p>
         * pack all member variables into a packedString
         *
         * @return packed string encoded from member variables
         */
        public String pack() {
            // The keys UID, TITLE and FORWARD make up the packed layout that the message stores in
            // mMeetingInfo, so they must stay in step with whatever reads that field.
            PackedString.Builder builder = new PackedString.Builder();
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
            // end - start == 1 limits the rewrite to a single typed character, so pasted text that
            // merely contains spaces passes through untouched.
            if (end - start == 1 && source.charAt(start) == ' ') {
                int dotFound = 0;
                while (dstart > 0) {
                    dstart--;
                    char c = dest.charAt(dstart);
                    if (c == ',') {
                        return null;
                    }
                    if (c == '.') {
                        dotFound = 1;
                    } else if (c == '@') {
                        // No dot between the '@' and the caret means the domain is incomplete, as
                        // in "a@b", so the user may still be typing and the space is left alone.
                        if (dotFound == 0) {
                            return null;
                        }
                        // Spanned input keeps its spans by appending the original source after a
                        // bare comma. Plain input is replaced by the literal ", ".
                        if (source instanceof Spanned) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(",");
                            builder.append(source);
                            return builder;
                        }
                        return ", ";
                    }
                }
            }
            return null;
        }
    };
    /**
     * Single wildcard MIME type used both for picker and documents UI intents and for checking
     * shared attachments in LoadAttachmentTask. Any attachment that reports some MIME type
     * therefore passes that check.
     */
    private static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES;
    /**
     * Send and save tasks keyed by task id. The map is static so it outlives an activity recreated
     * while a save is running. onCreate looks up the saved request id here, and each task removes
     * itself in onSuccess.
     */
    private static final ConcurrentHashMap<Long, SendOrSaveMessageTask> ACTIVE_SAVED_TASKS;
    /**
     * Guards handing out sNextSaveTaskId and reading mLastSaveTaskId, so ids stay unique across
     * activity instances and the saved id always names a registered task.
     */
    private static final Object ACTIVE_SAVED_TASKS_LOCK;

    /**
     * Next task id to hand out. It starts at 1, so -1, the "no task" value of mLastSaveTaskId, is
     * never issued.
     */
    private static long sNextSaveTaskId;

    /**
     * Read once in the static block. When false, the priority spinner is never inflated, its
     * container is hidden, and priority is neither written to nor read from messages.
     */
    private static final boolean SUPPORT_EMAIL_PRIORITY;

    /**
     * Error tip views shown under the To, Cc and Bcc rows. showCcBccFields re-shows pending Cc and
     * Bcc tips, and resetErrorMessagestatus decides which tip stays visible when the extra rows
     * collapse.
     */
    private TextView bccContentError;

    private TextView ccContentError;

    /**
     * When true, showCcBccFields clears it and moves focus to the Cc row once that row becomes
     * visible.
     */
    private boolean isFocused;

    /**
     * Current sending account. It is replaced only through setAccount(Account), which also
     * recomputes mIsEas, the Bcc-self entry, the sender spinner position, the recipient adapters'
     * account and mMaxAttachmentSize.
     */
    private Account mAccount;

    /**
     * Intent action naming the compose mode: compose, reply, reply all, forward, edit draft, or a
     * send, sendto or view action from another app. isReply, isForward and the other helpers, as
     * well as most loading paths, branch on it.
     */
    private String mAction;

    /**
     * Progress dialog shown while gallery images are rotated or clipboard content is prepared.
     * mProgressDlgTimeoutCallback closes it if the task never reports back.
     */
    private ProgressDialog mAddImageAttProgressDialog;

    private ImageView mAddattachmentBtn;

    private View mAddbccButton;

    private View mAddccButton;

    private AccountSpecifier mAddressAdapterBcc;

    private AccountSpecifier mAddressAdapterCc;

    private AccountSpecifier mAddressAdapterTo;

    private View mAddtoButton;

    /**
     * Adapter built over the mAttachments list object itself, so calling notifyDataSetChanged
     * after changing that list is enough to refresh the rows.
     */
    private AttachmentAdpter mAttachmentAdpter;

    private ListView mAttachmentContentView;

    private ViewGroup mAttachmentsHeaderContainer;

    private TextView mAttachmentsSummary;

    /**
     * View ids generated at runtime for the three chip edit texts. They replace the shared layout
     * id so the keyboard focus order can name each recipient field separately.
     */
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

    /**
     * Indicates that any changes in the message should be saved, for example on rotation or etc.
     */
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

    /**
     * Set after onStop has auto-saved. The discard handler deletes the auto-saved row only when
     * this is true and the screen started as a new message.
     */
    private boolean mIsAutoSave;

    /**
     * One-shot flag armed in onCreate. The first updateAttachmentUi call shows the forward-limit
     * toast if the attachments are too large, and later calls stay silent.
     */
    private boolean mIsCheckAttsSize;

    /**
     * Whether the current account uses the Exchange protocol. It is recomputed in setAccount and
     * passed to every MDM policy check.
     */
    private boolean mIsEas;

    /**
     * True when onCreate found no saved draft id. Discarding then also deletes the copy that
     * onStop auto-saved.
     */
    private boolean mIsNewDraftMessage;

    /**
     * While true, touches on the body web view stop the outer scroll view from intercepting, so
     * image handling in the web view gets every move event.
     */
    private boolean mIsProcessingImage;

    /**
     * Set from the "is_quickly_replay_from_chat" extra. It enables the preset "input_text" body,
     * the extra "attachment" list, RESULT_OK, and the different sent toast.
     */
    private boolean mIsQuicklyReplyFromChat;

    /**
     * Indicates that we've sent or saved a message and the activity should not try to save any
     * message while finishing.
     */
    private boolean mIsSendOrSave;

    /**
     * Byte limit on the total attachment size for the current account, recomputed on every account
     * change and used by the send button state and the camera capture limit.
     */
    private int mMaxAttachmentSize;

    /**
     * Application context, used for toasts, policy queries and background work that should not
     * keep the activity alive.
     */
    private Context mMessageComposeContext;

    /**
     * Editable HTML body. Its content is refreshed into getHtml() through getHtmlByJs, which the
     * save task constructor calls before doInBackground reads it.
     */
    private EditableWebView mMessageHtmlContentView;

    /**
     * Indicates that the message is loaded asynchronously from provider.
     */
    private boolean mMessageLoaded;

    /**
     * Last bundle passed to onSaveInstanceState. A save task that finishes later writes the new
     * draft id into it, so a pending recreation still finds the draft.
     */
    private Bundle mOutState;

    private PopupWindow mPalettePopupWindow;

    private PanelPaddingController mPanelPaddingController;

    private int mPos;

    private ImageView mPriorityIcon;

    private View mPriorityRow;

    private Spinner mPrioritySpinner;

    private ProgressDialog mProgressDialog;
    private EditableWebView mQuotedText;  // Used if source is html

    private View mQuotedTextArea; // Container layout for show/hide
    private EditText mQuotedTextEdit;   // Used if source is plain text

    private View mRootView;

    private CustomScrollView mScrollView;

    /**
     * Priority label "High", "Normal" or "Low". It stays empty until the spinner first reports a
     * selection, which lets the listener skip marking the draft dirty for that initial callback.
     */
    private String mSelectedItem;

    private ImageView mSendbtn;

    private TextView mSenderLabel;

    private Spinner mSenderSpinner;

    /**
     * Accounts offered in the sender spinner. The list is null until setAccount first runs, and
     * that first run is what builds the spinner exactly once.
     */
    private ArrayList<Account> mSenders;

    /**
     * The source message. Must not be null for Action.REPLY, REPLY_ALL, or FORWARD. Otherwise
     * this is ignored.
     */
    private EmailContent.Message mSource;

    private TextView mSubjectLabel;

    private View mSubjectRow;

    private HwSubjectEditText mSubjectView;

    private int mToChipsId;

    private EmailChipsContainer mToRow;

    private ChipsEditText mToView;

    // Used to open Translate(*AI translate*) Button
    private ImageView mTranslateButton;

    private LinearLayout mTranslateContainer;

    private TranslateContentView mTranslateView;

    private MessageWebViewListener mWebViewListener;

    private TextView toContentError;

    /**
     * Clip data passed with a "fromdrop" launch. onResume replays it into the body once the web
     * view exists, then clears it so it is handled only once.
     */
    private ClipData mDropClipData = null;

    /**
     * Id of the newest send or save task. It is saved in instance state so a recreated activity
     * can find the task in ACTIVE_SAVED_TASKS; -1 means none was started.
     */
    private long mLastSaveTaskId = -1L;

    /**
     * Created in onCreate and closed in onDestroy. It is used to detect DRM-handled files and
     * forward-locked files when attachments are added.
     */
    private DrmManagerClient mDrmManagerClient = null;
    /**
     * The message being composed. A loaded draft replaces this object, and SendOrSaveMessageTask
     * fills and writes it while holding its monitor.
     */
    private EmailContent.Message mDraft = new EmailContent.Message();
    /**
     * The attachments currently added to the composition.
     */
    private ArrayList<Attachment> mAttachments = new ArrayList<>();
    /**
     * Attachments actually written with the draft. Each save rebuilds the list from inline images
     * still referenced in the HTML, leftover local images and mAttachments.
     */
    private ArrayList<Attachment> mSaveAttachments = new ArrayList<>();
    /**
     * These are the attachments that have been deleted by the user.
     */
    private final ArrayList<EmailContent.Attachment> mDeletedAttachment = new ArrayList<>();

    /**
     * Non-HEIF image attachments over 1048576 bytes found before sending. SendOrSaveMessageTask
     * resizes them when the user picks a compression quality.
     */
    private final ArrayList<EmailContent.Attachment> mNeedResizedImageAttachment = new ArrayList<>();

    /**
     * Removed attachments whose HEIF conversion files are deleted only after the next send or
     * save, because a saved draft may still point at those files until it is rewritten.
     */
    private final ArrayList<EmailContent.Attachment> mDeletedHeifAttachment = new ArrayList<>();
    /**
     * Ids of attachments already saved with this draft that the user removed. The next save task
     * deletes them from the provider.
     */
    private List<Long> mAttachmentToBeDeletedDelay = new ArrayList<>();

    /** Inline attachments **/
    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<EmailContent.Attachment>();
    // This is used to keep track of the original attachments in a forwarded message.
    private ArrayList<EmailContent.Attachment> mSourceAttachments = new ArrayList<>();

    /**
     * Snapshot of the attachment list taken after loading. isAttachmentChanged compares against it
     * to tell whether the user added, removed or replaced attachments.
     */
    private ArrayList<EmailContent.Attachment> mInitAttachments = new ArrayList<>();

    // If the quoted html has been dirtied (e.g. edited by the user) this will be true.
    private boolean mIsHtmlReplyDirty = false;

    /**
     * Set when an attachment that came from the source message is removed. updateMessageSnippet
     * then adds the dirty flag to the saved HTML.
     */
    private boolean mIsAttachmentDirty = false;

    /**
     * From the "with_attachment" extra. It makes reply and reply all carry the source attachments
     * and sets flag 0x8000000 on the saved message.
     */
    private boolean mWithAttachment = false;

    /**
     * From the "isShowCcBccFields" extra. It forces the Cc and Bcc rows open even when they are
     * empty.
     */
    private boolean mIsShowCcBccFields = false;

    /**
     * Tracks the load and helper tasks so onDestroy can cancel them. SendOrSaveMessageTask passes
     * null instead of this tracker.
     */
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    /**
     * Meeting-forward data from the intent. When it is set, every save packs it into the message's
     * mMeetingInfo.
     */
    private MeetingForwardInfo mMeetingForward = null;

    // update RichEdiyorMenu Click Menu State Flag
    private int mUpdateMenuStateFlag = 0;

    /**
     * Cleared in finish() and set again in onResume, so onStop auto-saves only when the screen is
     * left without finishing.
     */
    private boolean mIsSavetoDrafts = true;

    /**
     * True when the screen was opened with EDIT_DRAFT. The delete dialog reads it through
     * isEdittingDraft.
     */
    private boolean mIsEdittingDraft = false;

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();

    private HwMessageComposeEx mHwComposeEx = HwMessageComposeEx.getInstance();
    /**
     * Picker command (1 to 6) remembered while storage permission is being requested. redaStorage
     * replays it once and resets it to 0.
     */
    private int mCurrentAttachmentPickCommand = 0;
    /**
     * Attachment whose preview is waiting for the result of storage permission request 204.
     */
    private EmailContent.Attachment mWantPreviewAttachemnt = null;

    /**
     * Id from the "message_id" extra. It is the source of a reply or forward, and the key used to
     * look up the translation language recorded for that message.
     */
    private long mSourceMessageId = -1L;

    /**
     * Set once the body has been filled with the account signature. updateCustMessageCompose adds
     * the signature only when no earlier path did, so it is not inserted twice.
     */
    private boolean initAccountSignatureWithWebview = false;

    /**
     * Timeout posted together with the progress dialogs. If the compression dialog is still up it
     * leaves the screen, and if the image dialog is up it only closes that dialog. The completion
     * and cancel callbacks remove it from the main-thread handler first.
     */
    private Runnable mProgressDlgTimeoutCallback = new Runnable() {
        @Override
        public void run() {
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

    //  Whether to scroll up
    private boolean mIsUpScroll = false;
    /**
     * Dropped URIs held until storage permission is granted, or until a cast drop batch reaches
     * its end label.
     */
    private ArrayList<Uri> mUriListFromDrop = new ArrayList<>();
    /**
     * URIs shared from MediaStore without a read grant. They are added after storage permission
     * request 200 succeeds.
     */
    private ArrayList<Uri> mAttachmentUriWaitToAdd = new ArrayList<>();
    /**
     * Maps the local content URI that replaced a cid: reference in the HTML to its attachment, so
     * getContentUri can resolve images the user copies out of the body.
     */
    private Map<String, EmailContent.Attachment> mCacheAttachmentOfHtml = new HashMap<String, EmailContent.Attachment>();

    /**
     * Drives drag auto-scrolling. Each HANDLE_SCROLLVIEW_MSG scrolls once, scrollView schedules
     * the next step, and stopScroll removes the pending message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == HANDLE_SCROLLVIEW_MSG) {
                scrollView();
            }
        }
    };

    /**
     * Attached to all three recipient fields by addListeners. It keeps the send button enabled
     * only while some recipient text exists and the attachments fit the size limit.
     */
    private final TextWatcher mAddressWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mCustMessageCompose.postMsg(101);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text changes can still arrive while the activity tears down, and the send button may
            // then be unusable, so nothing is touched in that case.
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn("MessageCompose", "onTextChanged: activity is finishing, return directly.");
                return;
            } else {
                mSendbtn.setEnabled(!isAllAddressEmpty() && !isOutMaxAttachmentsSize());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Any subject edit marks the draft as needing a save. No comparison with the original subject
     * is made, so typing and deleting a character still counts as a change.
     */
    private final TextWatcher mSubjectWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setMessageChanged(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * The send icon in the title bar runs the same command path as the send menu item, including
     * the storage permission check.
     */
    private View.OnClickListener mSendIconListener = view ->
        handleCommand(R.id.send);

    // Initial state of the message, used to detect changes
    private InitialMessage mInitialMessage = new InitialMessage();

    /**
     * Preference to always put the sending account in Bcc. It is cleared when resuming a draft so
     * the draft's own Bcc list is kept as saved.
     */
    private boolean mIsAlwaysBccSelf = false;

    // Record bccSelf
    private String mBccSelfRecord = "";

    /**
     * Called by both editable web views when the formatting at the caret changes. It refreshes the
     * format toolbar and whichever main menu is visible, and stores the flag so a menu swapped in
     * on rotation shows the same state.
     */
    private EditableWebView.RichTextStateChangedCallback mRichTextStateChangedCallback =
            new EditableWebView.RichTextStateChangedCallback() {
        @Override
        public void onStateChanged(int flag, int fontSize, String color) {
            LogUtils.info("MessageCompose", "onStateChanged flag: " + flag + "fontSize: " + fontSize);
            mEditorTextFormatMenu.updateToolBarState(flag, fontSize, color);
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

        // In landscape outside multi-window only the title-bar menu is shown. Otherwise the
        // portrait menu is shown, plus the format row if its text style button is selected.
        // Disabling hides all three and clears that selection so the row does not come back
        // unasked.
        @Override
        public void setToolbarEnable(boolean enabled) {
            if (isFinishing() || isDestroyed()) {
                LogUtils.warn("MessageCompose", "setToolbarEnable: activity is finishing, return directly.");
                return;
            }
            LogUtils.info("MessageCompose", "setToolbarEnable isEnabled: " + (enabled ? View.VISIBLE : View.GONE));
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
                setTextStyleMenuSelected(false);
                mEditorMainMenuForLand.setVisibility(View.GONE);
                mEditorMainMenu.setVisibility(View.GONE);
                mEditorTextFormatMenu.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Text style menu state captured by the global layout listener while a body view had focus. It
     * is restored when the keyboard shows again.
     */
    private boolean mIsTextStyleMenuSelected = false;

    /**
     * When the keyboard shows while no view holds focus, gives focus back to the view remembered
     * in mFocusView. For the two body views it also restores the text style menu state, then
     * forgets both values so they are used once.
     */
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
                    setTextStyleMenuSelected(mIsTextStyleMenuSelected);
                }
                LogUtils.info("MessageCompose",
                        "mFocusView clearFocus when the keyboard showing " + String.valueOf(mFocusView));
                mFocusView.requestFocus();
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

    /**
     * Remembers the focused view on every layout pass, plus the text style menu state for the body
     * views, so onKeyboardShow can restore them when focus has been cleared.
     */
    private AndroidBug5497Workaround.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new AndroidBug5497Workaround.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!getWindow().isActive()) {
                return;
            }
            View currentFocus = getWindow().getCurrentFocus();
            if (currentFocus == null) {
                return;
            }
            mFocusView = currentFocus;
            if (currentFocus == mMessageHtmlContentView || currentFocus == mQuotedText) {
                mIsTextStyleMenuSelected = mEditorMainMenu.isTextStyleMenuSelected();
            }
        }
    };

    static {
        (new String[1])[0] = "_size";
        (new String[1])[0] = "_data";
        // The remaining static fields are set here in declaration order. The task id counter
        // starts at 1, and the priority feature switch is read once per process.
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
        // The account is looked up in this order: long extra, string extra parsed with a -1
        // fallback, the "account" query parameter of the data URI, then a parcelled system account
        // mapped to an Exchange account. Each found id is checked by restoring its row.
        long accountId = intent.getLongExtra("account_id", -1L);
        if (accountId == -1L) {
            String accountIdString = SafeIntent.getStringExtra(intent, "account_id");
            if (!TextUtils.isEmpty(accountIdString)) {
                accountId = HwUtils.parseLong(accountIdString, -1L);
            }
        }
        Uri data = intent.getData();
        Account account = null;
        if (accountId == -1L && data != null) {
            String accountParam = SecureUriUtils.getQueryParameter(data, "account");
            if (!TextUtils.isEmpty(accountParam)) {
                accountId = HwUtils.parseLong(accountParam, -1L);
            }
        }
        if (accountId == -1L) {
            // Reached only when no id was found. The system account yields the account object
            // directly, so the restore step below is skipped for it.
            Parcelable accountObj = intent.getParcelableExtra("account_obj");
            if (accountObj instanceof android.accounts.Account) {
                android.accounts.Account systemAccount = (android.accounts.Account) accountObj;
                account = Account.getExchangeAccount(mMessageComposeContext, systemAccount);
            }
            if (account != null) {
                accountId = account.getId();
            }
        }
        // An id that no longer has a row is treated as missing, so a stale extra still falls
        // through to the default account instead of failing.
        if (accountId != -1L && account == null) {
            account = Account.restoreAccountWithId(this, accountId);
            if (account == null) {
                accountId = -1L;
            }
        }
        if (accountId == -1L) {
            accountId = Account.getDefaultAccountId(this);
            if (accountId != -1L) {
                account = Account.restoreAccountWithId(this, accountId);
                if (account == null) {
                    accountId = -1L;
                }
            }
        }
        // createAccount either installs the account or leaves the screen, so compose never
        // continues without one.
        createAccount(accountId, account);
    }

    /**
     * With both an id and an account it restores the row once more and installs it, or toasts and
     * finishes if the row vanished meanwhile. With no account at all it restarts the app's main
     * activity and finishes.
     */
    private void createAccount(long accountId, Account account) {
        if (accountId != -1L && account != null) {
            Account restoredAccount = Account.restoreAccountWithId(this, accountId);
            if (restoredAccount != null) {
                setAccount(restoredAccount);
            } else {
                HwUtils.showToastLong(mMessageComposeContext, R.string.toast_account_not_found_toast);
                finish();
            }
        } else {
            Intent intent = IntentUtilities.createRestartAppIntent(this, AllInOneActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtils.warn("MessageCompose", "setAccount->RestartApp fail.", e);
            }
            finish();
        }
    }

    /**
     * Installs the sending account and updates everything derived from it. Order matters: mAccount
     * and mIsEas are set before setBccToSelf, which reads the new address and needs the previous
     * account to remove its Bcc entry. The sender list and spinner are built only on the first
     * call, when mSenders is still null.
     */
    private void setAccount(Account account) {
        if (account == null) {
            LogUtils.warn("MessageCompose", "setAccount->account == null");
            return;
        }

        LogUtils.info("MessageCompose", "setAccount with parameter account");

        Account prevAccount = mAccount;
        mAccount = account;
        mIsEas = HwUtils.isEasAccount(mAccount.getProtocolEx(mMessageComposeContext));
        setBccToSelf(prevAccount);
        mHwComposeSmimeEx.setAccount(mAccount);
        if (mSenders == null) {
            getSenders();
            inflateSenderView();

            // Replies on accounts whose MDM policy forbids forwarding get read-only recipient
            // rows, so the recipient set cannot be widened.
            if ((isReply() || isReplyAll())
                && !MdmPolicyManager.getInstance().isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(),
                    mIsEas)) {
                mToRow.setChipsContainerUneditable(mMessageComposeContext);
                mCcRow.setChipsContainerUneditable(mMessageComposeContext);
                mBccRow.setChipsContainerUneditable(mMessageComposeContext);
            }
        }

        setImportanceContainer();
        // The From line shows the account's display name when it has one, else its email address.
        if (!TextUtils.isEmpty(account.mDisplayName)) {
            mFromSenderAddressView.setText(account.mDisplayName);
        } else {
            mFromSenderAddressView.setText(account.mEmailAddress);
        }

        // Keeps the spinner in step with accounts chosen elsewhere, such as the intent, a loaded
        // draft or a meeting's sender; an index of -1 leaves the spinner alone.
        int index = indexOfSender(account);
        if (index >= 0 && mSenderSpinner != null) {
            mSenderSpinner.setSelection(index);
        }

        // Contact suggestions in each recipient row are scoped by a platform Account built from
        // the sender's address, so they follow sender changes.
        mAddressAdapterTo.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        mAddressAdapterCc.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        mAddressAdapterBcc.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        // smime
        mHwComposeSmimeEx.setSmimeFragmentIfNeccessary(this, mAccount, mIsEas);
        mMaxAttachmentSize = AttachmentUtilities.getMaxSize(mAccount, mMessageComposeContext);
    }

    /**
     * Builds the sender choices from MDM policy. New messages, and replies from an account allowed
     * to forward, offer every account, unless a forward-limit policy exists and the mode is reply,
     * reply all or forward; then only accounts allowed to forward remain. A reply from an account
     * that may not forward offers only that account. mAccount and mIsEas must already be set.
     */
    public void getSenders() {
        mSenders = new ArrayList<>();
        ArrayList<Account> senders = Account.getAllAccounts(this);
        MdmPolicyManager policyManager = MdmPolicyManager.getInstance();
        if (policyManager.isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas)
                || (!isReply() && !isReplyAll())) {
            // if allow sending from any account.
            if (!policyManager.hasLimitForwardPolicy() || !isReply() && !isReplyAll() && !isForward()) {
                mSenders = senders;
            } else {
                // when the policy limits which accounts may forward
                int count = senders.size();
                for (int i = 0; i < count; ++i) {
                    Account acc = senders.get(i);
                    // keep only the accounts the policy allows to forward from
                    if (policyManager.isAllowForward(mMessageComposeContext, acc.getEmailAddress(), mIsEas)) {
                        mSenders.add(senders.get(i));
                    }
                }
            }
        } else {
            // If not allow email forward, the only account will be the current account.
            mSenders.clear();
            mSenders.add(mAccount);
        }
    }

    /**
     * Matches accounts by email address rather than id, skipping null entries. Returns -1 when
     * there is no list, the account is null, or its address is empty.
     */
    private int indexOfSender(Account account) {
        if (mSenders == null || account == null || TextUtils.isEmpty(account.mEmailAddress)) {
            return -1;
        }
        int count = mSenders.size();
        for (int i = 0; i < count; ++i) {
            Account acc = mSenders.get(i);
            if (acc == null) {
                continue;
            }
            if (account.mEmailAddress.equals(acc.mEmailAddress)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true only when the account table query yields at least one row. Any query failure
     * counts as having no account, and the cursor is closed on every path.
     */
    public static boolean hasAnyAccount(Context context) {
        boolean isHaveAccount = false;
        Cursor accountIds = null;
        try {
            accountIds = context.getContentResolver()
                    .query(Account.CONTENT_URI, EmailContent.ID_PROJECTION, null, null, null);
            if ((accountIds != null) && (accountIds.getCount() > 0)) {
                isHaveAccount = true;
            }
        } catch (SQLException e) {
            LogUtils.warn("MessageCompose", "hasAnyAccount->" + e);
            return false;
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "hasAnyAccount Unknown exception");
            return false;
        } finally {
            if (accountIds != null) {
                accountIds.close();
            }
        }
        return isHaveAccount;
    }

    /**
     * Builds the screen and fills it from one of three sources: a stored draft or pending save
     * task after recreation, the saved action plus the intent, or the launching intent on a fresh
     * start. Without any account it hands over to account setup and returns before setContentView,
     * so later lifecycle calls see null views. Any exception while loading finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long onCreateStart = System.currentTimeMillis();
        LogUtils.info("MessageCompose", "onCreate->start");
        // Arms the one-time over-limit toast for the first attachment refresh after creation.
        mIsCheckAttsSize = true;
        mMessageComposeContext = getApplicationContext();
        mCustMessageCompose = (HwCustMessageCompose) HwCustUtils.createObj(HwCustMessageCompose.class, new Object[] {
                this
        });
        mCust = (HwCustEmailInviteResponse) HwCustUtils.createObj(HwCustEmailInviteResponse.class,
                new Object[] {
                        mMessageComposeContext
                });
        if (mDrmManagerClient == null) {
            mDrmManagerClient = new DrmManagerClient(this);
        }
        // Must come before setContentView, because allowToAddAccount finishes the activity and no
        // views should be built for it.
        if (!hasAnyAccount(this)) {
            allowToAddAccount();
            return;
        }
        setContentView(R.layout.message_compose);
        AndroidBug5497Workaround assistAndroidBug5497Workaround = AndroidBug5497Workaround.assistActivity(this);
        assistAndroidBug5497Workaround.setKeyboardVisibilityListener(mOnKeyboardVisibilityListener);
        assistAndroidBug5497Workaround.setOnGlobalLayoutListener(mOnGlobalLayoutListener);
        Intent intent = getIntent();
        mSourceMessageId = SafeIntent.getLongExtra(intent, "message_id", -1);
        // A quick reply from chat reports RESULT_OK to its caller at creation time.
        mIsQuicklyReplyFromChat = SafeIntent.getBooleanExtra(intent, "is_quickly_replay_from_chat", false);
        if (mIsQuicklyReplyFromChat) {
            setResult(RESULT_OK);
        }
        Preferences preferences = Preferences.getPreferences(getActivity());
        // Read before any view is filled, since the first setAccount call uses it to add the
        // sender to Bcc.
        mIsAlwaysBccSelf = preferences.isAlwaysBccSelf();
        initHwToolbar();
        initViews();
        mCustMessageCompose.initMessageComposeView();
        initActionBarComposeTitleView();
        initNotchScreenListener();

        try {
            if (savedInstanceState != null) {
                long draftId = savedInstanceState.getLong("com.android.email.activity.MessageCompose.draftId", -1);
                long requestId = savedInstanceState.getLong("com.android.email.activity.MessageCompose.requestId", -1);

                setAction(savedInstanceState.getString("com.android.email.activity.MessageCompose.action"));

                mSelectedItem = savedInstanceState.getString("state_key_priority");
                SendOrSaveMessageTask lostTask = ACTIVE_SAVED_TASKS.get(requestId);

                // A draft id saved by a different process is dropped, so the screen reloads from
                // the intent unless a pending task is still found in this process's static map.
                if (savedInstanceState.getInt("email_pid") != android.os.Process.myPid()) {
                    draftId = -1;
                }

                // With a draft id, the fields are restored from the stored draft. With only a
                // pending task (draft id -1), resumeDraft waits for that task to produce the id
                // but leaves the views alone, and the addresses come from the bundle below.
                boolean isResuming = draftId != -1;
                if (isResuming || lostTask != null) {
                    resumeDraft(draftId, lostTask, isResuming);
                } else {
                    if (intent == null) {
                        LogUtils.warn("MessageCompose", "intent is null and onCreate return.");
                        finish();
                        return;
                    }
                    resolveIntent(intent);
                }
                // If we're still processing data, don't restore the addresses and alter the
                // focus
                if (!isResuming) {
                    restoreAddressesAndFocus(savedInstanceState);
                }
            } else {
                if (intent == null) {
                    LogUtils.warn("MessageCompose", "intent is null and onCreate return.");
                    finish();
                    return;
                }
                mWithAttachment = SafeIntent.getBooleanExtra(intent, "with_attachment", false);
                setAction(intent.getAction());
                resolveIntent(intent);
                // A draft loaded or saved so far has a positive id; anything else means the
                // message is new, which the discard handler uses when deciding whether to delete
                // an auto-saved copy.
                mIsNewDraftMessage = (mDraft == null || mDraft.mId <= 0);
            }
        } catch (BadParcelableException e) {
            LogUtils.error("MessageCompose", "onCreate->getBooleanExtra, BadParcelableException ", e);
            finish();
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "onCreate->Unkown Exception ", e);
            finish();
        }
        // Reply modes leave the choice of focus to setNewMessageFocus after the source loads;
        // every other mode starts in the To field.
        if (!"com.android.email.intent.action.REPLY".equals(mAction)
                && !"com.android.email.intent.action.REPLY_ALL".equals(mAction)) {
            mToView.requestFocus();
        }
        LogUtils.info("MessageCompose", "onCreate->end consuming %d", Long.valueOf(System.currentTimeMillis() - onCreateStart));
    }

    /**
     * Reports the no-account event when mAction is still empty, then opens the main activity in a
     * fresh task if policy allows adding accounts, or toasts otherwise. Either way compose
     * finishes.
     */
    private void allowToAddAccount() {
        if (TextUtils.isEmpty(mAction)) {
            EmailBigDataReport.reportData(1052, "{HASANYACCOUNT:%d}", 0);
        }
        if (MdmPolicyManager.getInstance().allowToAddAccount()) {
            Intent startAllInOne = new Intent(this, AllInOneActivity.class);
            startAllInOne.putExtra("display_home_as_up", true);
            startAllInOne.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startAllInOne.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                startActivity(startAllInOne);
            } catch (ActivityNotFoundException | SecurityException | BadParcelableException e) {
                LogUtils.warn("MessageCompose", "onCreate->startActivity fail." + e);
            }
        } else {
            HwUtils.showToastShort(this, R.string.mdm_prohibits_add_account);
        }
        finish();
    }

    /**
     * Registers notch padding on the header, body, quoted text, scroll bar, toolbar and translate
     * containers. If a lookup inside the try throws IllegalArgumentException, the remaining ids in
     * that group are skipped, while the translate container is still registered afterwards.
     */
    private void initNotchScreenListener() {
        NotchAdapterUtils.initNotchScreenListener(this, mAttachmentsHeaderContainer);
        NotchAdapterUtils.initNotchScreenListener(this, mAttachmentContentView);
        NotchAdapterUtils.initNotchScreenListener(this, mTranslateView);
        try {
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.message_compose_header));
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.body_text));
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.body_edit_container));
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.message_quoted_container));
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.scroll_bar_container));
            NotchAdapterUtils.initNotchScreenListener(this, mEditorTextFormatMenu);
            NotchAdapterUtils.initNotchScreenListener(this, UiUtilities.getView(this, R.id.editor_toolbar_panel));
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtils.info("MessageCompose", "initNotchScreenListener view does not exist!");
        }
        NotchAdapterUtils.initNotchScreenListener(this, mTranslateContainer,
                                                  NotchAdapterUtils::shouldAdaptNotchScreenForRightPosition);
    }

    /**
     * Only loader id 1 exists, and only when draft sync is enabled. It watches the attachments of
     * mDraft.mId, so it must start after the draft id is known; any other id returns null.
     */
    @Override
    public Loader<List<EmailContent.Attachment>> onCreateLoader(int id, Bundle args) {
        if (HwUtility.isEnableSyncDraft() && id == 1) {
            return new MessageComposeAttachmentLoader(mMessageComposeContext, mDraft.mId);
        }
        return null;
    }

    /**
     * Each attachment update reads the body HTML again and swaps in attachments whose download
     * finished, in a background task.
     */
    @Override
    public void onLoadFinished(Loader<List<EmailContent.Attachment>> loader, List<EmailContent.Attachment> result) {
        new UpdateDraftContent(result).executeParallel();
    }

    /**
     * Chooses how to fill the screen from mAction, so it must run after setAction. Share and view
     * intents from other apps parse their extras in InitFromIntentTask, reply and forward load the
     * source message, EDIT_DRAFT loads the draft, and anything else starts an empty message with
     * the account signature.
     */
    private void resolveIntent(Intent intent) {
        // Drop data is only stored here; onResume inserts it once the body web view can take it.
        if (SafeIntent.getBooleanExtra(intent, "fromdrop", false) && (intent.getClipData() != null)) {
            mDropClipData = intent.getClipData();
        }
        if (isEnterFromOtherApps()) {
            updateActionSelector();
            new InitFromIntentTask(intent).executeParallel();
        } else if (isReply() || isReplyAll() || isForward()) {
            updateActionSelector();
            loadSourceMessage(mSourceMessageId, true);
            // Opening a reply from a notification marks that conversation read and clears its
            // notification.
            clearConversationNotification(this, intent);
        } else if ("com.android.email.intent.action.EDIT_DRAFT".equals(mAction)) {
            long messageId = SafeIntent.getLongExtra(intent, "message_id", -1);
            resumeDraft(messageId, null, true);
            mIsEdittingDraft = true;
        } else {
            updateActionSelector();
            setAccount(intent);
            final String text = getAccountSignatureWithWebView(this, mAccount);
            setInitialComposeTextWithWebView(null, text);
            RichSignatureHelper.updateInlineAttFromSignature(this, mAccount, mInlineAttachments, text);
            // The empty compose path is complete at once, so the text listeners are attached right
            // away.
            setMessageLoaded(true);
        }
    }

    /**
     * Adds attachments passed in the "attachment" extra, only for quick chat replies, and runs
     * after the source attachments have loaded. Items that are not attachments are skipped. Once
     * the list is non-empty, the draft is marked changed even if no item was accepted or an error
     * was logged.
     */
    private void loadExtraAttachments() {
        if (!mIsQuicklyReplyFromChat) {
            return;
        }
        try {
            final Intent intent = getIntent();
            ArrayList<? extends Parcelable> attaches = SafeIntent.getParcelableArrayListExtra(intent,
                    "attachment");
            if (attaches == null || attaches.size() == 0) {
                return;
            }
            for (Parcelable attach: attaches) {
                if (attach instanceof EmailContent.Attachment) {
                    addAttachment((EmailContent.Attachment)attach);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.warn("MessageCompose", "loadExtraAttachments -> ArrayIndexOutOfBoundsException");
        } catch(Exception e) {
            LogUtils.error("MessageCompose", "loadExtraAttachments-> Unknown exception: %s", e.getClass().getName());
        }
        setMessageChanged(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        // Listeners are removed while the platform restores view text, so restored values are not
        // treated as new edits, and they are added back at the end. The quote appears in the plain
        // edit view when that view has text, otherwise in the HTML view, matching
        // setIncludeQuotedText.
        try {
            removeListeners();
            super.onRestoreInstanceState(outState);
            if (outState.getBoolean("com.android.email.activity.MessageCompose.ccShown")) {
                showCcBccFields();
            }
            long accountId = outState.getLong("com.android.email.activity.MessageCompose.account_select_id", -1);
            if (accountId != -1) {
                // Restores the sender chosen before recreation, which may differ from the account
                // named by the intent.
                restoreAccountById(accountId);
            }
            mQuotedTextArea.setVisibility(outState.getBoolean("com.android.email.activity.MessageCompose.quotedTextShown")
                    ? View.VISIBLE : View.GONE);
            if (mQuotedTextEdit == null || "".equals(mQuotedTextEdit.getText().toString())) {
                mQuotedText.setVisibility(outState.getBoolean("com.android.email.activity.MessageCompose.quotedTextShown")
                            ? View.VISIBLE : View.GONE);
                if (mQuotedTextEdit != null) {
                    mQuotedTextEdit.setVisibility(View.GONE);
                }
            } else {
                mQuotedText.setVisibility(View.GONE);
                mQuotedTextEdit.setVisibility(outState.getBoolean("com.android.email.activity.MessageCompose.quotedTextShown")
                        ? View.VISIBLE : View.GONE);
            }
            addListeners();
        } catch (BadParcelableException e) {
            LogUtils.warn("MessageCompose", "onRestoreInstanceState -> BadParcelableException: ", e);
            finish();
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "onRestoreInstanceState -> Exception: ", e);
            finish();
        }
    }

    /**
     * Keeps mAction in step with a replaced intent; setAction reprocesses the source message when
     * the action really changes.
     */
    @Override
    public void setIntent(Intent incomingIntent) {
        super.setIntent(incomingIntent);
        setAction(incomingIntent.getAction());
    }

    @Override
    public void onResume() {
        // Forward mode is checked against MDM policy on every resume, and the screen finishes when
        // forwarding is not allowed for the account.
        if (!isAllowForward()) {
            LogUtils.info("MessageCompose", "onResume-->Forwarding is disabled by mdm!");
            finish();
        }
        super.onResume();
        LogUtils.info("MessageCompose", "onResume");
        // Re-enables auto-save in onStop, which finish() turns off.
        mIsSavetoDrafts = true;
        // Moves the caret of each recipient field to the end of its text.
        setSelectionByView(mToView);
        setSelectionByView(mCcView);
        setSelectionByView(mBccView);
        if (mCustMessageCompose != null) {
            mCustMessageCompose.onResumeExtend();
        }
        // Replays a drop passed in the intent 200 ms after resuming, then clears it so it is
        // handled only once.
        if (mDropClipData != null && mMessageHtmlContentView != null) {
            mMessageHtmlContentView.postDelayed(() -> {
                handleClipDataFromDrop("", mDropClipData);
                mDropClipData = null;
            }, 200);
        }
    }

    private void setSelectionByView(EditText editText) {
        if (editText == null) {
            LogUtils.warn("MessageCompose", "setSelectionByView-> view is null");
            return;
        }
        Editable etextable = editText.getText();
        Selection.setSelection(etextable, etextable.length());
    }

    /**
     * Pauses translation and hides the keyboard if one of the body views holds focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info("MessageCompose", "onPause");
        if (mTranslateView != null) {
            mTranslateView.onPause();
        }
        hideSoftInputIfNeed();
    }

    /**
     * True when onCreate returned before building views, as on the no-account path, or when the
     * initial message holder is missing.
     */
    private boolean isIllegalProcessCauseEmptyViews() {
        return mToView == null || mCcView == null || mBccView == null || mInitialMessage == null;
    }

    @Override
    public void onStop() {
        // Auto-saves the draft when the screen is left without finishing. An activity whose views
        // were never built and that has nothing to save simply finishes. setMessageChanged() first
        // compares the fields with their initial values, and the body change marker is then reset
        // so the same edit is not counted again on the next stop.
        super.onStop();
        LogUtils.info("MessageCompose", "onStop");
        if (!mDraftNeedsSaving && isIllegalProcessCauseEmptyViews()) {
            LogUtils.warn("MessageCompose",
                    " onStop() -> Abnormal process (e.g: without onCreate()) caused parameters null");
            finish();
            return;
        }
        setMessageChanged();
        if (mMessageHtmlContentView != null && mMessageHtmlContentView.isBodyChanged()) {
            mMessageHtmlContentView.resetBodyContentStatus();
        }
        if (mIsSavetoDrafts && mDraftNeedsSaving) {
            autoSaveForDrafts();
            mIsAutoSave = true;
        }
    }

    @Override
    public void onDestroy() {
        // Web views are destroyed here only when no send or save is running. Otherwise
        // SendOrSaveMessageTask.onSuccess destroys them after finding the activity gone, because
        // the save still reads their HTML.
        super.onDestroy();

        LogUtils.info("MessageCompose", "onDestroy. " + this);
        if (!mIsSendOrSave) {
            destroyWebView();
        }

        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.clearBitmapCache();
        }

        if (mTaskTracker != null) {
            // Cancels the tracked load tasks; the send or save task was built without this
            // tracker.
            mTaskTracker.cancelAllInterrupt();
        }

        releaseDrmManagerClient();

        if (HwUtility.isEnableSyncDraft()) {
            // Loader id 1 only exists when draft sync is enabled, matching onCreateLoader.
            getLoaderManager().destroyLoader(1);
        }

        if (mTranslateView != null) {
            mTranslateView.setTranslateCancelled();
            mTranslateView = null;
        }

        // Releases the AI translation engine registered under id 2.
        TranslationUtils.destroyAiTranslationEngine(2);

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        closeAddRotatedPicAttDialog();
        dismissPalettePopupWindow();
    }

    private void releaseDrmManagerClient() {
        if (mDrmManagerClient != null) {
            mDrmManagerClient.close();
            mDrmManagerClient = null;
        }
    }

    /**
     * Destroys both editable web views and sets the fields to null, which later code checks before
     * touching them.
     */
    private void destroyWebView() {
        LogUtils.info("MessageCompose", "destroyWebView");
        if (mQuotedText != null) {
            mQuotedText.destroy();
            mQuotedText = null;
        }
        if (mMessageHtmlContentView != null) {
            mMessageHtmlContentView.destroy();
            mMessageHtmlContentView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves enough to rebuild the screen: draft id, Cc and quoted text visibility, action,
        // process id, last save task id, sender account, addresses, focus and priority. The bundle
        // is kept in mOutState so a save that finishes later can add the new draft id. Any failure
        // finishes the activity.
        try {
            super.onSaveInstanceState(outState);
            mOutState = outState;
            if (mDraft.mId != -1) {
                outState.putLong("com.android.email.activity.MessageCompose.draftId", mDraft.mId);
            }

            // Save the visibility of the CC field. When the view is recreated on rotation, we need
            // to know if the CC field was visible.
            outState.putBoolean("com.android.email.activity.MessageCompose.ccShown",
                    this.mCcRow != null && this.mCcRow.getVisibility() == View.VISIBLE);

            // Save the visibility of the quoted text.
            outState.putBoolean("com.android.email.activity.MessageCompose.quotedTextShown",
                    this.mQuotedTextArea != null
                            && this.mQuotedTextArea.getVisibility() == View.VISIBLE);
            // Save mAction
            outState.putString("com.android.email.activity.MessageCompose.action", mAction);
            // Lets onCreate tell whether the stored draft id came from this process.
            outState.putInt("email_pid", android.os.Process.myPid());
            // Read under the same lock sendOrSaveMessage holds while assigning the id, so a
            // half-assigned id is never saved.
            synchronized (MessageCompose.ACTIVE_SAVED_TASKS_LOCK) {
                outState.putLong("com.android.email.activity.MessageCompose.requestId", mLastSaveTaskId);
            }

            if (mAccount != null) {
                outState.putLong("com.android.email.activity.MessageCompose.account_select_id", mAccount.mId);
            }

            saveAddressesAndFocus(outState);
            if(!TextUtils.isEmpty(mSelectedItem)) {
                outState.putString("state_key_priority", mSelectedItem);
           }
        } catch (BadParcelableException e) {
            LogUtils.warn("MessageCompose", "onSaveInstanceState -> BadParcelableException: ", e);
            finish();
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "onSaveInstanceState -> Exception: ", e);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        LogUtils.info("MessageCompose", "onBackPressed");
        onBack(true);
    }

    private boolean hasSourceMessage() {
        return mSource != null;
    }

    private boolean isOpenedFromWithinApp() {
        return SafeIntent.getBooleanExtra(getIntent(),
                "from_within_app", false);
    }

    private boolean isOpenedFromWidget() {
        return SafeIntent.getBooleanExtra(getIntent(),
                "from_widget", false);
    }

    /**
     * Listeners are attached only when the loaded state actually changes, so text placed by the
     * loading code is in the fields before edits are watched.
     */
    private void setMessageLoaded(boolean loaded) {
        if (mMessageLoaded != loaded) {
            mMessageLoaded = loaded;
            addListeners();
        }
    }

    /**
     * Plain setter for the dirty flag; setMessageChanged() without arguments is the one that
     * compares fields with their initial values.
     */
    @Override
    public void setMessageChanged(boolean changed) {
        if (mDraftNeedsSaving != changed) {
            mDraftNeedsSaving = changed;
        }
    }

    /**
     * Set up a focus shifter.  When the shifter view is touched, we pass the focus to the
     * target view (e.g. pass "focus" from the message label to the message content).
     */
    public void setFocusShifter(int fromViewId, final int targetViewId) {
        View label = findViewById(fromViewId);
        if (label != null) {
            final View target = UiUtilities.getView(MessageCompose.this, targetViewId);
            label.setOnClickListener(view -> target.requestFocus());
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // For rich-text builds, lets the customisation object adjust the text selection menu of
        // whichever web view is focused, the body or the quote.
        if(mCustMessageCompose != null && HwCustUtility.getInstance().checkRichFormatTextFlagSupported()) {
            View currentFocus = getWindow().getCurrentFocus();
            int focusedViewId = currentFocus.getId();
            switch (focusedViewId) {
                case R.id.message_compose_body_edit:
                    mCustMessageCompose.onActionModeStartedExtend(
                            mMessageComposeContext, mode, mMessageHtmlContentView);
                    break;
                case R.id.quoted_text:
                    mCustMessageCompose.onActionModeStartedExtend(mMessageComposeContext, mode, mQuotedText);
                    break;
                default:
                    break;
            }
        }
        super.onActionModeStarted(mode);
    }

    /**
     * Converts a drag position inside a web view into scroll view coordinates: web view top on
     * screen, minus scroll view top, plus the event y. Example: scroll view at screen y 100, web
     * view at 400, event y 50 gives 350, which handleLocation then compares with the edge zones.
     */
    @Override
    public void onWebViewActionLocation(DragEvent event, EditableWebView webView) {
        if (event == null || webView == null) {
            LogUtils.warn("MessageCompose",
                    "onWebViewActionLocation->event is null or WebView is null");
            return;
        }
        float y = event.getY();
        int[] scrollLocation = new int[2];
        mScrollView.getLocationOnScreen(scrollLocation);
        int[] webViewEditableLocation = new int[2];
        webView.getLocationOnScreen(webViewEditableLocation);
        y = webViewEditableLocation[1] - scrollLocation[1] + y;
        handleLocation(y);
    }

    /**
     * Builds and wires the views in dependency order: recipient rows before their edit texts, the
     * body web view before the menus that target it, and the attachment list before its summary.
     * Ends by attaching the panel padding controller to the layout below the toolbar.
     */
    private void initViews() {
        mRootView = UiUtilities.getView(this, R.id.message_compose_root);
        initContentView();
        mHwComposeSmimeEx.init(this, mToRow,
                mCcRow, mBccRow);
        View.OnClickListener shrinkListener = view -> autoShrinkAttList();
        initChipsEditText(shrinkListener);
        mAddtoButton = mToRow.getChipsAdd();
        mAddccButton = mCcRow.getChipsAdd();
        mAddbccButton = mBccRow.getChipsAdd();
        mToView.initChips();
        mCcView.initChips();
        mBccView.initChips();
        // Suggestions appear after the first typed character.
        mToView.setThreshold(1);
        mCcView.setThreshold(1);
        mBccView.setThreshold(1);
        mAddtoButton.setContentDescription(getResources().getString(R.string.add_to_description));
        mAddccButton.setContentDescription(getResources().getString(R.string.add_cc_description));
        mAddbccButton.setContentDescription(getResources().getString(R.string.add_bcc_description));

        // Subject
        mSubjectView = UiUtilities.getView(this, R.id.subject);
        if (Utils.isBigFontScale()) {
            mSubjectLabel = UiUtilities.getView(this, R.id.subject_label);
            mSenderLabel = UiUtilities.getView(this, R.id.sender_label);
            mEmailPriority = UiUtilities.getView(this, R.id.email_priority);
            Utils.adaptFontSize(mSubjectView);
            Utils.adaptFontSize(mSubjectLabel);
            Utils.adaptFontSize(mSenderLabel);
            Utils.adaptFontSize(mEmailPriority);
        }

        mScrollView = UiUtilities.getView(this, R.id.scroll_view);
        mHwScrollbarView = UiUtilities.getView(this, R.id.scroll_bar);
        HwScrollbarHelper.bindScrollView(mScrollView,mHwScrollbarView);
        initMessageHtmlContentView();
        setWebViewListener();
        initEditorMainMenu();
        setScrollViewDragListener();
        initTranslateView();
        mCustMessageCompose.inflateViewExtend();

        inflatePriorityView();
        initAttachmentView();
        initQuotedTextView();
        mHwComposeEx.initHtmlContentView(mMessageHtmlContentView);
        // One filter array is shared by the three fields, which works because RECIPIENT_FILTER
        // keeps no state of its own.
        InputFilter[] filters = new InputFilter[] { RECIPIENT_FILTER };
        mToView.setFilters(filters);
        mCcView.setFilters(filters);
        mBccView.setFilters(filters);
        mFromSenderAddressView = UiUtilities.getView(this, R.id.from_sender_address);
        setViewClickListener(shrinkListener);
        updateAttachmentsSummary();
        mToRow.updateChipsIconstate(true);
        AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                getResources().getString(R.string.collapse_completion_status));

        mPanelPaddingController = new PanelPaddingController(MessageCompose.this);
        View messageComposeWithoutHwToolbarView =
                findViewById(R.id.message_compose_without_hwtoolbar);
        mPanelPaddingController.onCreateView(messageComposeWithoutHwToolbarView);
    }

    /**
     * The From and priority rows get the click listener but start non-clickable. The quoted text
     * starts hidden and unticked until a source message or draft turns it on.
     */
    private void setViewClickListener(View.OnClickListener shrinkListener) {
        View expanderChip = UiUtilities.getView(this, R.id.compose_chips_expender);
        expanderChip.setOnClickListener(this);

        mFromRow.setOnClickListener(this);
        mFromRow.setClickable(false);
        mPriorityRow.setOnClickListener(this);
        mPriorityRow.setClickable(false);

        // Subject Container
        View subjectContianer = UiUtilities.getView(this, R.id.subject_container);
        mSubjectRow = subjectContianer;
        // Quoted text -- configure show/hide
        mQuotedTextArea.setVisibility(View.GONE);
        setIncludeQuotedText(false, false);

        mIncludeQuotedTextCheckBox.setOnClickListener(this);

        // One validator instance is shared by the three fields.
        EmailAddressValidator validator = new EmailAddressValidator();

        setupAddressAdapters();

        mToView.setTokenizer(new Rfc822Tokenizer());
        mToView.setValidator(validator);
        mCcView.setTokenizer(new Rfc822Tokenizer());
        mCcView.setValidator(validator);
        mBccView.setTokenizer(new Rfc822Tokenizer());
        mBccView.setValidator(validator);

        setFocusShifter(R.id.subject_container, R.id.subject);

        // Each add button opens the contact picker with request code 7, 8 or 9 (To, Cc, Bcc) and
        // at most 20 picks. onActivityResult and onRequestPermissionsResult route by the same
        // codes.
        mAddtoButton.setOnClickListener(view -> startContactsActivityForResult(7, 20));
        mAddccButton.setOnClickListener(view -> startContactsActivityForResult(8, 20));
        mAddbccButton.setOnClickListener(view -> startContactsActivityForResult(9, 20));

        mSubjectView.setOnFocusChangeListener(this);

        mSubjectView.setOnClickListener(shrinkListener);

        mMessageHtmlContentView.setOnClickListener(shrinkListener);
    }

    /**
     * The quoted area has both an HTML web view and a plain text edit. setIncludeQuotedText shows
     * the plain one only when it has text, so exactly one is visible when the quote is included.
     */
    private void initQuotedTextView() {
        mQuotedTextArea = UiUtilities.getView(this, R.id.quoted_text_area);
        mIncludeQuotedTextCheckBox = UiUtilities.getView(this, R.id.include_quoted_text);
        mQuotedText = UiUtilities.getView(this, R.id.quoted_text);
        mQuotedText.initRichTextStateChangedCallback(mRichTextStateChangedCallback);
        mQuotedText.initClipboardAttachmentPasteCallback(this);
        mQuotedText.initHandleDragDataCallBack(this);
        mEditorTextFormatMenu.setQuotedTargetEditor(mQuotedText);
        mQuotedTextEdit = UiUtilities.getView(this, R.id.quoted_text_edit);
    }

    /**
     * Clicking a row opens that attachment for preview; clicking the header expands or collapses
     * the list.
     */
    private void initAttachmentView() {
        mAttachmentContentView = UiUtilities.getView(this, R.id.attachments);
        mAttachmentAdpter = new AttachmentAdpter(this, mAttachments, mTaskTracker);
        mAttachmentContentView.setAdapter(mAttachmentAdpter);
        mAttachmentContentView
                .setOnItemClickListener((adapterView, view, position, id) -> {
                    onOpenAttachmentClicked(mAttachments.get(position));
                });
        mAttachmentsHeaderContainer =
                UiUtilities.getView(this, R.id.attachments_header_container);
        mAttachmentsSummary = UiUtilities.getView(this, R.id.attachments_summary);
        mExpansionAttachmentBtn = UiUtilities.getView(this, R.id.expansion_attachment);
        mAttachmentsHeaderContainer
                .setOnClickListener(view -> updateAttachmentsListVisibility());
    }

    /**
     * The translate area translates the body. The button's visibility depends on feature support
     * and multi-window mode, and each press is reported.
     */
    private void initTranslateView() {
        mTranslateView = UiUtilities.getView(this, R.id.translate_area);
        mTranslateView.bind(this, true);
        mTranslateButton = UiUtilities.getView(this, R.id.full_translate);
        mTranslateContainer = UiUtilities.getView(this, R.id.translate_button_container);

        setTranslateButtonVisibility();
        mTranslateButton.setOnClickListener(view -> {
                mTranslateView.translate();
                EmailBigDataReport.reportData(1113, "");
        });
    }

    /**
     * Must run after initMessageHtmlContentView, because the format menu is bound to the body web
     * view here; initQuotedTextView later adds the quote as a second target.
     */
    private void initEditorMainMenu() {
        mEditorTextFormatMenu = UiUtilities.getView(this, R.id.compose_toolbar_view);
        mEditorTextFormatMenu.setCallback(this);
        mEditorTextFormatMenu.setTargetEditor(mMessageHtmlContentView);
        mEditorMainMenu = UiUtilities.getView(this, R.id.rich_editor_menu);
        mEditorMainMenu.setCallback(this);
    }

    /**
     * Each chips container supplies its own edit text. Generated ids replace the shared layout id
     * so the focus order can name each field: To up to Cc, Cc down to Bcc, Bcc down to the
     * subject.
     */
    private void initChipsEditText(View.OnClickListener shrinkListener) {
        mToView = mToRow.getChipsEditText();
        mToView.setOnClickListener(shrinkListener);

        mCcView = mCcRow.getChipsEditText();
        mCcView.setOnClickListener(shrinkListener);

        mBccView = mBccRow.getChipsEditText();
        mBccView.setOnClickListener(shrinkListener);

        toContentError = UiUtilities.getView(this, R.id.to_content_error_tips);
        ccContentError = UiUtilities.getView(this, R.id.cc_content_error_tips);
        bccContentError = UiUtilities.getView(this, R.id.bcc_content_error_tips);
        View toDivider = UiUtilities.getView(this, R.id.to_content_divider);
        View ccDivider = UiUtilities.getView(this, R.id.cc_content_divider);
        View bccDivider = UiUtilities.getView(this, R.id.bcc_content_divider);
        if (Utils.isBigFontScale()) {
            Utils.adaptFontSize(toContentError);
            Utils.adaptFontSize(ccContentError);
            Utils.adaptFontSize(bccContentError);
        }
        mToView.setErrorTips(new ChipsErrorTips(this, toContentError, toDivider));
        mCcView.setErrorTips(new ChipsErrorTips(this, ccContentError, ccDivider));
        mBccView.setErrorTips(new ChipsErrorTips(this, bccContentError, bccDivider));

        mToChipsId = View.generateViewId();
        mToView.setId(mToChipsId);
        mCcChipsId = View.generateViewId();
        mCcView.setId(mCcChipsId);
        mBccChipsId = View.generateViewId();
        mBccView.setId(mBccChipsId);

        // Only the To row shows the collapse arrow that expands the Cc and Bcc rows.
        mToRow.showOrHideChipsCollapseArrow(true);
        mCcRow.showOrHideChipsCollapseArrow(false);
        mBccRow.showOrHideChipsCollapseArrow(false);

        mCcView.setNextFocusUpId(mToChipsId);
        mCcView.setNextFocusDownId(mBccChipsId);
        mBccView.setNextFocusUpId(mCcChipsId);
        mBccView.setNextFocusDownId(R.id.subject);
    }

    /**
     * Row types 0, 1 and 2 are To, Cc and Bcc; moveChipsTo, saveAddressesAndFocus and
     * showOrHideChipsAddIcon use the same numbering.
     */
    private void initContentView() {
        mToRow = UiUtilities.getView(this, R.id.to_content);
        mCcRow = UiUtilities.getView(this, R.id.cc_content);
        mBccRow = UiUtilities.getView(this, R.id.bcc_content);
        mPriorityRow = UiUtilities.getView(this, R.id.priority_content);
        mFromRow = UiUtilities.getView(this, R.id.from_content);
        mCustMessageCompose.initProgressViews(mToRow, mCcRow, mBccRow);
        mDividerBetweenCcBcc = UiUtilities.getView(this, R.id.cc_content_divider);
        mToRow.setParams(this, 0, true);
        mCcRow.setParams(this, 1, true);
        mBccRow.setParams(this, 2, true);
    }

    private void setScrollViewDragListener() {
        ((ScrollView) mScrollView).setOnDragListener((view, event) -> {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    hideSoftInputFrame();
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    stopScroll();
                    return true;
                case DragEvent.ACTION_DROP:
                    if (Utils.isChipRecipientDrag(event)) {
                        return false;
                    }
                    handleDropData(event);
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    handleLocation(event.getY());
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Receives the non-dummy attachments of a message on the UI thread; loadAttachments turns a
     * null result into an empty array, so implementations never see null.
     */
    private interface AttachmentLoadedCallback {
        void onAttachmentLoaded(EmailContent.Attachment[] attachments);
    }

    /**
     * Result of LoadMessageTask: onMessageLoaded gets a message with its body, and onLoadFailed
     * covers a missing message, body or account or a failed wait for a pending save.
     */
    private interface OnMessageLoadHandler {
        void onMessageLoaded(EmailContent.Message message, EmailContent.Body body);
        void onLoadFailed();
    }

    /**
     * The body web view does not scroll itself; the outer scroll view scrolls the whole form. Its
     * touch listener lets the scroll view intercept vertical moves but claims horizontal moves,
     * and every touch while an image is being processed.
     */
    private void initMessageHtmlContentView() {
        mMessageHtmlContentView =
                UiUtilities.getView(this, R.id.message_compose_body_edit);
        LogUtils.info("MessageCompose", "richeditor->disable webview scroll");
        mMessageHtmlContentView.setScrollContainer(false);
        mMessageHtmlContentView.setVerticalScrollBarEnabled(false);
        mMessageHtmlContentView.setHorizontalScrollBarEnabled(false);
        mMessageHtmlContentView.initHandleDragDataCallBack(MessageCompose.this);
        mMessageHtmlContentView.initClipboardAttachmentPasteCallback(MessageCompose.this);
        mMessageHtmlContentView
                .initRichTextStateChangedCallback(mRichTextStateChangedCallback);
        mMessageHtmlContentView.setOnTouchListener(new View.OnTouchListener() {

            private float mLastTouchX = 0;

            private float mLastTouchY = 0;

            private float mCurrentTouchX = 0;

            private float mCurrentTouchY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mWebViewListener != null) {
                    mWebViewListener.onTouch(view, event);
                }
                if (mScrollView == null) {
                    return false;
                }
                if (mIsProcessingImage || disallowInterceptHorizontalTouch(event)) {
                    ((ScrollView)mScrollView).requestDisallowInterceptTouchEvent(true);
                } else {
                    ((ScrollView)mScrollView).requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }

            // A move counts as horizontal when its x offset from the last recorded point exceeds
            // its y offset. The last point is updated only for events that are not horizontal
            // moves, so during a horizontal drag the offsets keep growing from where it started.
            // Example: last (10,10), move to (40,15) gives 30 against 5, so horizontal.
            private boolean disallowInterceptHorizontalTouch(MotionEvent event) {
                mCurrentTouchX = event.getX();
                mCurrentTouchY = event.getY();
                float offsetX = mCurrentTouchX - mLastTouchX;
                float offsetY = mCurrentTouchY - mLastTouchY;
                if ((event.getAction() == MotionEvent.ACTION_MOVE)
                        && (Math.abs(offsetX) > Math.abs(offsetY))) {
                    return true;
                }
                mLastTouchX = mCurrentTouchX;
                mLastTouchY = mCurrentTouchY;
                return false;
            }
        });
        // Text without an explicit size renders at 16 in the body.
        mMessageHtmlContentView.getSettings().setDefaultFontSize(16);
    }

    @Override
    public void onWebViewActionDrop(DragEvent event) {
        // Text drops only mark the draft changed here; every other drop is turned into attachments
        // through handleDropData.
        if (isTextDropData(event)) {
            setMessageChanged(true);
        } else {
            handleDropData(event);
        }
    }

    /**
     * Decided by the first clip item only.
     */
    private boolean isTextDropData(DragEvent event) {
        ClipData clipData = event.getClipData();
        return clipData != null && clipData.getItemCount() > 0
                && clipData.getItemAt(0).getText() != null;
    }

    /**
     * Inserts dropped plain text at the caret, moving the caret to the start of the body first if
     * needed. The text is HTML-escaped so it shows literally. Geolocation and content access are
     * switched off around the insertion and turned back on afterwards.
     */
    private void insertTextContentFromDrop(CharSequence txtContent) {
        if (mMessageHtmlContentView != null
                && mMessageHtmlContentView.getVisibility() == View.VISIBLE) {
            mMessageHtmlContentView.getSettings().setGeolocationEnabled(false);
            mMessageHtmlContentView.getSettings().setAllowContentAccess(false);
            // set cursor at the beginning of body
            mMessageHtmlContentView.loadUrl("javascript:setCursorAtBodyBeginIfNeed(true);");
            String txtStr = txtContent.toString();
            String htmlEscapedString = EmailHtmlUtil.escapeCharacterToDisplay(txtStr);

            insertStringToWebView(mMessageHtmlContentView, htmlEscapedString);
            setMessageChanged(true);

            mMessageHtmlContentView.getSettings().setGeolocationEnabled(true);
            mMessageHtmlContentView.getSettings().setAllowContentAccess(true);
        }
    }

    /**
     * Backslashes are doubled and the string is percent-encoded before it is placed inside the
     * single-quoted JavaScript call, so quotes and line breaks in the text do not end the literal.
     */
    private void insertStringToWebView(EditableWebView webView, String htmlEscapedString) {
        webView.evaluateJavascript("javascript:insertHtmlAtSelectionEnd('"
                + Uri.encode(htmlEscapedString.replaceAll("\\\\", "\\\\\\\\"), "UTF-8")
                + "', false)", null);
    }

    /**
     * The clip description label is passed on because cast drops mark the start and end of their
     * batches through it.
     */
    private void handleDropData(DragEvent event) {
        ClipData clipData = event.getClipData();
        String allMimeType = "";
        if (event.getClipDescription() != null
                && event.getClipDescription().getLabel() != null
                && !TextUtils.isEmpty(event.getClipDescription().getLabel().toString())) {
            allMimeType = event.getClipDescription().getLabel().toString();
        }

        handleClipDataFromDrop(allMimeType, clipData);
    }

    /**
     * Text items go into the body at once, and URI items are collected. A label starting with
     * "windowscast end" completes a batch and adds everything collected so far, a label merely
     * containing "windowscast" only collects, and any other label adds this drop's URIs
     * immediately.
     */
    private void handleClipDataFromDrop(String allMimeType, ClipData clipData) {
        if (clipData != null) {
            int count = clipData.getItemCount();
            ArrayList<Uri> uriListFromDroppingImage = new ArrayList<>();
            ClipData.Item item;
            for (int i = 0; i < count; i++) {
                item = clipData.getItemAt(i);
                if (item.getText() != null) {
                    insertTextContentFromDrop(item.getText());
                } else if (item.getUri() != null) {
                    uriListFromDroppingImage.add(item.getUri());
                }
            }

            if (uriListFromDroppingImage.size() > 0) {
                if (!TextUtils.isEmpty(allMimeType) && allMimeType.startsWith("windowscast end")) {
                    mUriListFromDrop.addAll(uriListFromDroppingImage);
                    insertAttachmentFromDrop(mUriListFromDrop, true);
                } else if (!TextUtils.isEmpty(allMimeType) && allMimeType.contains("windowscast")) {
                    mUriListFromDrop.addAll(uriListFromDroppingImage);
                } else {
                    insertAttachmentFromDrop(uriListFromDroppingImage, false);
                }
            }
        }
    }

    private void insertAttachmentFromDrop(ArrayList<Uri> uriListFromDroppingImage,
            boolean isWindowsCastEnd) {
        // Without storage permission the URIs are queued in mUriListFromDrop, and redaStorage adds
        // them after request 200 succeeds; a batch end is already in that list, so it is not added
        // twice. With permission each URI is added, then the form scrolls by however far the body
        // moved down, keeping the body in place after attachment rows appear.
        String[] permission = new String[] {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (!PermissionUtils.isPermissionListGranted(permission, MessageCompose.this)) {
            if (!isWindowsCastEnd) {
                mUriListFromDrop.addAll(uriListFromDroppingImage);
            }
            PermissionUtils.checkPermissions(MessageCompose.this, permission, 200);
        } else {
            boolean isNeedSetMessageChanged = false;
            final int messageHtmlContentViewPosY = getMessageHtmlContentViewLocationY();
            for (int i = 0, count = uriListFromDroppingImage.size(); i < count; i++) {
                Uri uri = uriListFromDroppingImage.get(i);
                // |= keeps the flag set once any single URI was accepted.
                isNeedSetMessageChanged |= addAttachmentFromUri(uri, true);
            }
            if (isNeedSetMessageChanged) {
                setMessageChanged(true);
            }
            new Handler().post(() -> {
                int scrollY = getMessageHtmlContentViewLocationY() - messageHtmlContentViewPosY;
                if (scrollY > 0) {
                    LogUtils.info("MessageCompose", "smoothScrollBy %d", scrollY);
                    ((ScrollView) mScrollView).smoothScrollBy(0, scrollY);
                }
            });
            if (isWindowsCastEnd) {
                mUriListFromDrop.clear();
            }
        }
    }

    /**
     * Screen y of the body's top; 0 when the view no longer exists.
     */
    private int getMessageHtmlContentViewLocationY() {
        int[] loc = new int[2];
        if (mMessageHtmlContentView != null) {
            mMessageHtmlContentView.getLocationOnScreen(loc);
        }
        return loc[1];
    }

    /**
     * Reapplied on every title change because the custom title view is attached to the action bar
     * here.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
            initActionBarEndIcon();
        }
    }

    /**
     * Continues a send that the S/MIME warning dialog interrupted, skipping the recipient checks
     * onSend already ran before showing it.
     */
    public void smimeSendMessage() {
        onSendWithSanityChecks(false, true);
        reportInputNum();
        AttachmentUtils.reportAddedAttachments(mAttachments, false);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        initActionBar();
    }

    /**
     * Inflates the custom title that holds the title-bar editor menu, the attach button and the
     * send button. The send button starts disabled when there are no recipients or the attachments
     * exceed the limit.
     */
    private void initActionBarComposeTitleView() {
        mComposeTitleView = getLayoutInflater().inflate(R.layout.compose_title_view, null);
        mEditorMainMenuForLand = mComposeTitleView.findViewById(R.id.compose_rich_editor_menu);
        mEditorMainMenuForLand.setCallback(this);
        mComposeTitle = mComposeTitleView.findViewById(R.id.compose_title);
        mAddattachmentBtn = mComposeTitleView.findViewById(R.id.add_attachment_btn);
        mSendbtn = mComposeTitleView.findViewById(R.id.send_email_btn);
        mSendbtn.setOnClickListener(mSendIconListener);
        mSendbtn.setEnabled((!isAllAddressEmpty()) && (!isOutMaxAttachmentsSize()));
        // Opening the attachment type dialog also collapses empty Cc and Bcc rows.
        mAddattachmentBtn.setOnClickListener(view -> {
            showOrHideCcBccFields();
            showAttTypeSelectDialog();
            EmailBigDataReport.reportData(1042, "");
        });
    }

    private void initActionBarEndIcon() {
        HwActionBarExHelper.setCustomTitle(getActionBar(), getHwToolbar(), mComposeTitleView);
    }

    /**
     * Paired with removeListeners: callers that fill fields from code remove the listeners first,
     * so the fill does not count as a user edit.
     */
    private void addListeners() {
        mToView.addTextChangedListener(mAddressWatcher);
        mCcView.addTextChangedListener(mAddressWatcher);
        mBccView.addTextChangedListener(mAddressWatcher);
        mSubjectView.addTextChangedListener(mSubjectWatcher);
    }

    private void removeListeners() {
        mToView.removeTextChangedListener(mAddressWatcher);
        mCcView.removeTextChangedListener(mAddressWatcher);
        mBccView.removeTextChangedListener(mAddressWatcher);
        mSubjectView.removeTextChangedListener(mSubjectWatcher);
    }

    /**
     * Collapses the attachment list when it has two or more rows, the same threshold at which
     * updateAttachmentsSummary shows the header.
     */
    private void autoShrinkAttList() {
        int attListCount = mAttachmentContentView.getCount();
        if (attListCount >= 2) {
            updateAttachmentsListVisibility(false);
        }
    }

    /**
     * Each field gets its own EmailRecipientAdapter whose callback is that field, so a picked
     * suggestion returns to the right row; the customisation object also observes the three
     * adapters' searches.
     */
    private void setupAddressAdapters() {
        mAddressAdapterTo = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterTo).setCallback((EmailChipsEditText) mToView);
        mToView.setAdapter((EmailRecipientAdapter) mAddressAdapterTo);
        mAddressAdapterCc = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterCc).setCallback((EmailChipsEditText) mCcView);
        mCcView.setAdapter((EmailRecipientAdapter) mAddressAdapterCc);
        mAddressAdapterBcc = new EmailRecipientAdapter(this, true);
        ((EmailRecipientAdapter) mAddressAdapterBcc).setCallback((EmailChipsEditText) mBccView);
        mBccView.setAdapter((EmailRecipientAdapter) mAddressAdapterBcc);
        mHwComposeSmimeEx.setGalCallback();
        mCustMessageCompose.setAdapterSearchObserver((EmailRecipientAdapter) mAddressAdapterTo,
                (EmailRecipientAdapter) mAddressAdapterCc,
                (EmailRecipientAdapter) mAddressAdapterBcc);
    }

    /**
     * Loads the draft with the given id and fills the compose screen with it.
     */
    private void resumeDraft(long messageId, SendOrSaveMessageTask sendOrSaveTask,
            final boolean restoreViews) {
        // The id is stored first so onSaveInstanceState can keep it even if the activity is
        // recreated before loading ends. Bcc-self is turned off so the draft keeps the Bcc list it
        // was saved with.
        mDraft.mId = messageId;
        mIsAlwaysBccSelf = false;
        LoadMessageTask task = new LoadMessageTask(messageId, sendOrSaveTask,
                new OnMessageLoadHandler() {
                    @Override
                    public void onMessageLoaded(EmailContent.Message message, EmailContent.Body body) {
                        // The body row's content is copied onto the message so setBody can split
                        // it at mQuotedTextStartPos.
                        message.mHtml = body.mHtmlContent;
                        message.mText = body.mTextContent;
                        message.mSourceKey = body.mSourceKey;
                        message.mQuotedTextStartPos = body.mQuotedTextStartPos;
                        mHwComposeEx.markDraftRead(MessageCompose.this, message);
                        int endIndex = message.mQuotedTextStartPos;
                        // With draft sync a split needs a position above 0, without it any
                        // position of 0 or more. Example: position 0 splits nothing with sync, but
                        // without sync it makes the whole body the quote.
                        int startIndex = HwUtility.isEnableSyncDraft() ? 0 : -1;

                        setBody(message, endIndex, startIndex);
                        mCustMessageCompose.resumeDraftMessageInfomation(message);
                        // mDraft must be replaced before processDraftMessage, which reads
                        // mDraft.mFlags.
                        mDraft = message;
                        processDraftMessage(message, restoreViews);
                        loadDraftAttachment(message, endIndex, startIndex);

                        // Load the referenced message if we haven't loaded it yet
                        final boolean needsToLoadSourceMsg = shouldLoadSourceMsg();
                        // LoadMessageTask has already rewritten an EDIT_DRAFT action from the
                        // draft's flags, so a reply or forward draft arrives here with its source
                        // key and loads the source without refilling the views.
                        if (!"com.android.email.intent.action.EDIT_DRAFT".equals(mAction)
                                && message.mSourceKey != -1L
                                && needsToLoadSourceMsg) {
                            LogUtils.info("MessageCompose",
                                "loadSourceMessage action " + mAction
                                        + " mSourceKey " + message.mSourceKey);
                            loadSourceMessage(message.mSourceKey, false);
                        }
                    }

                    private boolean shouldLoadSourceMsg() {
                        return !hasSourceMessage();
                    }

                    @Override
                    public void onLoadFailed() {
                        HwUtils.showToastLong(mMessageComposeContext,
                                R.string.error_loading_message_body_toast);
                        finish();
                    }
                });
        task.executeParallel(null);
    }

    /**
     * Splits a stored body at endIndex: the head becomes the editable text and the tail, the
     * quote, goes to mHtmlReply. Example with draft sync and endIndex 120: the first 120
     * characters are the reply and the rest the quote. Plain-text bodies are turned into HTML,
     * keeping only the head when the text is longer than endIndex.
     */
    private void setBody(EmailContent.Message message, int endIndex, int startIndex) {
        if (!TextUtils.isEmpty(message.mHtml)) {
            // A dirty marker embedded in the stored HTML is carried over, so the quote stays
            // marked as edited across saves.
            mIsHtmlReplyDirty = QuotedTextOperations.hasDirtyFlag(message.mHtml);
            String htmlReplyContent = message.mHtml;
            if (endIndex > startIndex) {
                htmlReplyContent = message.mHtml.substring(0, endIndex);
                message.mHtmlReply = message.mHtml.substring(endIndex);
            }
            LogUtils.debug("MessageCompose",
                    "resumeDraft-->message.mHtmlReply = " + message.mHtmlReply);
            LogUtils.debug("MessageCompose",
                    "resumeDraft-->contentText = " + htmlReplyContent);
            // mText now holds the editable HTML without the dirty marker.
            message.mText = QuotedTextOperations.removeDirtyFlag(htmlReplyContent);
        } else {
            String mTextIsNull = "";
            if(!TextUtils.isEmpty(message.mText)) {
                if ((endIndex > startIndex) && (message.mText.length() > endIndex)) {
                    mTextIsNull = message.mText.substring(0, endIndex);
                } else {
                    mTextIsNull = message.mText;
                }
            }
            message.mText = QuotedTextOperations.toHtml(mTextIsNull);
        }
    }

    /**
     * When the draft's attachments arrive, inline images are rewritten to local URIs. If any
     * exist, the quote (only when the body was split) and the body are shown again so the images
     * display. With draft sync the attachment loader is started afterwards.
     */
    private void loadDraftAttachment(EmailContent.Message message, int endIndex, int startIndex) {
        MessageCompose.this.loadAttachments(message.mId, mAccount,
                new AttachmentLoadedCallback() {
                    @Override
                    public void onAttachmentLoaded(EmailContent.Attachment[] attachments) {
                        reloadContent(attachments);
                        if (mInlineAttachments.size() >= 1) {
                            LogUtils.warn("MessageCompose",
                                    "resumeDraft->onMessageLoaded refresh processDraftMessage");
                            if (endIndex > startIndex) {
                                displayQuotedText(mDraft.mTextReply, mDraft.mHtmlReply);
                            }
                            if (mMessageHtmlContentView != null
                                    && mMessageHtmlContentView.getVisibility() == View.VISIBLE
                                    && !TextUtils.isEmpty(mDraft.mText)) {
                                showHtmlContentView(mDraft.mText);
                            }
                        }
                        if (HwUtility.isEnableSyncDraft()) {
                            getLoaderManager().initLoader(1, null, MessageCompose.this);
                        }
                    }
                });
    }

    /**
     * Sorts each attachment of a draft. One referenced by content id in the quote HTML or in the
     * body text is cached under its local URI, its cid references are swapped for that URI, and it
     * becomes inline. Any other attachment that is not an inline image is added to the list and to
     * the initial snapshot.
     */
    private void reloadContent(EmailContent.Attachment[] attachments) {
        mInitAttachments.clear();
        for (EmailContent.Attachment attachment : attachments) {
            String mHtmlReply = mDraft.mHtmlReply;
            if (mHtmlReply != null) {
                mHtmlReply = HwUtils.escapeIllgalChar(mHtmlReply);
            }
            if (isExistAttachementInBodyHtml(mHtmlReply, attachment.mContentId)) {
                LogUtils.warn("MessageCompose",
                        "resumeDraft->onMessageLoaded->if isExistInBody are true, should"
                        + " reload content");
                String tempUri = attachment.filterContentUri();
                mCacheAttachmentOfHtml.put(tempUri, attachment);
                mHtmlReply = replaceCidInSrc(mHtmlReply, attachment.mContentId, tempUri);
                mDraft.mHtmlReply = replaceCidInBackground(mHtmlReply, attachment.mContentId,
                        tempUri);
                mInlineAttachments.add(attachment);
            }
            if (isExistAttachementInBodyHtml(mDraft.mText, attachment.mContentId)) {
                LogUtils.warn("MessageCompose",
                        "resumeDraft->onMessageLoaded->if isExistInRichText true, should"
                                + " reload content");
                String tempUri = attachment.filterContentUri();
                mCacheAttachmentOfHtml.put(tempUri, attachment);
                mDraft.mText = replaceCidInSrc(mDraft.mText, attachment.mContentId,
                        tempUri);
                mDraft.mText = replaceCidInBackground(mDraft.mText, attachment.mContentId,
                        tempUri);
                mInlineAttachments.add(attachment);
            }
            if (!AttachmentUtilities.isInlineImage(attachment.mContentId, attachment.mMimeType)
                    && !mInlineAttachments.contains(attachment)) {
                addAttachment(attachment, true);
                mInitAttachments.add(attachment);
            }
        }
    }

    @VisibleForTesting
    void processDraftMessage(EmailContent.Message message, boolean restoreViews) {
        // Fills the screen from a loaded draft. The initial addresses are recorded first so the
        // change check compares against the draft; the subject, security state and recipient
        // fields are filled only when restoreViews is set. The body, focus, priority and quote are
        // always applied, and flag 0x20000 unticks the quote checkbox.
        Address[] to = Address.fromHeader(message.mTo);
        Address[] cc = Address.fromHeader(message.mCc);
        Address[] bcc = Address.fromHeader(message.mBcc);
        mInitialMessage.setTo(setInitialMessageAddress(to));
        mInitialMessage.setCc(setInitialMessageAddress(cc));
        mInitialMessage.setBcc(setInitialMessageAddress(bcc));

        // Restore the subject and recipient fields from the draft only when asked to.
        if (restoreViews) {
            mSubjectView.setText(message.mSubject);
            mHwComposeSmimeEx.setSecurityState(message);
            mToView.addAddressesAndCommitChips(to, false);
            if (cc.length > 0) {
                mCcView.addAddressesAndCommitChips(cc, false);
            }
            if (bcc.length > 0) {
                mBccView.addAddressesAndCommitChips(bcc, false);
            }
        }
        showHtmlContentView(message.mText);
        setNewMessageFocus();
        // A priority already chosen before recreation is written into the message first, so
        // setPriorityForDraftMessage then shows that choice rather than the stored one.
        if (!TextUtils.isEmpty(mSelectedItem)) {
            updateMessagePriority(message);
        }
        setPriorityForDraftMessage(message);
        displayQuotedText(message.mTextReply, message.mHtmlReply);
        // 0x20000: the draft does not include the quoted text
        setIncludeQuotedText((mDraft.mFlags & 0x20000) == 0, false);
        // For a draft the send button follows the draft's stored recipients, not the current field
        // text.
        mSendbtn.setEnabled(!isDraftMessageAllAddressEmpty());
    }

    /**
     * Loads the message being replied to or forwarded. With restoreViews it fills addresses,
     * subject and quote, then the signature, preceded on a quick reply by the chat text. Its
     * attachments load next. An EDIT_DRAFT action is re-inferred from the subject, other actions
     * only refresh the title. A failure finishes the screen only when views were being filled.
     */
    private void loadSourceMessage(long messageId, final boolean restoreViews) {
        new LoadMessageTask(messageId, null, new OnMessageLoadHandler() {
            @Override
            public void onMessageLoaded(EmailContent.Message message, EmailContent.Body body) {
                initializationMessage(message, body);
                mSource = message;
                mSourceAttachments = new ArrayList<EmailContent.Attachment>();

                if (restoreViews) {
                    processSourceMessage(mSource, mAccount, true);

                    String signature = getAccountSignatureWithWebView(MessageCompose.this, mAccount);
                    String text = null;

                    // Quick replies from chat carry the typed text in "input_text"; the draft
                    // counts as changed only when that text is non-empty.
                    if (mIsQuicklyReplyFromChat) {
                        text = SafeIntent.getStringExtra(getIntent(), "input_text");
                        setMessageChanged(!TextUtils.isEmpty(text));
                        mMessageHtmlContentView.setHasMessageContent(!TextUtils.isEmpty(text));
                    }
                    setInitialComposeTextWithWebView(text, signature);
                    RichSignatureHelper.updateInlineAttFromSignature(
                            MessageCompose.this, mAccount, mInlineAttachments, signature);
                }
                loadAttachment(message, restoreViews);

                if (mAction.equals("com.android.email.intent.action.EDIT_DRAFT")) {
                    String inferredAction = inferAction();
                    if (inferredAction != null) {
                        setAction(inferredAction);
                    }
                } else {
                    updateActionSelector();
                }
            }

            @Override
            public void onLoadFailed() {
                if (restoreViews) {
                    HwUtils.showToastLong(mMessageComposeContext, R.string.error_loading_message_body_toast);
                    finish();
                }
            }
        }).executeParallel((Void[])null);
    }

    /**
     * Prepares a source message for quoting. Plain text is escaped into HTML when there is no
     * HTML; the S/MIME helper may adjust the content; right-to-left intro and body are wrapped in
     * direction tags; and the intro text and body are combined into the quoted HTML stored back in
     * mHtml.
     */
    private void initializationMessage(EmailContent.Message message, EmailContent.Body body){
        message.mHtml = body.mHtmlContent;
        message.mText = body.mTextContent;
        message.mHtmlReply = null;
        message.mTextReply = null;
        message.mIntroText = null;
        if (TextUtils.isEmpty(message.mHtml) && !TextUtils.isEmpty(message.mText)) {
            message.mHtml = EmailHtmlUtil.escapeCharacterToDisplay(message.mText);
        }
        String introText = getIntroText(message);
        mHwComposeSmimeEx.setMessageContent(mMessageComposeContext, message);
        if (ComposeUtil.isMirrorLanguage(introText)
                || ComposeUtil.isMirrorLanguage(message.mHtml)) {
            introText = ComposeUtil.wrapRightToLeftTags(introText);
            message.mHtml = ComposeUtil.wrapRightToLeftTags(message.mHtml);
        }
        String html = message.mHtml;
        message.mHtml = ComposeUtil.getQuotedText(introText, html == null ? "" : html);
    }

    /**
     * Sorts the source's attachments. Those referenced by content id in the source HTML become
     * inline and have their cid swapped for the local URI; the others go to mSourceAttachments.
     * For forwards and replies with attachments the kept ones are copied into the compose list,
     * and extra chat attachments are added last.
     */
    private void loadAttachment(final EmailContent.Message message, final boolean restoreViews) {
        loadAttachments(message.mId, mAccount, new AttachmentLoadedCallback() {
            @Override
            public void onAttachmentLoaded(EmailContent.Attachment[] attachments) {
                // 0x80: account supports smart send
                boolean supportsSmartSend = (mAccount.mFlags & 0x80) != 0;
                LogUtils.debug("MessageCompose", "loadSourceMessage->supportsSmartSend: "+supportsSmartSend);
                for (EmailContent.Attachment attachment : attachments) {
                    attachment.mFileName = AttachmentHelper.replaceSlashIfNeeded(attachment.mFileName);
                    if (supportsSmartSend) {
                        // Mark attachment for smart send.
                        attachment.mFlags |= 0x100;
                    }

                    // Escaping is redone from the current mSource.mHtml for every attachment, so
                    // each replacement builds on the one before it.
                    String srcHtml = HwUtils.escapeIllgalChar(mSource.mHtml);
                    if (isExistAttachementInBodyHtml(srcHtml, attachment.mContentId)
                            && (isForward() || isReplyWithAttachment()
                            || isReplyAllWithAttachment() || isReply() || isReplyAll())) {
                        LogUtils.warn("MessageCompose", "loadSourceMessage->onAttachmentLoaded->if isForward and isExistInBody"
                                + " are true, we won't show it in attach tab.");
                        if (!TextUtils.isEmpty(attachment.mContentUri)) {
                            String contentUri = attachment.filterContentUri();
                            mSource.mHtml = replaceCidInSrc(srcHtml, attachment.mContentId, contentUri);
                            mSource.mHtml = replaceCidInBackground(mSource.mHtml, attachment.mContentId, contentUri);
                        }
                        mInlineAttachments.add(attachment);
                    } else {
                        mSourceAttachments.add(attachment);
                    }
                }

                // The quote is shown again so its inline images point at local URIs.
                if (mInlineAttachments.size() >= 1) {
                    LogUtils.warn("MessageCompose", "loadSourceMessage->onMessageLoaded refresh Message");
                    displayQuotedText(mSource.mText, mSource.mHtml);
                }

                // For forwards and replies with attachments, carry over the source attachments.
                if ((isForward() || isReplyWithAttachment()
                    || isReplyAllWithAttachment()) && restoreViews) {
                    if(processSourceMessageAttachments(mAttachments,
                            mSourceAttachments, true)) {
                        updateAttachmentUi();
                    }
                }
                // Load extra attachments after the source ones are loaded.
                loadExtraAttachments();
            }
        });
    }

    /**
     * Guesses the mode of a draft from its subject prefix. The forward prefix gives FORWARD. The
     * reply prefix gives REPLY_ALL when more than one recipient is present across all rows, and
     * REPLY otherwise. Anything else, including an empty subject, gives null.
     */
    @VisibleForTesting
    String inferAction() {
        String subject = mSubjectView.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            return null;
        }

        if (subject.startsWith(getString(R.string.message_forward_ex))) {
            return "com.android.email.intent.action.FORWARD";
        }
        if (subject.startsWith(getString(R.string.message_reply_ex))) {
            if (mToRow.getAddresses().size() + mCcRow.getAddresses().size() + mBccRow.getAddresses().size() > 1) {
                return "com.android.email.intent.action.REPLY_ALL";
            } else {
                return "com.android.email.intent.action.REPLY";
            }
        }

        return null;
    }

    /**
     * Drops entries whose flags mark them as dummy attachments; null or empty input is returned as
     * it came.
     */
    private EmailContent.Attachment[] getAttachmentListWithoutDummy(EmailContent.Attachment[] attachments) {
        if (null != attachments && attachments.length != 0) {
            List<EmailContent.Attachment> list = new ArrayList<>();
            for (EmailContent.Attachment attachment : attachments) {
                if (!AttachmentUtils.isDummyAtt(attachment.mFlags)) {
                    list.add(attachment);
                }
            }
            return list.toArray(new EmailContent.Attachment[list.size()]);
        } else {
            return attachments;
        }
    }
    /**
     * Reads a message's attachments off the UI thread and hands them to the callback, with null
     * turned into an empty array. It is tracked, so onDestroy cancels it.
     */
    private void loadAttachments(final long messageId, final Account account, final AttachmentLoadedCallback callback) {
        new EmailAsyncTask<Void, Void, EmailContent.Attachment[]>(mTaskTracker) {
            @Override
            protected EmailContent.Attachment[] doInBackground(Void... params) {
                EmailContent.Attachment[] attachments = EmailContent.Attachment.restoreAttachmentsWithMessageId(MessageCompose.this, messageId);
                return getAttachmentListWithoutDummy(attachments);
            }

            @Override
            protected void onSuccess(EmailContent.Attachment[] result) {
                callback.onAttachmentLoaded(result == null ? new EmailContent.Attachment[0] : result);
            }
        }.executeParallel((Void[]) null);
    }

    /**
     * Gaining focus in any listened view collapses empty Cc and Bcc rows and shrinks chips and the
     * attachment list. For the subject it sets the up-focus target to Cc when Cc is visible, else
     * Bcc, and makes the subject row unclickable while the subject is focused so its focus shifter
     * stays idle.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showOrHideCcBccFields();
            mCcRow.shrink();
            mBccRow.shrink();
            autoShrinkAttList();
            switch (v.getId()) {
                case R.id.compose_chips_expender:
                    handleCommand(R.id.compose_chips_expender);
                    break;

                case R.id.subject:
                    if (mCcRow.getVisibility() == View.VISIBLE) {
                        mSubjectView.setNextFocusUpId(mCcChipsId);
                    } else {
                        mSubjectView.setNextFocusUpId(mBccChipsId);
                    }
                    mSubjectRow.setClickable(false);

                    break;
            }
        } else {
            mSubjectRow.setClickable(true);
        }
    }

    /**
     * Copies the screen into the message before it is written, on the save task's thread. A
     * message id is generated once; then timestamp, sender, recipients, subject and body HTML,
     * with useless signature content removed and direction tags added. It also sets priority,
     * account, read and loaded flags, then the quote fields and snippet.
     */
    private void updateMessage(EmailContent.Message message, Account account,
                               boolean hasAttachments) {
        if (account == null) {
            LogUtils.warn("MessageCompose", "updateMessage->account == null");
            return;
        }
        if (message.mMessageId == null || message.mMessageId.length() == 0) {
            message.mMessageId = Utility.generateMessageId();
        }
        message.mTimeStamp = System.currentTimeMillis();
        message.mFrom = new Address(account.getEmailAddress(),
                account.getSenderName()).pack();
        message.mToAddress = mToRow.getAddresses();
        message.mCcAddress = mCcRow.getAddresses();
        message.mBccAddress = mBccRow.getAddresses();
        mHwComposeSmimeEx.setAddresses(message);
        message.mSubject = mSubjectView.getText().toString();

        if (mMessageHtmlContentView != null) {
            String htmlContent = mMessageHtmlContentView.getHtml();
            message.mHtml = RichSignatureHelper.getHtmlContentWithDeleteUselessContent(htmlContent);
            message.mHtml = ComposeUtil.wrapAutoTags(message.mHtml);
            // Right-to-left bodies are wrapped again from the raw HTML with its automatic
            // direction attributes removed, replacing the auto-wrapped version.
            if (ComposeUtil.isMirrorLanguage(htmlContent)) {
                htmlContent = htmlContent.replace("dir=\"auto\"", "");
                message.mHtml = ComposeUtil.wrapRightToLeftTags(htmlContent);
            }
        } else {
            LogUtils.info("MessageCompose", "updateMessage-mMessageHtmlContentView is null");
        }
        updateMessagePriority(message);

        message.mAccountKey = account.mId;
        message.mFlagRead = true;
        // 1: fully loaded
        message.mFlagLoaded = 1;

        if (mCustMessageCompose != null) {
            mSource = mCustMessageCompose.getSourceForEml(mSource, message);
        }

        boolean accountChanged = isAccountChanged(message, hasAttachments, false);
        updateMessageSnippet(message, hasAttachments, accountChanged);
    }

    /**
     * Runs the customisation hook, marks the body dirty when the quote, the source attachments or
     * the account changed, records whether the quote is included, and builds the snippet and
     * security fields.
     */
    private void updateMessageSnippet(EmailContent.Message message, boolean hasAttachments, boolean accountChanged) {
        if (mCustMessageCompose != null) {
            mCustMessageCompose.updateMessageExtend(message, hasAttachments);
        }

        // Flag the body as dirty when the quote, the attachments or the account changed.
        if (mIsHtmlReplyDirty || mIsAttachmentDirty || accountChanged) {
            LogUtils.debug("MessageCompose", "updateMessage->mIsHtmlReplyDirty:"
                    + mIsHtmlReplyDirty + "; mIsAttachmentDirty:" + mIsAttachmentDirty +
                    "; isAccountChanged:" + accountChanged + "; add dirty flag. -sendmail-");
            message.mHtml = QuotedTextOperations.addDirtyFlag(message.mHtml);
        }
        // 0x20000: quoted text not included
        if (includeQuotedText()){
            message.mFlags &= ~0x20000;
        }  else {
            message.mFlags |= 0x20000;
            // When the quote is excluded and hasAttachments is true (the save task passes its send
            // flag here), mDraft's intro text and both quote fields are cleared.
            if(hasAttachments) {
                mDraft.mIntroText = null;
                mDraft.mTextReply = null;
                mDraft.mHtmlReply = null;
            }
        }
        updateSnippet(message);
        mHwComposeSmimeEx.setMessageSecurity(message);
    }

    /**
     * Besides reporting an account change, it fills the reply fields. With a source and a visible
     * quote it records the source key, copies the escaped source HTML as the quote, sets the reply
     * or forward flag and the with-attachment flag, and compares the sender's account with the
     * source's. Without a source it takes the quote from the quote views. The accountChanged
     * argument is only the starting value.
     */
    private boolean isAccountChanged(EmailContent.Message message, boolean hasAttachments,
            boolean accountChanged) {
        if (mSource != null && mQuotedTextArea.getVisibility() == View.VISIBLE) {
            accountChanged = (message.mAccountKey != mSource.mAccountKey);
            message.mSourceKey = mSource.mId;
            message.mHtmlReply = HwUtils.escapeIllgalChar(mSource.mHtml);
            if (mCustMessageCompose != null) {
                mCustMessageCompose.setEmlMessagebody(message);
            }

            // An empty source HTML quote makes updatePlainText take the plain text from the edit
            // view.
            updatePlainText(message, hasAttachments, TextUtils.isEmpty(message.mHtmlReply));
            mIsHtmlReplyDirty |= mHwComposeSmimeEx.isDirty(mSource);
            // 2: forward, 1: reply
            if (isForward()) {
                message.mFlags |= 2;
            } else {
                message.mFlags |= 1;
            }
            // 0x8000000: reply or forward with attachments
            if(mWithAttachment){
                message.mFlags |= 0x8000000;
            }
        }
        if (mSource == null && mQuotedTextArea.getVisibility() == View.VISIBLE) {
            updateReply(message, TextUtils.isEmpty(message.mHtmlReply));
        }
        return accountChanged;
    }

    /**
     * For quotes without a loaded source: plain text comes from the edit view when there is no
     * HTML quote; otherwise the HTML is taken from the quote web view only if it was edited.
     */
    private void updateReply(EmailContent.Message message, boolean updateHtml) {
        if (mQuotedTextEdit != null && updateHtml) {
            message.mTextReply = mQuotedTextEdit.getText().toString();
        }
        if (mQuotedText != null && !updateHtml) {
            if(mQuotedText.isBodyDirty()) {
                message.mHtmlReply = mQuotedText.getHtml();
            }
            mIsHtmlReplyDirty |= mQuotedText.isBodyDirty();
        }
    }

    /**
     * Plain quote text comes from the edit view when there is no HTML quote, otherwise from the
     * source, wrapped for right-to-left when hasAttachments is set. An edited HTML quote replaces
     * the source HTML and marks the quote dirty.
     */
    private void updatePlainText(EmailContent.Message message, boolean hasAttachments,
                                 boolean updateHtml) {
        if (mQuotedTextEdit != null && updateHtml) {
            message.mTextReply = mQuotedTextEdit.getText().toString();
        }  else {
            message.mTextReply = mSource.mText;
            // Wrap right-to-left quoted text in direction tags.
            if (hasAttachments && ComposeUtil.isMirrorLanguage(message.mTextReply)) {
                message.mTextReply = ComposeUtil.wrapRightToLeftTags(message.mTextReply);
            }
        }

        // Use the edited quoted html if the user changed it.
        if (mQuotedText != null && !updateHtml) {
            if(mQuotedText.isBodyDirty()) {
                message.mHtmlReply = RichSignatureHelper.getHtmlContentWithDeleteUselessContent(
                        mQuotedText.getHtml());
            }
            mIsHtmlReplyDirty |= mQuotedText.isBodyDirty();
            // Right-to-left quotes are always marked dirty.
            if (ComposeUtil.isMirrorLanguage(message.mHtmlReply)) {
                mIsHtmlReplyDirty = true;
            }
        }
    }

    /**
     * Builds the snippet from both text and HTML; a null message is skipped.
     */
    private void updateSnippet(EmailContent.Message message) {
        if (message == null) {
            return;
        }
        message.mSnippet = ComposeUtil.makeMessageSnippet(message.mText, message.mHtml);
    }

    /**
     * Closes the compression dialog and finishes unless already finishing. It is reached when a
     * resize save completes, is cancelled or times out.
     */
    private void exitCompose() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (!(isFinishing() || isDestroyed())) {
            LogUtils.info("MessageCompose","exitCompose: finish compose activity.");
            finish();
        }
    }

    /**
     * Starts a background send or save. It is refused until the message has loaded, so a
     * half-filled draft is never written. The task id is taken and the task built and started
     * under ACTIVE_SAVED_TASKS_LOCK. Resized and rotated copies of removed attachments, and
     * pending HEIF files, are deleted afterwards.
     */
    private void sendOrSaveMessage(boolean send, int type) {
        if (!mMessageLoaded) {
            LogUtils.warn("MessageCompose", "sendOrSaveMessage->Attempted to save draft message prior to the state being fully loaded");
            return;
        }
        // Marks a save in flight so onDestroy leaves the web views alive for the task.
        mIsSendOrSave = true;
        synchronized (ACTIVE_SAVED_TASKS_LOCK) {
            mLastSaveTaskId = sNextSaveTaskId++;
            // Asks both web views to deselect images and finalize their sizes before the task
            // constructor requests their HTML.
            processInlineImage();
            new SendOrSaveMessageTask(mLastSaveTaskId, send, type).executeParallel(new Void[0]);
        }
        if (!mDeletedAttachment.isEmpty()) {
            ImageUtil.deleteResizedImage(mDeletedAttachment, this);
            for (EmailContent.Attachment attachment : mDeletedAttachment) {
                ImageUtil.deleteRotatedPicFile(mMessageComposeContext,
                        attachment.getContentUri(), mAccount.mId);
            }
            mDeletedAttachment.clear();
        }
        deleteHeifAttachment();
    }

    /**
     * Deletes the HEIF conversion files of attachments removed since the last send or save.
     */
    public void deleteHeifAttachment() {
        for (EmailContent.Attachment attachment : mDeletedHeifAttachment) {
            HeifImageUtils.deleteHeifFile(mMessageComposeContext, attachment.mContentUri);
        }
        mDeletedHeifAttachment.clear();
    }

    /**
     * Checks each field's raw text. An invalid field gets an inline error unless it already shows
     * one. When every invalid field already had an error, TalkBack announces it instead, so the
     * user still hears why nothing was sent.
     */
    @VisibleForTesting
    boolean isAddressAllValid() {
        boolean isAllValid = true;
        boolean isHasSendalertted = false;
        TextView[] views = {mToView, mCcView, mBccView};
        for (TextView view : views) {
            if (!Address.isAllValid(view.getText().toString().trim())) {
                isAllValid = false;
                if (TextUtils.isEmpty(view.getError())) {
                    view.setError(getString(R.string.message_compose_error_invalid_email_single));
                    isHasSendalertted = true;
                }
            }
        }
        if (!isAllValid && !isHasSendalertted) {
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                    getString(R.string.message_compose_error_invalid_email_single));
        }
        return isAllValid;
    }

    /**
     * Runs the send checks in order: no recipients puts an error on To, invalid addresses show
     * field errors, an S/MIME warning dialog may take over, and only then the subject and
     * image-size checks run. The S/MIME remove-receiver flag is reset whatever the outcome.
     */
    private void onSend() {
        LogUtils.debug("MessageCompose", "onSend %s", "-spot-");

        if ((mToRow.isEmpty() && mCcRow.isEmpty() && mBccRow.isEmpty()) || isAllAddressEmpty()) {
            mToView.setError(getString(R.string.message_compose_error_no_recipients_toast));
        } else if (!isAddressAllValid()) {
            LogUtils.warn("MessageCompose", "toAddress or ccAddress or bccAddress invalid");
        } else if (mHwComposeSmimeEx.showSmimeWarningDialog(this)) {
            LogUtils.debug("MessageCompose", "onSend -> showSmimeWarningDialog");
        } else {
            onSendWithSanityChecks(false, true);
            reportInputNum();
            AttachmentUtils.reportAddedAttachments(mAttachments, false);
        }
        mHwComposeSmimeEx.setIsNeedRemoveReciver(false);
    }

    @Override
    public void onDeleteMessageConfirmationDialogOkPressed() {
        // Discards the message. A saved draft is deleted in the background only when it was
        // auto-saved from a new message; otherwise it gets its attachment flag updated. Without a
        // saved draft, data-security copies are deleted. Unsaved attachments' HEIF and rotated
        // files are removed, and the screen finishes.
        setMessageChanged(false);
        //1.If there is local delete saved draft.
        if (mDraft != null && mDraft.isSaved()) {
            if (mIsAutoSave && mIsNewDraftMessage) {
                // Runs off the UI thread; the id returned by the delete is written back to mDraft.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDraft.mId = ComposeUtil.deleteMessage(MessageCompose.this,
                                mDraft.mId);
                    }
                }).start();
            }
            // The draft has attachments if some are waiting for deletion or any remaining one is
            // saved.
            boolean hasAttachments = !mAttachmentToBeDeletedDelay.isEmpty();
            if (!hasAttachments) {
                for (final EmailContent.Attachment attachment : mAttachments) {
                    if (attachment != null && attachment.isSaved()) {
                        hasAttachments = true;
                        break;
                    }
                }
            }
            ComposeUtil.callUpdateAttachmentFlagMethod(MessageCompose.this, mDraft.mId, hasAttachments);
        } else if (DataSecUtil.isActiving()) { //2.Not save draft in local case.
            DataSecUtil.deleteAttachments(mAttachments);
        }
        //3.Delete files that hasn't been saved.
        if (!mAttachments.isEmpty()) {
            for (final EmailContent.Attachment attachment : mAttachments) {
                if (!attachment.isSaved() && !mSaveAttachments.contains(attachment)) {
                    HeifImageUtils.deleteHeifFile(mMessageComposeContext, attachment.mContentUri);
                    ImageUtil.deleteRotatedPicFile(
                            mMessageComposeContext, attachment.mContentUri, mAccount.getId());
                }
            }
        }
        EmailBigDataReport.reportData(1026,
                "{RESULT:%d}", -2);
        finish();
    }

    @Override
    public void onSaveMessageConfirmationDialogOkPressed() {
        // Saves at once when the attachments need no storage permission or it is already held;
        // otherwise asks for it with code 203, whose grant calls onSave. After saving it sets
        // "isSysncMessage" in the "sysncDraft" preferences.
        String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (mAttachments != null && !mAttachments.isEmpty() &&
                AttachmentUtils.isNeesPermission(getApplicationContext(), mAttachments) &&
                !PermissionUtils.isPermissionListGranted(permissions, this)) {
            PermissionUtils.checkPermissions(this, permissions, 203);
        } else {
            onSave();
            mMessageComposeContext.getSharedPreferences("sysncDraft", Context.MODE_PRIVATE)
                .edit().putBoolean("isSysncMessage", true)
                .commit();
        }
        EmailBigDataReport.reportData(1026,
                "{RESULT:%d}", 1);
    }

    @Override
    public boolean isEdittingDraft() {
        return mIsEdittingDraft;
    }

    /**
     * Shows the delete-or-save confirmation dialog; its two OK callbacks decide what happens.
     * Failures to show it are only logged.
     */
    private void onDiscard() {
        try {
            com.android.baseutils.LogUtils.debug("MessageCompose", "onDiscard");
            DeleteMessageConfirmationDialog.newInstance(1,
                    null).show(getFragmentManager(), "dialog");
        } catch (IllegalArgumentException e) {
            com.android.baseutils.LogUtils.error("MessageCompose", "onDiscard->exception " + e);
        } catch (Exception e) {
            com.android.baseutils.LogUtils.error("MessageCompose", "onDiscard Unknown exception");
        }
    }
    /**
     * Clears the dirty flag before finishing, so onStop does not save a second time.
     */
    private void onSave() {
        setMessageChanged(false);
        sendOrSaveMessage(false, 0);
        hideSoftInputFrame();
        finish();
    }

    /**
     * Save the background messages.
     */
    private void autoSaveForDrafts() {
        // Unlike onSave it neither clears the dirty flag nor finishes the screen.
        sendOrSaveMessage(false, 0);
        hideSoftInputFrame();
    }

    /**
     * Shows the extra rows when Cc or Bcc has addresses or the intent asked for them.
     */
    @Override
    public void showCcBccFieldsIfFilled() {
        if ((!mCcRow.isEmpty()) || (!mBccRow.isEmpty()) || mIsShowCcBccFields) {
            showCcBccFields();
        }
    }

    @Override
    public void chipDragShowCcBccFieldsIfFilled() {
        showCcBccFields();
    }

    /**
     * Expands the Cc, Bcc, From and priority rows and their dividers, announces it for TalkBack,
     * and shows any pending Cc or Bcc error again. Nothing happens when Cc is already visible.
     */
    private void showCcBccFields(){
        if (mCcRow.getVisibility() != View.VISIBLE) {
            mCcRow.setVisibility(View.VISIBLE);
            if (isFocused) {
                isFocused = false;
                mCcRow.requestFocus();
            }
            mBccRow.setVisibility(View.VISIBLE);
            mFromRow.setVisibility(View.VISIBLE);
            mPriorityRow.setVisibility(View.VISIBLE);
            mDividerBetweenCcBcc.setVisibility(View.VISIBLE);
            UiUtilities.setVisibilitySafe(this, R.id.to_content_divider, View.VISIBLE);
            UiUtilities.setVisibilitySafe(this, R.id.bcc_content_divider, View.VISIBLE);
            UiUtilities.setVisibilitySafe(this, R.id.from_content_divider, View.VISIBLE);
            mToRow.updateChipsIconstate(false);
            AccessibilityUtils
                    .sendTalkBackEvent(HwUtils.getAppContext(),
                            getResources().getString(R.string.expand_completion_status));
            if (!TextUtils.isEmpty(mCcView.getError().toString())) {
                ccContentError.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mBccView.getError().toString())) {
                bccContentError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only ever hides: the rows collapse when both Cc and Bcc are empty.
     */
    @Override
    public void showOrHideCcBccFields() {
        if (mCcRow.isEmpty() && mBccRow.isEmpty()) {
            hideCcBccFields();
        }
    }

    @Override
    public void shrinkAttListIfNeeded() {
        autoShrinkAttList();
    }

    /**
     * Collapses the extra rows, moves the add icon back to the To row, and recomputes which error
     * tip stays visible.
     */
    private void hideCcBccFields(){
        if (mCcRow.getVisibility() == View.VISIBLE) {
            mCcRow.setVisibility(View.GONE);
            mBccRow.setVisibility(View.GONE);
            mFromRow.setVisibility(View.GONE);
            mPriorityRow.setVisibility(View.GONE);
            mDividerBetweenCcBcc.setVisibility(View.GONE);
            UiUtilities.setVisibilitySafe(this, R.id.to_content_divider, View.GONE);
            UiUtilities.setVisibilitySafe(this, R.id.bcc_content_divider, View.GONE);
            UiUtilities.setVisibilitySafe(this, R.id.from_content_divider, View.GONE);
            mToRow.updateChipsIconstate(true);
            AccessibilityUtils
                    .sendTalkBackEvent(HwUtils.getAppContext(),
                            getResources().getString(R.string.collapse_completion_status));
            resetRowstatus();
            resetErrorMessagestatus();
        }
    }

    /**
     * A To error hides the Cc and Bcc tips; otherwise a Cc error shows its tip; otherwise a Bcc
     * error shows its tip.
     */
    private void resetErrorMessagestatus() {
        String mToviewError = mToView.getError().toString();
        String mCcviewError = mCcView.getError().toString();
        String mBccviewError = mBccView.getError().toString();
        if (!TextUtils.isEmpty(mToviewError)) {
            ccContentError.setVisibility(View.GONE);
            bccContentError.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mCcviewError)) {
            ccContentError.setVisibility(View.VISIBLE);
            bccContentError.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mBccviewError)) {
            ccContentError.setVisibility(View.GONE);
            bccContentError.setVisibility(View.VISIBLE);
        }
    }

    private void resetRowstatus() {
        mToRow.showChipsAddIcon();
        mCcRow.hideChipsAddIcon();
        mBccRow.hideChipsAddIcon();
    }

    /**
     * Fallback picker using the system documents UI with the wildcard type and request code 1.
     */
    private void addAttachmentViaDocumentsUI() {
        Intent intent = com.huawei.mail.conversation.AttachmentHelper.createDocumentsUIIntent(
                ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES[0]);
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException | SecurityException e) {
            LogUtils.warn("MessageCompose", "addAttachmentViaDocumentsUI->add attachment fail" + e);
        }
    }

    @Override
    public void doActionByCommand(int command) {
        // Entry from the attachment type dialog. Command 3 takes a photo limited to the room left
        // under the account limit minus 102400 bytes: a 10485760-byte limit with 4194304 bytes
        // used leaves 6189056 bytes. Other commands may need storage permission first, in which
        // case the command is remembered for redaStorage.
        if (command == 3) {
            takePhotoAttachment(mMaxAttachmentSize
                    - AttachmentUtils.getTotalAttachmentsSize(mAttachments) - 100 * 1024L);
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (needReadExternalSdCard(command) && !PermissionUtils.isPermissionListGranted(permissions, this)) {
                mCurrentAttachmentPickCommand = command;
                PermissionUtils.checkPermissions(this, permissions, 200);
            } else {
                addAttachment(command);
            }
        }
    }

    /**
     * Returns true when a matching activity exists, even if starting it failed and the documents
     * UI opened instead; false lets the caller try the next action.
     */
    private boolean openNewFileSelectorIfExist(String action, String pkgName, int requestcode) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(pkgName);
        intent.putExtra("key_pick_num", 20);
        if (HwUtils.checkActivityMatched(mMessageComposeContext, intent)) {
            try {
                startActivityForResult(intent, requestcode);
            } catch (ActivityNotFoundException | SecurityException e) {
                LogUtils.error("MessageCompose", " open new file selector fail, try add attachment via DocumentsUI" + e);
                addAttachmentViaDocumentsUI();
            }
            return true;
        }
        return false;
    }



    /**
     * Command 6 opens the in-app file list, and command 2 first tries two file manager pick
     * actions. Everything else builds a pick intent for the app tied to the command, falling back
     * to the documents UI when no activity matches or starting fails. Request code 3 is used for
     * the gallery, command 1, and 1 for the rest.
     */
    private void addAttachment(int command) {
        final int requestCode = getRequestCodeByCommand(command);
        final Intent intent;
        if (command == 6) {
            intent = new Intent(mMessageComposeContext, FilesActivity.class);
            intent.putExtra("extra_enter_from_compose", true);
            intent.putExtra("max-select-count", 20);
            Utils.safeStartActivityForResult(this, intent, requestCode);
            return;
        } else if (command == 2) {
            String fileManagerPkg = HwUtils.getFileManagerPackageName();
            if (openNewFileSelectorIfExist("com.huawei.hidisk.intent.action.PICK", fileManagerPkg, requestCode)
                    || openNewFileSelectorIfExist("hidisk.intent.action.PICK", fileManagerPkg, requestCode)) {
                return;
            }
        }
        String packageName = getIntentPackageNameByCommand(command);
        intent = com.huawei.mail.conversation.AttachmentHelper.createAttachmentPickIntent(
                packageName, ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES[0]);
        com.android.baseutils.LogUtils.debug("MessageCompose", " doActionByCommand->add attachment intent : " + intent);
        if (HwUtils.checkActivityMatched(mMessageComposeContext, intent)) {
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException | SecurityException e) {
                com.android.baseutils.LogUtils.error("MessageCompose",
                        " addAttachment->add attachment fail,try add attachment via DocumentsUI" + e);
                addAttachmentViaDocumentsUI();
            }
        } else {
            addAttachmentViaDocumentsUI();
        }
    }

    /**
     * Deletes any earlier temporary capture file first; no camera starts when there is no room
     * left.
     */
    private void takePhotoAttachment(long maxSize) {
        CaptureImage.deleteTempMediaFile();
        if (maxSize <= 0){
            return;
        }
        CaptureImage.captureImage(this, 2, maxSize);
    }

    private void showAttTypeSelectDialog() {
        DialogFragment dialogFragment = new AttachmentTypeSelectDialog(MessageCompose.this);
        try {
            dialogFragment.show(getFragmentManager(), "AttachmentTypeSelectDialog");
        } catch (Exception e) {
            LogUtils.error("MessageCompose", " showAttTypeSelectDialog->add attachment fail,"
                    + "try add attachment via DocumentsUI", e);
        }
    }

    /**
     * Commands 4, 2, 1 and 5 map to the recorder, file manager, gallery and music apps; any other
     * command gets an empty package name.
     */
    private String getIntentPackageNameByCommand(int command) {
        String intentPkgName;
        switch (command) {
            case 4:
                intentPkgName = HwUtils.getSoundRecorderPackageName();
                break;
            case 2:
                intentPkgName = HwUtils.getFileManagerPackageName();
                break;
            case 1:
                intentPkgName = HwUtils.getGalleryPackageName();
                break;
            case 5:
                intentPkgName = HwUtils.getMusicPackageName();
                break;
            default:
                intentPkgName = "";
                break;
        }
        return intentPkgName;
    }

    private long getFileSizeFromUri(final Uri uri) {
        return com.huawei.mail.conversation.AttachmentHelper.getFileSizeFromUri(this, uri, mMaxAttachmentSize);
    }
    /**
     * Builds attachment metadata for a URI. Files the DRM client can handle are re-typed to the
     * OMA DRM content MIME type.
     */
    private EmailContent.Attachment loadAttachmentInfo(Uri uri) {
        EmailContent.Attachment attachment = com.huawei.mail.conversation.AttachmentHelper.loadAttachmentInfo(
                this, uri, mAction, mMaxAttachmentSize);
        if (attachment != null && DrmUtil.canHandle(uri, mDrmManagerClient, this)) {
            attachment.mMimeType = "application/vnd.oma.drm.content";
            com.android.baseutils.LogUtils.debug("HwDrm", "loadAttachmentInfo->canHandle true;");
        }
        return attachment;
    }

    private boolean addAttachment(EmailContent.Attachment attachment) {
        return addAttachment(attachment, false);
    }

    /**
     * Adds one attachment after the count, size and type checks and the DRM forward-lock check. A
     * file in the data-security directory without a cached copy is copied first by
     * SecePreCopyTask, which adds it when done, so true here means accepted, not yet listed.
     */
    private boolean addAttachment(EmailContent.Attachment attachment, boolean isDragOrPaste) {
        if (!AttachmentUtils.isAttachmentCanBeAdded(
                this, attachment, mAttachments, isDragOrPaste, mMaxAttachmentSize)) {
            return false;
        }
        if (DrmUtil.isForwardLock(attachment.mContentUri, mDrmManagerClient, this)) {
            com.android.baseutils.LogUtils.debug("HwDrm", "addAttachment->show drm toast");
            HwUtils.showToastLong(mMessageComposeContext, R.string.message_compose_attachments_skipped_drm);
            return false;
        }
        com.android.baseutils.LogUtils.debug("MessageCompose", "start to addAttachment : attachment = " + attachment.toString());
        if (DataSecUtil.isActiving()
            && (attachment.getCachedFileUri() == null)
            && DataSecUtil.isFileAtSECEDir(mMessageComposeContext, attachment)) {
            new SecePreCopyTask(attachment).execute();
            return true;
        }
        mAttachments.add(attachment);
        updateAttachmentUi();
        return true;
    }

    private void updateAttachmentUi() {
        // Sorting returns a new list that is copied back into mAttachments, because the adapter
        // holds that same list object.
        ArrayList<EmailContent.Attachment> sortedAttachmentList = sortAttachmentsByImage(mAttachments);
        mAttachments.clear();
        mAttachments.addAll(sortedAttachmentList);
        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.notifyDataSetChanged();
        }
        int size = mAttachments.size();
        mAttachmentContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        updateAttachmentsSummary();

        mSendbtn.setEnabled(!isAllAddressEmpty() && !isOutMaxAttachmentsSize());
        showOutMaxAttachmentSizeToast();
        // With TalkBack on, accessibility focus moves to the last row 200 ms later, once the list
        // has laid out.
        if (size > 0 && AccessibilityUtils.isTalkBackEnable(this)) {
            mAttachmentContentView.postDelayed(() -> {
                if (mAttachmentContentView == null) {
                    return;
                }
                View v = mAttachmentContentView.getChildAt(mAttachmentAdpter.getCount() - 1);
                if (v == null) {
                    return;
                }
                v.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }, 200);
        }
    }

    /**
     * Shows the forward-limit toast at most once per screen, on the first refresh after creation.
     */
    private void showOutMaxAttachmentSizeToast() {
        if (mIsCheckAttsSize) {
            mIsCheckAttsSize = false;
            if (isOutMaxAttachmentsSize()) {
                AttachmentUtils.showForwardAttachmentsReachedLimitToast(
                        mMessageComposeContext,
                        mMaxAttachmentSize);
            }
        }
    }


    /**
     * Sort the attachment list based on image priority. Return a new list with image attachments
     * on the head of list and other attachments on the tail. If list is null or empty,
     * return the original list.
     */
    private ArrayList<Attachment> sortAttachmentsByImage(ArrayList<Attachment> attachmentList) {
        if (attachmentList == null || attachmentList.isEmpty()) {
            LogUtils.debug("MessageCompose", "sortAttachments input is null, return directly!");
            return attachmentList;
        }
            final ArrayList<Attachment> imageAttachmentList = new ArrayList<>();
            final ArrayList<Attachment> otherAttachmentList = new ArrayList<>();
        for (Attachment attachment : attachmentList) {
            if (MimeUtility.mimeTypeMatches(attachment.mMimeType, "image/*")) {
                imageAttachmentList.add(attachment);
            } else {
                otherAttachmentList.add(attachment);
            }
        }
            // Images are moved to the front while each group keeps its original order.
            otherAttachmentList.addAll(0, imageAttachmentList);
            return otherAttachmentList;
        }
    private ArrayList<Uri> getAttachmentUriFormIntent(Intent data) {
        return AttachmentUtils.getAttachmentUriFormIntent(data);
    }

    /**
     * Shared intents go through the permission check and async loading. Other sources are added
     * directly, with needCopy allowing files in the app's data directory. MediaStore URIs without
     * a read grant are parked until storage permission arrives, and false is returned.
     */
    boolean addAttachmentBySource(final Uri uri, boolean isFromIntent, boolean needCopy) {
        if (isFromIntent) {
            // MediaStore uris without a read grant need the storage permission first
            if ("content".equalsIgnoreCase(uri.getScheme())
                && "media".equalsIgnoreCase(uri.getAuthority())
                && !AttachmentHelper.checkUriPermissionGranted(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)) {
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!PermissionUtils.isPermissionListGranted(permissions, HwUtils.getAppContext())) {
                    mAttachmentUriWaitToAdd.add(uri);
                    PermissionUtils.checkPermissions(this, permissions, 200);
                    return false;
                }
            }
            return addAttachmentFromSendIntent(uri);
        }
        return addAttachmentFromUri(uri, needCopy);
    }


    /**
     * Add each uri of the list as an attachment. The converted HEIF file of a uri
     * that could not be added is deleted.
     *
     * @param selectedItemList the list of attachments
     * @param isFromIntent     this flag indicates whether it is from intent.
     */
    private void addUpdatedAttachmentList(final ArrayList<Uri> selectedItemList, final boolean isFromIntent,
                                          final boolean isFromClipboard) {
        if (selectedItemList == null) {
            return;
        }
        for (final Uri uri : selectedItemList) {
            if (uri == null) {
                LogUtils.error("MessageCompose", "addUpdatedAttachmentList->uri is null.");
                continue;
            }
            // isFromClipboard is passed on as needCopy, so those adds accept files in the data
            // directory. A URI that fails to add has its HEIF conversion file deleted.
            boolean addResult = addAttachmentBySource(uri, isFromIntent, isFromClipboard);
            if (!addResult) {
                HeifImageUtils.deleteHeifFile(getApplicationContext(), uri.toString());
            }
        }

    }

    /**
     * Asks whether to convert HEIF images to JPEG. On confirmation the list is added on the UI
     * thread with needCopy set, so converted files stored in the data directory are accepted.
     */
    private void showHeifImageConvertDialog(final ArrayList<Uri> selectedItemList,
                                            final int heifImageCount, final boolean isFromIntent) {
        HeifImageUtils.showDialogForHeif2Jpeg(getActivity(),
                selectedItemList,
                heifImageCount,
                view -> {
                    runOnUiThread(() -> addUpdatedAttachmentList(selectedItemList, isFromIntent, true));
                });
    }

        /**
         * Counts HEIF images when the device supports them. With any found and external storage
         * not sandboxed, the conversion dialog takes over the list; otherwise the list is added
         * directly.
         */
        private void addAttachmentFromUriOrIntent(ArrayList<Uri> selectedItemList, boolean isFromIntent) {
            if (selectedItemList == null || selectedItemList.isEmpty()) {
            LogUtils.warn("MessageCompose", "addAttachmentFromUri->selectedItemList is null.");
                return;
            }
            int heifImageCount = HwUtils.isSupportHeif() ? HeifImageUtils.getHeifImageCount(mMessageComposeContext,
                    selectedItemList) : 0;
            if (heifImageCount > 0 && !HwUtils.isExternalStorageSandboxed()) {
                showHeifImageConvertDialog(selectedItemList, heifImageCount, isFromIntent);
            } else {
                addUpdatedAttachmentList(selectedItemList, isFromIntent, false);
            }
        }

    /**
     * Variant used for share intents: the third flag skips HEIF counting, so those URIs are added
     * directly. A null list is ignored, but an empty one passes through.
     */
    private void addAttachmentFromUriOrIntent(ArrayList<Uri> selectedItemList, boolean isFromIntent, boolean isFromClipboard) {
        if (selectedItemList == null) {
            LogUtils.warn("MessageCompose", "addAttachmentFromUri->selectedItemList is null.");
                return;
            }
        int heifImageCount = 0;
        if (!isFromClipboard) {
            heifImageCount = HwUtils.isSupportHeif() ? HeifImageUtils.getHeifImageCount(mMessageComposeContext,
                            selectedItemList) : 0;
                }
        if (heifImageCount > 0 && !HwUtils.isExternalStorageSandboxed()) {
            showHeifImageConvertDialog(selectedItemList, heifImageCount, isFromIntent);
        } else {
            addUpdatedAttachmentList(selectedItemList, isFromIntent, false);
        }
    }
    /**
     * Files in the app's data directory are refused with a toast unless needCopyDataFiles is set.
     */
    private boolean addAttachmentFromUri(final Uri uri, boolean needCopyDataFiles) {
        boolean result = false;
        if (uri != null) {
            if (!ComposeUtil.isFileAtDataDirectory(uri) || needCopyDataFiles) {
                result = addAttachment(loadAttachmentInfo(uri));
            } else {
                HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleCommand(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared URIs from this app's own provider are refused. vCards load with a progress dialog,
     * everything else loads quietly. Returns true when loading started, not when it succeeded.
     */
    private boolean addAttachmentFromSendIntent(Uri uri) {
        if ("content".equals(uri.getScheme())
            && "com.android.email.provider".equals(uri.getAuthority())) {
            HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
            return false;
        } else if ("text/x-vcard".equalsIgnoreCase(getContentResolver().getType(uri))) {
            new LoadAttachmentWithProgress(uri)
                    .executeParallel(new Void[0]);
            return true;
        } else {
            new LoadAttachmentTask(uri)
                    .executeParallel(new Void[0]);
            return true;
        }
    }

    /**
     * Builds one img tag per URI, each on its own line and sized to the editor width, with one
     * timestamp id shared by the whole batch, and inserts them into whichever editor has focus.
     * Nothing is inserted when neither editor is focused.
     */
    private void insertPicture(List<Uri> uriList) {
        String mAlt = getResources().getString(R.string.gallery);
        String id = "Hw" + System.currentTimeMillis();
        StringBuilder stringBuilder = new StringBuilder();
        for (Uri uri : uriList) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<br>");
            }
            stringBuilder.append("<br>" + "<img id=\""
                    + id + "\" style=\"max-width:" + getImageMaxWidth()
                    + ";height:auto\" src=\""
                    + uri + "\" tabindex=\"0\" alt=\"" + mAlt
                    + "\"/>");
        }
        if (mMessageHtmlContentView.isFocused()) {
            mMessageHtmlContentView.evaluateJavascript("javascript:insertPicture('"
                    + stringBuilder.toString() + "');", null);
            mMessageHtmlContentView.requestFocus();
            showSoftInputByHandler(mMessageHtmlContentView);
        }
        if (mQuotedText.isFocused()) {
            mQuotedText.evaluateJavascript("javascript:insertPicture('"
                    + stringBuilder.toString() + "');", null);
            mQuotedText.requestFocus();
            showSoftInputByHandler(mQuotedText);
        }
    }

    /**
     * Show soft input by Handler for gaining focus
     *
     * @param view where to show the soft input.
     */
    private void showSoftInputByHandler(final View view) {
        mHandler.post(() -> HwUtils.showSoftInput(MessageCompose.this, view));
    }

    private void processInlineImage() {
        mMessageHtmlContentView.loadUrl("javascript:deselectImage()");
        mMessageHtmlContentView.loadUrl("javascript:updateImageSize()");

        mQuotedText.loadUrl("javascript:deselectImage()");
        mQuotedText.loadUrl("javascript:updateImageSize()");
    }

    /**
     * Get the max width of images that can be inserted into the webview
     *
     * @return max width
     */
    public float getImageMaxWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float maxImgWidth;
        float viewWidth;
        float density = dm.density;
        Configuration config = getResources().getConfiguration();
        WebView editableWebView = mMessageHtmlContentView;
        if (mQuotedText.isFocused()) {
            editableWebView = mQuotedText;
        }
        // In landscape outside multi-window the root view's height is used instead of the editor
        // width. Example: width 1080 px, margin 48 px, density 3 gives (1080 - 96) / 3 = 328.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT || isInMultiWindowMode()) {
            viewWidth = editableWebView.getWidth();
        } else {
            viewWidth = mRootView.getHeight();
        }
        maxImgWidth = (viewWidth
                - getResources().
                getDimension(R.dimen.emui_dimens_element_horizontal_xlarge) * 2) /
                density;
        return maxImgWidth;
    }

    /**
     * Set it as true before processing image, and then when the processing is finished
     * use false to set it back.
     *
     * @param isProcessing set whether the Attachment is processing.
     */
    public void setImageProcessStatus(boolean isProcessing) {
        mIsProcessingImage = isProcessing;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("MessageCompose", "onActivityResult->Intent = " + data + ", resultCode = " +
                resultCode + ", requestCode = " + requestCode + ", Intent.getExtras() = " +
                (data != null ? data.getExtras() : "null"));

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Code 1 is the file pickers, 2 the camera, 3 and 6 the gallery
        // for attachments and for inline images, and 7 to 9 the contact pickers for To, Cc and
        // Bcc.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                        try {
                            addAttachmentFromUriOrIntent(
                                    getAttachmentUriFormIntent(data), false
                            );
                        } catch (Exception ex) {
                            LogUtils.error("MessageCompose",
                                    "onActivityResult->error in adding Attachment From Uri: ", ex);
                        }
                        break;

                    case 2:
                        ArrayList<Uri> list = CaptureImage.getCaptureAttachmentUri(getApplicationContext(), data);
                        addAttachmentFromUriOrIntent(list, false);
                        // Camera captures mark the draft changed here as well.
                        setMessageChanged(true);
                        break;
                    case 3:
                    case 6:
                        handleRequestGalleryImageResult(requestCode, data);
                        break;
                    case 7:
                        String[] recipients = getEmailAddressFromContacts(data);
                        mToView.batchAppend(recipients, true);
                        mToView.setFocusable(true);
                        mToView.requestFocus();
                        // Adding any contact to any row clears the no-recipients error, which
                        // always sits on the To field.
                        clearToViewErrorIfNeeded(recipients);
                        break;
                    case 8:
                        recipients = getEmailAddressFromContacts(data);
                        mCcView.batchAppend(recipients, true);
                        mCcView.setFocusable(true);
                        mCcView.requestFocus();
                        clearToViewErrorIfNeeded(recipients);
                        break;
                    case 9:
                        recipients = getEmailAddressFromContacts(data);
                        mBccView.batchAppend(recipients, true);
                        mBccView.setFocusable(true);
                        mBccView.requestFocus();
                        clearToViewErrorIfNeeded(recipients);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the URIs returned by a picker, logging rather than propagating any failure.
     */
    private void addAttachment(Intent data) {
        try {
            addAttachmentFromUriOrIntent(getAttachmentUriFormIntent(data), false);
        } catch (Exception ex) {
            LogUtils.error("MessageCompose", "onActivityResult->error in adding Attachment From Uri: ", ex);
        }
    }

    /**
     * Does nothing when no results arrived, when a rationale dialog is shown, or when a permission
     * was refused. Otherwise it resumes the action that asked: contacts 7 to 9, queued storage
     * work 200, gallery 211, web view image copy 213, send 202, save 203 and preview 204.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }
        if (PermissionUtils.showEmailRequestDialog(this, permissions, grantResults)
                || !PermissionUtils.isPermissionListGranted(permissions, this)) {
            LogUtils.info("MessageCompose", "permission is not granted");
            return;
        }
        switch (requestCode) {
            case 7:
            case 8:
            case 9:
                ComposeUtil.startContactsActivityForResult(this, requestCode, 20);
                break;
            case 200:
                redaStorage();
                break;
            case 211:
                getPictureFromGallery();
                break;
            case 213:
                if (mWebViewListener != null) {
                    mWebViewListener.onRequestPermissionsGranted(requestCode);
                }
                break;
            case 202:
                onSend();
                break;
            case 203:
                onSave();
                break;
            case 204:
                onOpenAttachmentClicked(mWantPreviewAttachemnt);
                mWantPreviewAttachemnt = null;
                break;
            default:
                break;
        }

    }

    /**
     * Runs everything waiting on storage permission: a remembered picker command, dropped URIs
     * (with data-directory copying allowed), and shared URIs. Each queue is cleared afterwards.
     */
    private void redaStorage() {
        if (mCurrentAttachmentPickCommand >= 1
                && mCurrentAttachmentPickCommand <= 6) {
            addAttachment(mCurrentAttachmentPickCommand);
            mCurrentAttachmentPickCommand = 0;
        }
        if (mUriListFromDrop.size() > 0) {
            for (int i = 0; i < mUriListFromDrop.size(); i++) {
                addAttachmentFromUri(mUriListFromDrop.get(i), true);
            }
            mUriListFromDrop.clear();
        }
        if (mAttachmentUriWaitToAdd.size() > 0) {
            for (int i = 0; i < mAttachmentUriWaitToAdd.size(); i++) {
                addAttachmentFromSendIntent(mAttachmentUriWaitToAdd.get(i));
            }
            mAttachmentUriWaitToAdd.clear();
        }
    }

    private void clearToViewErrorIfNeeded(String[] recipients) {
        if (mToView != null && recipients != null && recipients.length > 0) {
            mToView.setError(null);
        }
    }

    /**
     * collect email address from contacts
     *
     * @param data the intent from the picker.
     * @return String[] the email address array.
     */
    private String[] getEmailAddressFromContacts(Intent data) {
        LogUtils.debug("MessageCompose", "getEmailAddressFromContacts->collecting contacts");
        ArrayList<Uri> resultList = ComposeUtil.getContactsResultUriList(data);
        // The picked URIs share one base URI, and their ids are joined into a list for an IN
        // clause.
        String uri = ComposeUtil.getUriWithoutId(resultList);
        String ids = ComposeUtil.getContactsResultIds(resultList, uri);
        if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(ids)) {
            LogUtils.warn("MessageCompose", "getEmailAddressFromContacts->uri or ids is error,dataUri is " +
                    (TextUtils.isEmpty(uri) ? " empty " : uri)
                    + "ids is " + (TextUtils.isEmpty(ids) ? " empty " : ids));
            return new String[0];
        }
        return collectContactsAddresses(Uri.parse(uri), ids);
    }

    /**
     * Collect addresses of the picked contacts.
     *
     * @param uri contact uri
     * @param ids contact id with format as (id1,id2,id3...)
     */
    private String[] collectContactsAddresses(Uri uri, String ids) {
        if (TextUtils.isEmpty(ids)) {
            LogUtils.warn("MessageCompose", "collectContactsAddresses->param is invalid");
            return new String[0];
        }
        // Example selection: "_id in (3,7)" for two picked contacts.
        StringBuilder where = new StringBuilder(ContactsContract.Contacts._ID).append(" in ")
                .append(ids);

        ArrayList<String> list = collectContactsAddressesInner(uri, where.toString(), null);
        if (list == null) {
            return new String[0];
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Create contact Properties for adding collected contacts address into recipient.
     *
     * @param collectedEmailAddressList collected address List
     */
    private String[] collectContactsAddress(ArrayList<String> collectedEmailAddressList) {
        // Looks up typed mailto addresses in the contacts email data so known ones get display
        // names. Addresses without a match are appended unchanged, and if the lookup returns
        // nothing the original list is used.
        StringBuilder where = new StringBuilder();
        String selectionAddresses = ComposeUtil.getSelectionAddresses(collectedEmailAddressList);
        if (TextUtils.isEmpty(selectionAddresses)) {
            LogUtils.warn("MessageCompose", "collectContactsAddress->selectionAddresses is empty");
            return new String[0];
        }
        where.append(ContactsContract.CommonDataKinds.Email.DATA).append(" in ")
                .append(selectionAddresses);
        HashSet<String> existAddressSet = new HashSet<>();
        ArrayList<String> list = collectContactsAddressesInner(
                ContactsContract.Data.CONTENT_URI, where.toString(), existAddressSet);
        if (list == null) {
            list = collectedEmailAddressList;
        } else {
            for (String address : collectedEmailAddressList) {
                if (!existAddressSet.contains(address)) {
                    list.add(address);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns entries of the form quoted name followed by the address in angle brackets. Null on
     * bad input, an empty result or any error, and the cursor is closed on every path.
     * existAddressSet, when given, collects the matched addresses.
     */
    private ArrayList<String> collectContactsAddressesInner(Uri uri, String where,
                                                            HashSet<String> existAddressSet) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        if (uri == null || TextUtils.isEmpty(where)) {
            LogUtils.warn("MessageCompose", "collectContactsAddressesInner->param is invalid");
            return null;
        }
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
        };
        try {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            cursor = contentResolver.query(uri, projection, where, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String address = cursor.getString(0);
                String name = cursor.getString(1);
                if (null != name) {
                    if (name.contains("\"") || name.contains("\\")) {
                        // Example: a name containing a double quote or backslash between "a", "b"
                        // and "c" splits into those parts and is rebuilt as "abc" before quoting.
                        String temp[] = name.split("\"|\\\\");
                        StringBuffer buffer = new StringBuffer();
                        for (String s : temp) {
                            buffer.append(s);
                        }
                        name = buffer.toString();
                    }
                    name = "\"" + name + "\"";
                }
                list.add(name + "<" + address + ">");
                if (null != existAddressSet) {
                    existAddressSet.add(address);
                }
                cursor.moveToNext();
            }
        } catch (IllegalStateException | IllegalArgumentException | SQLException ex) {
            LogUtils.error("MessageCompose", "getEmailAddressFromContacts->ex:", ex);
            return null;
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "getEmailAddressFromContacts->e:", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.debug("MessageCompose", "getEmailAddressFromContacts->collecting contacts finished");
        return list;
    }

    private boolean includeQuotedText() {
        return mIncludeQuotedTextCheckBox.isChecked();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        handleCommand(id);
    }

    /**
     * Without contacts permission the request code doubles as the permission request code, so
     * onRequestPermissionsResult reopens the same picker.
     */
    protected void startContactsActivityForResult(final int requestCode, final int requestParams) {
        if (PermissionUtils.isContactsPermissionGranted(this)) {
            ComposeUtil.startContactsActivityForResult(this, requestCode, requestParams);
        } else {
            PermissionUtils.checkPermissions(this, PermissionUtils.getContactsPermissionsList(), requestCode);
        }
    }

    /**
     * Control the visibility of the quoted text views based on the include quoted text
     * checkbox state. Optionally marks the message as changed.
     */
    private void setIncludeQuotedText(boolean includeQuotedText, boolean updateCheckbox) {
        mIncludeQuotedTextCheckBox.setChecked(includeQuotedText);
        boolean showText;
        // When included, exactly one quote view shows: the plain edit when it has text, else the
        // web view.
        if (mQuotedTextEdit != null) {
            showText = !TextUtils.isEmpty(mQuotedTextEdit.getText().toString());
            mQuotedTextEdit.setVisibility(
                    (includeQuotedText && showText) ? View.VISIBLE : View.GONE);
        } else {
            showText = false;
        }
        if (mQuotedText != null) {
            mQuotedText.setVisibility(
                    (includeQuotedText && !showText) ? View.VISIBLE : View.GONE);
        }
        if (updateCheckbox) {
            setMessageChanged(true);
        }
    }

    /**
     * Removes the tagged attachment and deletes its data-security cache copy when unsaved. Its
     * HEIF file is deleted now, unless a saved draft still refers to it, in which case deletion
     * waits for the next send or save.
     */
    private void onDeleteAttachmentIconClicked(View view) {
        EmailContent.Attachment attachment = (EmailContent.Attachment) view.getTag();
        if (attachment != null) {
            deleteAttachment(mAttachments, attachment);
            if (DataSecUtil.isActiving() && !attachment.isSaved()
                    && attachment.getCachedFileUri() != null) {
                LogUtils.debug("MessageCompose", "onDeleteAttachmentIconClicked : start to delete " +
                        "attachment's cache file");
                DataSecUtil.deleteCacheFile(attachment.getCachedFileUri());
            }
            if (attachment.isSaved() || mSaveAttachments.contains(attachment)) {
                mDeletedHeifAttachment.add(attachment);
            } else {
                HeifImageUtils.deleteHeifFile(mMessageComposeContext,
                    attachment.mContentUri);
            }
        }
        updateAttachmentUi();
        setMessageChanged(true);
        mDraftNeedsSaving = true;
    }

    /**
     * Copies an attachment into shared storage only when external storage is mounted.
     */
    private void copyAttFormCacheToStorage(Context context, String cacheUri, String attName,
                                           String type) {
        if (HwUtils.isExternalStorageMounted() && cacheUri != null) {
            HwUtils.copyAttachmentFileToStorage(context, Uri.parse(cacheUri), attName, type);
        }
    }

    /**
     * Opens the attachment for preview, requesting storage permission first if needed.
     */
    private void onOpenAttachmentClicked(EmailContent.Attachment attachment) {
        if (attachment != null) {
            AttachmentInfo info = new AttachmentInfo(this, attachment);
            // Attachments blocked by policy only get an info dialog explaining why.
            if (!info.isAllowView()) {
                AttachmentInfoDialog dialog = AttachmentInfoDialog.newInstance(this,
                        info.getDenyFlags());
                HwUtils.showFragment(getFragmentManager(), dialog, null);
                return;
            }
            if (attachment.mContentUri == null) {
                HwUtils.showToastLong(mMessageComposeContext,
                        R.string.message_view_attachment_background_load_toast);
                return;
            }
            // APK attachments are not opened from here.
            if ("application/vnd.android.package-archive".equals(attachment.mMimeType)) {
                return;
            }

            final String[] requestPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ArrayList<EmailContent.Attachment> attachmentArrayList = new ArrayList<>();
            attachmentArrayList.add(attachment);
            if (!PermissionUtils.isPermissionListGranted(requestPermissions, this)
                    && AttachmentUtils.isNeesPermission(this.getApplicationContext(), attachmentArrayList)) {
                mWantPreviewAttachemnt = attachment;
                PermissionUtils.checkPermissions(this, requestPermissions, 204);
                return;
            }

            String contentUri = attachment.filterContentUri();
            try {
                // Provider attachments are copied once to external cache storage and opened from
                // that file path.
                if (attachment.mContentUri.contains("content://com.android.email.attachmentprovider")) {
                    String filePath = HwUtils.getAttPathInExternalCache(Uri.parse(attachment.mContentUri),
                            attachment.mFileName);
                    if (!HwUtils.isAttExistsInStorage(filePath)) {
                        copyAttFormCacheToStorage(mMessageComposeContext, contentUri,
                                attachment.mFileName,
                                HwUtils.getAttExtensionName(attachment.mFileName));
                    }
                    contentUri = "file:///" + filePath;
                }
                HwMultiWindowHelper.startActivityForMultiWindow(this,
                        AttachmentHelper.createViewAttachmentIntent(HwUtils.convertFileUriToContentUri(this,
                                Uri.parse(contentUri)), attachment.mMimeType, info.getName()));
            } catch (SecurityException se) {
                LogUtils.error("MessageCompose", "onOpenAttachmentClicked->There is no permission to open "
                        + "attachment.: " + se.getClass().getName());
            } catch (Exception ex) {
                LogUtils.error("MessageCompose", "onOpenAttachmentClicked->can't open attachment: "
                        + ex.getClass().getName());
            }
        }
    }

    /**
     * Removing a source attachment marks the attachment set dirty. Removing one already saved with
     * this draft queues its row for deletion in the next save. Every removed attachment is
     * remembered for cleanup of its resized and rotated copies.
     */
    private void deleteAttachment(List<EmailContent.Attachment> list, EmailContent.Attachment attachment) {
        if (mSourceAttachments.contains(attachment)) {
            mIsAttachmentDirty = true;
        }
        list.remove(attachment);
        mDeletedAttachment.add(attachment);
        if (attachment.mMessageKey == mDraft.mId && attachment.isSaved()) {
            mAttachmentToBeDeletedDelay.add(Long.valueOf(attachment.mId));
        }
        AccessibilityUtils.sendTalkBackEvent(this, getResources().getString(R.string.notification_action_undo_delete));
    }

    private void hideSoftInputFrame() {
        try {
            HwUtils.hideSoftInput(MessageCompose.this, MessageCompose.this.getCurrentFocus());
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "hideSoftInputFrame Unknown exception");
        }
    }

    /**
     * Shared by menu items and clicks. It returns false for ids it does not handle so the menu
     * falls back to the superclass. Send first asks for storage permission when the attachments
     * need it, and code 202 resumes onSend.
     */
    private boolean handleCommand(int id) {
        switch (id) {
            case android.R.id.home:
                hideSoftInputFrame();
                onBack(true);
                break;
            case R.id.send:
                String[] sendPermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                if (mAttachments != null && !mAttachments.isEmpty() && AttachmentUtils.isNeedPermissionOnlyForSend(
                        getApplicationContext(), mAttachments)
                        && !PermissionUtils.isPermissionListGranted(sendPermissions, this)) {
                    hideSoftInputFrame();
                    PermissionUtils.checkPermissions(this, sendPermissions, 202);
                } else {
                    onSend();
                }
                EmailBigDataReport.reportClickSendEmailEntry(0);
                break;
            case R.id.compose_chips_expender:
                setCcBccFromFiledsState();
                break;
            case R.id.include_quoted_text:
                if (mIncludeQuotedTextCheckBox != null) {
                    setIncludeQuotedText(mIncludeQuotedTextCheckBox.isChecked(), true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void setCcBccFromFiledsState() {
        if (mCcRow.getVisibility() == View.VISIBLE) {
            hideCcBccFields();
        } else {
            showCcBccFields();
        }
    }

    /**
     * Handle the Back action. If the message has been changed, onDiscard decides what happens to it;
     * otherwise the activity is closed.
     */
    private void onBack(boolean systemBack) {
        LogUtils.debug("MessageCompose", "onBack");
        // The field comparison runs first, so unsaved edits lead to the discard dialog instead of
        // a silent finish.
        setMessageChanged();
        if (mDraftNeedsSaving) {
            onDiscard();
        } else {
            finish();
        }
        if (isOpenedFromWithinApp()) {
            // Opened from inside the app, so we head back to the previous activity
            return;
        }
        // If opened from a widget or not via system back, head to the account inbox
        if (isOpenedFromWidget() || !systemBack) {
            if (mAccount != null) {
                try {
                    startActivity(SetupUtil.createOpenAccountInboxIntent(this, mAccount.mId));
                } catch (final ActivityNotFoundException | SecurityException e) {
                    LogUtils.warn("MessageCompose", "onBack->startActivity fail", e);
                }
            }
        }
        hideSoftInputIfNeed();
    }

    /**
     * Mark the message as changed if the recipients, quoted text, body or attachments differ from
     * their initial state.
     */
    private void setMessageChanged() {
        // Only ever sets the flag; it never clears an earlier change.
        if (!mToView.getText().toString().trim().equals(mInitialMessage.getTo().trim()) || !mCcView
                .getText().toString().trim().equals(mInitialMessage.getCc().trim())
                || isBccChanged()) {
            setMessageChanged(true);
        }

        if (isQuotedTextChanged()) {
            setMessageChanged(true);
        }
        if (mMessageHtmlContentView != null) {
            if (mMessageHtmlContentView.isBodyChanged()) {
                setMessageChanged(true);
            }
        }

        // Check if attachments are added
        if (isAttachmentChanged()) {
            setMessageChanged(true);
        }
    }

    /**
     * Compares counts, then content URIs position by position, against the snapshot taken after
     * loading.
     */
    private boolean isAttachmentChanged() {
        // Check if attachments are added, removed or changed
        if (mAttachments == null || mInitAttachments == null) {
            return false;
        }
        if (mAttachments.size() != mInitAttachments.size()) {
            return true;
        }
        for (int i = 0; i < mAttachments.size(); i++) {
            String mAttUri = mAttachments.get(i).getContentUri();
            if (mAttUri == null) {
                return false;
            }
            if (!mAttUri.equals(mInitAttachments.get(i).getContentUri())) {
                return true;
            }
        }
        return false;
    }

    private boolean isQuotedTextChanged() {
        return mQuotedText != null && mQuotedText.isBodyChanged();
    }

    /**
     * Set the action method.
     * <p>
     * onActionChanged -> processSourceMessage re-applies the source message for the new action.
     * Most of the work is in processSourceMessage, which handles the parsing of a source message
     * based on the requested action.
     *
     * @param action The new action method.
     */
    private void setAction(String action) {
        if (Objects.equal(action, mAction)) {
            return;

        }
        // The adapter shows download progress only in EDIT_DRAFT mode, so it needs the new action
        // before the list refreshes.
        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.setActionMode(action);
        }
        mAction = action;
        onActionChanged();
    }

    /**
     * Reapplies the source for the new mode without refilling the quote. Modes that carry
     * attachments add missing source attachments, and the others delete listed ones that share a
     * source file name. Listeners are off meanwhile, so the switch itself counts as a change only
     * when attachments changed.
     */
    private void onActionChanged() {
        if (!hasSourceMessage()) {
            return;
        }
        removeListeners();
        // Re-process the source message for the new action.
        processSourceMessage(mSource, mAccount, false);
        if (processSourceMessageAttachments(mAttachments, mSourceAttachments,
                isForward() || isReplyWithAttachment() || isReplyAllWithAttachment())) {
            updateAttachmentUi();
            setMessageChanged(true);
        }
        updateActionSelector();
        addListeners();
    }

    /**
     * Puts the mode name in the title view; the window title follows it only under TalkBack.
     */
    private void updateActionSelector() {
        String title = getActionDisplayValue(mAction);
        if (mComposeTitle != null) {
            mComposeTitle.setText(title);
        }
        updateTitleForTalkBack(title);
    }

    private void updateTitleForTalkBack(String title) {
        if (AccessibilityUtils.isTalkBackEnable(this) && !TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle(getString(R.string.compose));
        }
    }

    /**
     * Returns the string to display for the given action value.
     *
     * @param action The action value to generate a display string for
     * @return The display string (guaranteed non-null)
     */
    public String getActionDisplayValue(String action) {
        // The helpers check mAction; the action argument is consulted only for the compose case.
        if (isReply()) {
            return getString(R.string.reply);
        }
        if (isReplyAll()) {
            return getString(R.string.reply_all);
        }
        if (isForward()) {
            return getString(R.string.forward);
        }
        // Compose action, or opened from other apps or FA, shows the compose title
        if("com.android.email.intent.action.COMPOSE".equals(action)||isEnterFromOtherApps()||Utils.getIsEnterFromFa()){
            return  getString(R.string.compose);
        }
        LogUtils.warn("MessageCompose", "getActionPosition->Invalid action type for spinner");
        return "";
    }

    @VisibleForTesting
    void setInitialComposeText(CharSequence text, String signature) {
        setInitialComposeTextWithWebView(text, getAccountSignatureWithWebView(this, mAccount));
    }

    /**
     * Builds the initial body: optional text, five line breaks, then the signature, wrapped in a
     * right-to-left block when the signature is in a mirrored language. Non-empty text marks the
     * draft changed. The flag set here stops later paths from adding the signature again.
     */
    void setInitialComposeTextWithWebView(CharSequence text, String signature) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            sb.append("" + text.toString());
            setMessageChanged(true);
        }
        String content = sb.toString();

        content += "<br><br><br><br><br>";

        String signatureRTL = signature;
        if (!TextUtils.isEmpty(signatureRTL)) {
            if (ComposeUtil.isSignatureMirrorLanguage(signatureRTL)) {
                content += "<div style=\"direction: rtl; unicode-bidi: embed\">" + signatureRTL + "</div>";
            } else {
                content += signature;
            }
        }

        initAccountSignatureWithWebview = true;

        showHtmlContentView(content);
    }

    /**
     * Initialize the message fields from an Intent.
     * <p>
     * Values from the Intent are used to fill in the UI elements.
     */
    @VisibleForTesting
    private void initFromIntent(final Intent intent, CharSequence originalText) {
        // The account is resolved first because signatures and policy depend on it. Plain extras,
        // meeting-forward data and the customisation hooks follow, then body, mailto data,
        // attachments and focus in updateCustMessageCompose. Any failure finishes the screen.
        try {
            setAccount(intent);
            ArrayList<String> res = getExtra(intent);
            String meetingForward = SafeIntent.getStringExtra(intent, "meeting_forward");
            boolean isCalendarFwdEnabled = HwUtility.isCalendarFwdEnabled(mMessageComposeContext);
            // A meeting forward needs the "::meeting_forward::" marker and the calendar-forward
            // setting.
            boolean isMeetingForward = !TextUtils.isEmpty(meetingForward) && "::meeting_forward::".equals(meetingForward);
            boolean isCalendarFwd = isCalendarFwdEnabled && isMeetingForward;
            if (isCalendarFwd) {
                setMeetingForwardInfo(intent);
            }
            mCustMessageCompose.parseIntent(intent);
            mCustMessageCompose.updateCcFieldForEMLMessage(mCcRow);
            mCustMessageCompose.setMessageControls(res, mSubjectView, null, getAccountSignature(mAccount));
            updateCustMessageCompose(intent, originalText, res, isCalendarFwd);

            // Reports a widget launch or, otherwise, a launch with an account present.
            if (intent.getIntExtra("widget_enter_action", -1) != -1) {
                EmailBigDataReport.reportWidgetClick(intent);
            } else {
                EmailBigDataReport.reportData(1052, "{HASANYACCOUNT:%d}", 1);
            }
        } catch (BadParcelableException | IndexOutOfBoundsException e) {
            LogUtils.error("MessageCompose", "initFromIntent->exception: " + e.toString());
            finish();
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "initFromIntent->Unkown exception");
            finish();
        }
    }

    /**
     * Applies the intent's data URI, recipients, body, signature, notepad content and stream
     * attachments, then shows Cc and Bcc if filled, sets focus and marks loading done. mailto URIs
     * are parsed fully. For other schemes the scheme-specific part is read as comma-separated
     * addresses, except for the app's own ui authority.
     */
    private void updateCustMessageCompose(Intent intent, CharSequence originalText, ArrayList<String> res, boolean isCalendarFwd) {
        Uri dataUri = intent.getData();
        if (dataUri != null) {
            String scheme = dataUri.getScheme();
            if ("mailto".equals(scheme)) {
                initializeFromMailTo(dataUri.toString());
            } else {
                if ("ui.email2.android.com".equals(dataUri.getAuthority())) {
                    LogUtils.debug("MessageCompose", "initFromIntent -> do nothing");
                } else {
                    addAddressIfNeed(res, dataUri.getSchemeSpecificPart());
                }
            }
        }
        // To addresses from the extras and from the URI are added in one batch.
        mToView.batchAppend(res.toArray(new String[0]), true, true);
        if (!TextUtils.isEmpty(originalText) && !isCalendarFwd) {
            // EML reply and forward data goes to the history view; ordinary text becomes the body,
            // with the signature.
            if (mCustMessageCompose.setEmlReplyFwdData(originalText)) {
                mCustMessageCompose.setEmlHistoryView(mQuotedTextEdit,
                        mQuotedTextArea, mQuotedText, mIncludeQuotedTextCheckBox);
            } else {
                String signature = getAccountSignatureWithWebView(this, mAccount);
                setInitialComposeTextWithWebView(originalText, signature);
                RichSignatureHelper.updateInlineAttFromSignature(this, mAccount, mInlineAttachments, signature);
            }
        }
        if (!initAccountSignatureWithWebview) {
            String signature = getAccountSignatureWithWebView(this, mAccount);
            setInitialComposeTextWithWebView(null, signature);
            RichSignatureHelper.updateInlineAttFromSignature(
                    this, mAccount, mInlineAttachments, signature);
        }
        // Notepad adaption
        ArrayList<Uri> hwNotepadAttList = new ArrayList<Uri>();
        // Notepad shares carry their own attachment list, which replaces the stream extra.
        boolean isNotepadIntent = !TextUtils.isEmpty(HwNotpadUtils.getNotepadHtmlContent(intent)) ?
                true : false;
        hwNotepadAttList = HwNotpadUtils.getNotepadExtraAttachment(intent);

        if (Intent.ACTION_SEND.equals(mAction) && intent.hasExtra(Intent.EXTRA_STREAM)) {
            handleAttForSend(intent, hwNotepadAttList, isNotepadIntent);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(mAction)
                && intent.hasExtra(Intent.EXTRA_STREAM)) {
            handleAttForMultiSend(intent, hwNotepadAttList, isNotepadIntent);
        }
        mIsShowCcBccFields = SafeIntent.getBooleanExtra(intent, "isShowCcBccFields", false);
        showCcBccFieldsIfFilled();
        setNewMessageFocus();
        setMessageLoaded(true);
        mCustMessageCompose.updateMessageComposeTitle();
    }

    /**
     * Cc, Bcc and subject are filled directly; To addresses are returned so the caller can merge
     * them with URI addresses.
     */
    private ArrayList<String> getExtra(Intent intent) {
        ArrayList<String> res = new ArrayList<String>();
        // Use the fields found in the Intent to prefill as much as possible.
        final String[] tos = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_EMAIL);
        if (tos != null) {
            for (String to : tos) {
                res.add(to);
            }
        }
        final String[] ccs = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_CC);
        if (ccs != null) {
            mCcView.batchAppend(ccs, true);
        }
        final String[] bccs = SafeIntent.getStringArrayExtra(intent, Intent.EXTRA_BCC);
        if (bccs != null) {
            mBccView.batchAppend(bccs, true);
        }
        final String subject = SafeIntent.getStringExtra(intent, Intent.EXTRA_SUBJECT);
        if (subject != null) {
            mSubjectView.setText(subject);
        }
        return res;
    }

    /**
     * Takes at most 20 stream URIs, with a toast when more were shared. Data-directory files are
     * skipped with a single toast unless they are APK files.
     */
    private void handleAttForMultiSend(Intent intent, ArrayList<Uri> hwNotepadAttList,
            boolean isNotepadIntent) {
        if (isNotepadIntent) {
            LogUtils.info("MessageCompose", "ACTION_SEND_MULTIPLE-->hwNotepadAttList.size() = "
                    + hwNotepadAttList.size());
            addAttachmentFromUriOrIntent(hwNotepadAttList, true);
        } else {
            final List<? extends Parcelable> list = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                final int attachmentLimit = 20;
                List<? extends Parcelable> formattedList = list;
                if (formattedList.size() > attachmentLimit) {
                    formattedList = formattedList.subList(0, attachmentLimit);
                    HwUtils.showToast(mMessageComposeContext, mMessageComposeContext
                                    .getResources().getString(R.string.attachment_max_multipick_tip,
                                            attachmentLimit),
                            true);
                }
                boolean isPermissionDenied = false;
                // Handling attachments
                ArrayList<Uri> attachmentUris = new ArrayList<>();
                for (Parcelable parcelable : formattedList) {
                    final Uri uri = parcelable instanceof Uri ? (Uri) parcelable : null;
                    if (uri != null) {
                        if (ComposeUtil.isFileAtDataDirectory(uri) && !isApkFileUri(uri)) {
                            isPermissionDenied = true;
                            continue;
                        }
                        attachmentUris.add(uri);
                    }
                }
                if (attachmentUris.size() > 0) {
                    addAttachmentFromUriOrIntent(attachmentUris, true);
                }
                if (isPermissionDenied) {
                    HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
                }
            }
        }
    }

    /**
     * Handles a single stream URI. The "shareAttachmentFromEmail" extra, defaulting to true, is
     * passed as the third flag, which skips HEIF counting.
     */
    private void handleAttForSend(Intent intent, ArrayList<Uri> hwNotepadAttList,
            boolean isNotepadIntent) {
        final Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Handling attachments
        Uri att = extra instanceof Uri ? (Uri) extra : null;
        if (att != null) {
            if (ComposeUtil.isFileAtDataDirectory(att) && !isApkFileUri(att)) {
                HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
            } else {
                ArrayList<Uri> atts = new ArrayList<Uri>();
                atts.add(att);
                boolean needPermission = intent.getBooleanExtra("shareAttachmentFromEmail", true);
                if (isNotepadIntent) {
                    LogUtils.info("MessageCompose", "ACTION_SEND-->hwNotepadAttList.size() = "
                            + hwNotepadAttList.size());
                    addAttachmentFromUriOrIntent(hwNotepadAttList, true, needPermission);
                } else {
                    addAttachmentFromUriOrIntent(atts, true, needPermission);
                }
            }
        }
    }

    /**
     * Get text from Intent and fix text format as HTML if needed.
     *
     * @param intent The intent find text.
     * @return The string text, or empty string if no text found.
     */
    private String getExtraTextFromIntent(Intent intent) {
        String intentText = SafeIntent.getStringExtra(intent, Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(intentText)) {
            return "";
        }
        // Any type other than text/html is escaped so the text shows literally instead of being
        // parsed as markup. Text declared as text/html is sanitized.
        if (!"text/html".equalsIgnoreCase(intent.getType())) {
            return EmailHtmlUtil.escapeCharacterToDisplay(intentText);
        }
        return HtmlSanitizer.sanitizeHtml(intentText);
    }

    /**
     * Add the address to mailto list if it is valid.
     *
     * @param mailboxStringList The mailbox string list to add address.
     * @param addressString     The address string which may contains one or more mailbox.
     */
    private void addAddressIfNeed(ArrayList<String> mailboxStringList, String addressString) {
        if (addressString == null) {
            return;
        }
        String[] addressStringArray = addressString.split(",");
        for (String address : addressStringArray) {
            if (Address.isValidAddress(address)) {
                mailboxStringList.add(address);
            }
        }
    }

    private boolean isApkFileUri(Uri attUri) {
        return AttachmentUtils.isApkFileUri(attUri);
    }
    /**
     * When a uri is found, parse it and retrieve the message data pointed to.
     */
    private void initializeFromMailTo(String mailToString) {
        // We need to disguise this string as a URI in order to parse it
        Uri uri = Uri.parse("foo://" + mailToString);
        // Subject and body come from the query; the body is escaped and combined with the
        // signature. Recipients need contact lookups, so InitializeAddressesTask parses them in
        // the background.
        List<String> params = SecureUriUtils.getQueryParameters(uri, "subject");
        if (params.size() > 0) {
            mSubjectView.setText(params.get(0));
        }
        String signature;
        params = SecureUriUtils.getQueryParameters(uri, "body");
        if (params.size() > 0) {
            signature = getAccountSignatureWithWebView(this, mAccount);
            setInitialComposeTextWithWebView(
                    EmailHtmlUtil.escapeCharacterToDisplay(params.get(0)), signature);
            RichSignatureHelper.updateInlineAttFromSignature(
                    this, mAccount, mInlineAttachments, signature);
        }
        new InitializeAddressesTask(mailToString).executeParallel((Void) null);
    }

    /**
     * Decode value from url param format.
     *
     * @param value The value to be decoded.
     * @return The decoded string.
     * @throws UnsupportedEncodingException The exception.
     * @throws IllegalArgumentException     The exception.
     */
    private String decode(String value) throws UnsupportedEncodingException,
            IllegalArgumentException {
        return URLDecoder.decode(value, "UTF-8");
    }

    /**
     * Shows quoted content. HTML is preferred over text, has its style stripped when policy
     * forbids HTML display, loses script and iframe blocks, gets its blockquote tags adjusted, and
     * loads into the quote web view after layout. Plain text is escaped, and only a text-only
     * quote also goes into the plain edit view.
     */
    private void displayQuotedText(String text, String htmlText) {
        String addQuotedTextSource = text;
        boolean isHtmlContent = false;
        boolean isBodyEmpty = TextUtils.isEmpty(htmlText);
        if (!isBodyEmpty) {
            isHtmlContent = true;
            addQuotedTextSource = htmlText;
        }

        // Strip HTML styles when HTML display isn't allowed
        if (!isAllowHtmlDisplay() && !isBodyEmpty) {
            addQuotedTextSource = Utils.filterHtmlStyle(htmlText);
        }

        if (addQuotedTextSource == null) {
            LogUtils.error("MessageCompose", "displayQuotedText text is empty");
            return;
        }
        String existedQuotedText;
        if (!isHtmlContent) {
            existedQuotedText = EmailHtmlUtil.escapeCharacterToDisplay(addQuotedTextSource);
        } else {
            existedQuotedText = addQuotedTextSource;
        }
        mQuotedTextArea.setVisibility(View.VISIBLE);
        if (mQuotedText != null) {
            existedQuotedText = TextUtilities.excludeBlockquoteTag(QuotedTextOperations
                    .updateBlockquoteTag(removeOriginInvalidateCode(existedQuotedText)));

            final float density = getResources().getDisplayMetrics().density;

            String finalExistedQuotedText = existedQuotedText;
            mQuotedText.post(() -> {
                mQuotedText.loadSecureHtmlData(null, finalExistedQuotedText, "text/html", "utf-8",
                        null);
                if (HwUtils.isRunningLOrLater()) {
                    // The initial scale is the density as a percentage, e.g. density 2.75 gives
                    // 275.
                    mQuotedText.setInitialScale((int) Math.floor(density * 100));
                }
            });
        }

        if (mQuotedTextEdit != null && isBodyEmpty) {
            mQuotedTextEdit.setText(Html.fromHtml(existedQuotedText));
        }
    }

    /**
     * Reply goes to Reply-To, or to From when there is none. Reply all sends To the Reply-To and
     * From addresses plus the original To list, and Cc to the original Cc, each without the user's
     * own address or duplicates, compared case-insensitively. If nothing remains for To, the From
     * addresses are used.
     */
    @VisibleForTesting
    void setupAddressViews(EmailContent.Message refMessage, Account account, boolean replyAll) {
        // Clear the current addresses
        clearAddressViews();

        // Process To: addresses
        Address[] toAddresses = Address.fromHeader(refMessage.mReplyTo);
        Address[] ccAddresses = null;
        if (!replyAll) {
            if (toAddresses.length == 0) {
                // No Reply-To, reply to the sender
                toAddresses = Address.fromHeader(refMessage.mFrom);
            }
            for (Address address : toAddresses) {
                RecipientAddressUtils.updateAddressDisplayName(address);
            }
            mToView.addAddressesAndCommitChips(toAddresses, true);
        } else {
            // Process ReplyAll
            final String ourAddress = account.mEmailAddress;
            final HashMap<String, Address> replyToMap = new HashMap<>();
            if (toAddresses.length != 0) {
                // Remember the Reply-To addresses
                for (Address address : toAddresses) {
                    // Keys are lower-cased with the English locale so address matching is
                    // case-insensitive whatever the device locale.
                    replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);
                }
            }

            // Add the From: addresses
            toAddresses = Address.fromHeader(refMessage.mFrom);
            for (Address address : toAddresses) {
                // Do not add current user address or addresses already in the list
                if (!replyToMap.containsKey(address.getAddress().toLowerCase(Locale.ENGLISH))
                        && !address.getAddress().equalsIgnoreCase(ourAddress)) {
                    replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);
                }
            }
            Address[] replyToAddresses = getAddressesFromSourceMessage(refMessage.mTo,
                    ourAddress, replyToMap, true);
            if (replyToAddresses.length != 0) {
                toAddresses = replyToAddresses;
            }
            mToView.addAddressesAndCommitChips(toAddresses, true);

            ccAddresses = getAddressesFromSourceMessage(refMessage.mCc,
                    ourAddress, replyToMap, false);
            mCcView.addAddressesAndCommitChips(ccAddresses, true);
        }

        mInitialMessage.setTo(setInitialMessageAddress(toAddresses));
        mInitialMessage.setCc(setInitialMessageAddress(ccAddresses));

        showCcBccFieldsIfFilled();
    }

    /**
     * Returns the addresses for ReplyAll, filtering out the primary address and duplicates
     */
    private static Address[] getAddressesFromSourceMessage(String source, String primary,
        HashMap<String, Address> replyToMap, boolean replyToMapAdded) {
        ArrayList<Address> addressList = new ArrayList<>();
        final Address[] sourceAddresses = Address.fromHeader(source);
        // When asked, everything already in the map (Reply-To and From) is emitted first.
        if (replyToMapAdded) {
            for (Map.Entry<String, Address> entry : replyToMap.entrySet()) {
                Address replyToMapValue = entry.getValue();
                RecipientAddressUtils.updateAddressDisplayName(replyToMapValue);
                addressList.add(replyToMapValue);
            }
        }

        for (Address address : sourceAddresses) {
            //Make sure the source is not forwarding to their own account
            // and we do not add duplicates
            if (!address.getAddress().equalsIgnoreCase(primary)
                    && !replyToMap.containsKey(address.getAddress().toLowerCase(Locale.ENGLISH))) {
                RecipientAddressUtils.updateAddressDisplayName(address);
                // Adding to the map makes later calls, such as the Cc pass, skip addresses already
                // used for To.
                replyToMap.put(address.getAddress().toLowerCase(Locale.ENGLISH), address);

                addressList.add(address);
            }
        }
        return addressList.toArray(new Address[addressList.size()]);
    }

    private void clearAddressViews() {
        mToView.setText("");
        mCcView.setText("");
        mBccView.setText("");
    }

    /**
     * Fills the address, subject and quoted text fields from the source message for a reply or forward.
     */

    @VisibleForTesting
    void processSourceMessage(EmailContent.Message message, Account account, boolean bodyIsTruncated) {
        // A null subject is treated as empty, so the prefix is still added.
        String subject = message.mSubject;
        if (subject == null) {
            subject = "";
        }
        if ("com.android.email.intent.action.REPLY".equals(mAction)
                || "com.android.email.intent.action.REPLY_ALL".equals(mAction)) {
            // We're replying to an existing message
            setupAddressViews(message, account, "com.android.email.intent.action.REPLY_ALL".equals(mAction));
            subject = ComposeUtil.constructReplyForwardSubject(subject, getString(R.string.message_reply_ex));
            mSubjectView.setText(subject);
            // The flag only gates showing the quote; onActionChanged passes false so the quote
            // already on screen is kept.
            if (bodyIsTruncated) {
                displayQuotedText(message.mText, message.mHtml);
                setIncludeQuotedText(true, false);
            }
        } else if ("com.android.email.intent.action.FORWARD".equals(mAction)) {
            // Forward.
            clearAddressViews();
            subject = ComposeUtil.constructReplyForwardSubject(subject, getString(R.string.message_forward_ex));
            mSubjectView.setText(subject);
            if (bodyIsTruncated) {
                displayQuotedText(message.mText, message.mHtml);
                setIncludeQuotedText(true, false);
            }
        } else {
            LogUtils.warn("MessageCompose", "Unexpected action for a call to processSourceMessage" + mAction);
        }
        showCcBccFieldsIfFilled();
        setNewMessageFocus();
    }

    /**
     * Matches by file name only. With allowUnnamedAttachments, source attachments not already
     * listed and not inline images are appended. Without it, listed attachments sharing a source
     * name are deleted. Either way the result becomes the new change-detection snapshot. Returns
     * whether the list changed.
     */
    @VisibleForTesting
    boolean processSourceMessageAttachments(List<EmailContent.Attachment> attachments,
            List<EmailContent.Attachment> sourceAttachments, boolean allowUnnamedAttachments) {
        // Build & use a map of Attachments for quick & easy lookup
        HashMap<String, EmailContent.Attachment> nameOnlyMap = new HashMap<>();
        for (EmailContent.Attachment att : attachments) {
            nameOnlyMap.put(att.mFileName, att);
        }
        boolean haveAttachments = false;
        if (allowUnnamedAttachments) {
            // Add source attachments not already present, skipping inline images
            for (EmailContent.Attachment attachment : sourceAttachments) {
                if (!nameOnlyMap.containsKey(attachment.mFileName) &&
                        !AttachmentUtilities.isInlineImage(attachment.mContentId,attachment.mMimeType)) {
                    attachments.add(attachment);
                    haveAttachments = true;
                }
            }
        } else {
            // Delete the attachments whose names match a source attachment
            for (EmailContent.Attachment attachment : sourceAttachments) {
                if (nameOnlyMap.containsKey(attachment.mFileName)) {
                    deleteAttachment(attachments, nameOnlyMap.get(attachment.mFileName));
                    haveAttachments = true;
                }
            }
        }
        mInitAttachments.clear();
        mInitAttachments.addAll(attachments);
        return haveAttachments;
    }

    /**
     * Focus goes to the first thing still missing: To if it is empty, the subject if it is empty,
     * otherwise the body.
     */
    private void setNewMessageFocus() {
        if (mToRow.isEmpty()) {
            mToView.requestFocus();
        } else if (mSubjectView.length() == 0) {
            mSubjectView.requestFocus();
        } else if (mMessageHtmlContentView.getVisibility() == View.VISIBLE) {
            setMessageHtmlContentViewFocus();
        }
    }

    /**
     * Delayed by 200 ms. For replies it also refreshes the toolbar and, under TalkBack, moves
     * accessibility focus to the body another 200 ms later. The null checks cover a screen
     * destroyed during the delay.
     */
    private void setMessageHtmlContentViewFocus() {
        // Focus the body after a short delay
        mMessageHtmlContentView.postDelayed(() -> {
            if (mMessageHtmlContentView == null) {
                return;
            }
            mMessageHtmlContentView.requestFocus();
            if (isReply() || isReplyAll()) {
                mMessageHtmlContentView.needToUpdateToolbarState();
                if (AccessibilityUtils.isTalkBackEnable(MessageCompose.this)) {
                    mMessageHtmlContentView.postDelayed(() -> {
                        if (mMessageHtmlContentView != null) {
                            mMessageHtmlContentView
                                    .performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                        }
                    }, 200L);
                }
            }
        }, 200L);
    }

    private boolean isForward() {
        return "com.android.email.intent.action.FORWARD".equals(mAction);
    }

    private boolean isReplyWithAttachment() {
        return "com.android.email.intent.action.REPLY".equals(mAction) && mWithAttachment;
    }

    private boolean isReplyAllWithAttachment() {
        return "com.android.email.intent.action.REPLY_ALL".equals(mAction) && mWithAttachment;
    }

    private boolean isReply() {
        return "com.android.email.intent.action.REPLY".equals(mAction);
    }

    private boolean isReplyAll() {
        return "com.android.email.intent.action.REPLY_ALL".equals(mAction);
    }

    /**
     * Plain signature text, or null without an account.
     */
    private static String getAccountSignature(Account account) {
        return account == null ? null : account.mSignature;
    }

    /**
     * Signature HTML with its images pointing at local files.
     */
    private static String getAccountSignatureWithWebView(Context context, Account account) {
        return RichSignatureHelper.getImageSignatureWithLocalPath(context, account);
    }

    /**
     * A missing account leaves the current sender, since setAccount ignores null.
     */
    private void restoreAccountById(long accountId) {
        Account account = Account.restoreAccountWithId(this, accountId);
        setAccount(account);
    }

    /**
     * Plain substring test, so "img1" is found inside "cid:img1" and also inside "img10".
     */
    private static boolean isExistAttachementInBodyHtml(String bodyHtml, String imgRef) {
        if(TextUtils.isEmpty(bodyHtml) || TextUtils.isEmpty(imgRef)) {
            return false;
        }
        return bodyHtml.contains(imgRef);
    }

    /**
     * Plural string with the count, the total size and the account limit.
     */
    private String constructAttachemntsSummary() {
        Context context = getApplicationContext();
        if (context == null) {
            return "";
        }
        int totalAttachments = mAttachmentContentView.getCount();
        String totalAttachmentsSize = getFormatTotalAttachmentsSize();
        String maxAttachmentsSize = getFormatMaxAttachmentsSize();
        return ComposeUtil.safeGetString(context, R.plurals.total_attachments_info_compose,
                totalAttachments, totalAttachments, totalAttachmentsSize, maxAttachmentsSize);
    }

    private String getFormatTotalAttachmentsSize() {
        long totalAttachmentsSize = AttachmentUtils.getTotalAttachmentsSize(mAttachments);
        return AttachmentHelper.safeFormatSize(getApplicationContext(),
                totalAttachmentsSize, false);
    }

    private String getFormatMaxAttachmentsSize() {
        return AttachmentHelper.safeFormatSize(getApplicationContext(), mMaxAttachmentSize,
                true);
    }

    private void setAttachmentsSummaryVisibility(boolean visible) {
        mAttachmentsHeaderContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateAttachmentsListVisibility() {
        updateAttachmentsListVisibility(mAttachmentContentView.getVisibility() != View.VISIBLE);
    }

    private void updateAttachmentsListVisibility(boolean visible) {
        if (visible) {
            mAttachmentContentView.setVisibility(View.VISIBLE);
            mExpansionAttachmentBtn.setImageResource(R.drawable.ic_public_arrow_up);
            mExpansionAttachmentBtn
                .setContentDescription(getResources().getString(R.string.expand_completion_status));
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), getResources()
                    .getString(R.string.expand_completion_status) + getResources()
                    .getString(R.string.attachment_title));
        } else {
            mAttachmentContentView.setVisibility(View.GONE);
            mExpansionAttachmentBtn.setImageResource(R.drawable.ic_public_arrow_down);
            mExpansionAttachmentBtn
                .setContentDescription(getResources().getString(R.string.collapse_completion_status));
            AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), getResources()
                    .getString(R.string.collapse_completion_status) + getResources()
                    .getString(R.string.attachment_title));
        }
    }

    /**
     * The header appears from two attachments on, and the list is expanded on each refresh. One
     * attachment or none hides the header.
     */
    private void updateAttachmentsSummary() {
        if (mAttachmentContentView.getCount() >= 2) {
            setAttachmentsSummaryVisibility(true);
            String attachmentsSummary = constructAttachemntsSummary();
            mAttachmentsSummary.setText(attachmentsSummary);
            // Attachments count >= 2, set list view default expanded.
            updateAttachmentsListVisibility(true);
        } else {
            setAttachmentsSummaryVisibility(false);
        }
    }

    /**
     * An empty subject asks for confirmation first, and the dialog's send button resumes with the
     * image check; both parameters only travel through that dialog. Always returns true.
     */
    private boolean onSendWithSanityChecks(boolean isForwardSync, boolean isActivityTerminate) {
        if (isSubjectEmpty()) {
            showSendConfirmDialog(R.string.confirm_send_message_with_no_subject_new,
                    isForwardSync, isActivityTerminate);
            return true;
        }
        onSendWithCheckImageNeedResize();
        return true;
    }

    /**
     * A new account may have a smaller limit, so the over-limit toast is checked again before
     * refreshing.
     */
    private void onSenderAccountChanged() {
        if (isOutMaxAttachmentsSize()) {
            AttachmentUtils.showAttachmentsReachedLimitToast(mMessageComposeContext,
                    mMaxAttachmentSize);
        }
        updateAttachmentUi();
    }

    private boolean isOutMaxAttachmentsSize() {
        LogUtils.info("MessageCompose", "isOutMaxAttachmentsSize ->" + mMaxAttachmentSize);
        return AttachmentUtils.getTotalAttachmentsSize(mAttachments) > mMaxAttachmentSize;
    }

    private void showSendConfirmDialog(int messageId, boolean isForwardSync, boolean isActivityTerminate) {
        SendConfirmDialogFragment fragment =
                SendConfirmDialogFragment.newInstance(messageId, isForwardSync, isActivityTerminate);
        fragment.show(getFragmentManager(), "send confirm");
    }

    private void finishSendConfirmDialog(boolean isForwardSync, boolean isActivityTerminate) {
        onSendWithCheckImageNeedResize();
    }

    /**
     * While any chip row still resolves addresses, the send runs once after 500 ms without
     * checking the chips again.
     */
    private void onSendOrDelaySendMessage(int syncType) {
        if (mToView.isLoadingChips() || mCcView.isLoadingChips()
                || mBccView.isLoadingChips()) {
            LogUtils.debug("MessageCompose", "chips are loading, send delay 500ms");
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        onSendWithoutCheck(syncType);
                    }
                }
            }.sendEmptyMessageDelayed(1, 500);
        } else {
            onSendWithoutCheck(syncType);
        }
    }

    /**
     * syncType is the image quality: 0 and 100 mean no resizing, so the screen finishes at once.
     * Any other value keeps it open until the save task ends and exitCompose closes it.
     */
    private void onSendWithoutCheck(int syncType) {
        sendOrSaveMessage(true, syncType);
        setMessageChanged(false);
        hideSoftInputFrame();
        boolean isCompressionUp = syncType != 0 && syncType != 100;
        if (isCompressionUp) {
            LogUtils.info("MessageCompose", "Exit MessageCompose after the compression conversion is complete.");
        } else {
            finish();
        }
    }

    /**
     * Collects all image attachments and, among them, non-HEIF ones over 1048576 bytes. If any
     * need resizing, the quality dialog opens, and its choice calls onSendWithoutCheck; otherwise
     * the message is sent at quality 0.
     */
    private void onSendWithCheckImageNeedResize() {
        hideSoftInputFrame();
        mNeedResizedImageAttachment.clear();
        ArrayList<EmailContent.Attachment> needCompressImgAttachment = new ArrayList<>();
        if (mAttachments == null || mAttachments.size() == 0) {
            // Do nothing
        } else {
            for (EmailContent.Attachment attachment : mAttachments) {
                boolean isImageFile = !TextUtils.isEmpty(attachment.mMimeType)
                        && ImageUtil.isImage(attachment.mMimeType);

                if (isImageFile) {
                    needCompressImgAttachment.add(attachment);
                }
                String contentUri = attachment.filterContentUri();
                // An image without a URI still counts in the dialog totals but is never chosen for
                // resizing.
                if (TextUtils.isEmpty(contentUri)) {
                    continue;
                }
                String fileName = Utility.getContentFileName(this, Uri.parse(contentUri));
                boolean isHeifImg = HeifImageUtils.isHeifFormatImage(fileName);
                long maxSize = 1048576L;
                if (isImageFile && attachment.mSize > maxSize && !isHeifImg) {
                    mNeedResizedImageAttachment.add(attachment);
                }
            }
        }
        if (mNeedResizedImageAttachment.size() != 0) {
            // Ask whether to resize the large images before sending
            FragmentManager fragmentManager = getFragmentManager();
            HwUtils.showFragment(fragmentManager,
                    ResizeImageDialogFragment.newInstance(needCompressImgAttachment,
                            mNeedResizedImageAttachment), null);
        } else {
            onSendOrDelaySendMessage(0);
        }
    }

    /**
     * Returns whether the subject is blank.
     */
    public boolean isSubjectEmpty() {
        return TextUtils.getTrimmedLength(mSubjectView.getText()) == 0;
    }

    /**
     * The sender change marks the draft changed before setAccount replaces mAccount, because the
     * comparison needs the old account id.
     */
    private void onAccountSpinnerItemClicked(int position) {
        if (mSenders == null || position >= mSenders.size()) {
            return;
        }

        Account account = mSenders.get(position);
        modifySignatureIfNeeded(mAccount, account);
        if (mAccount != null && mAccount.mId != account.mId) {
            EmailBigDataReport.reportData(1090,"");
        }
        setMessageChangedAfterAccountChange(account);
        setAccount(account);
        onSenderAccountChanged();
    }

    private void setMessageChangedAfterAccountChange(Account account) {
        if (mAccount == null || account == null) {
            LogUtils.warn("MessageCompose", "setMessageChangedAfterAccountChange->mAccount or account is null.");
            return;
        }
        if (mAccount.mId != account.mId) {
            mDraftNeedsSaving = true;
        }
    }

    private void setMessageChangedAfterPriorityChange(boolean needSaving) {
        mDraftNeedsSaving = needSaving;
    }

    private void modifySignatureIfNeeded(Account oldAccount, Account account) {
        String oldSignature = getAccountSignature(oldAccount);
        String signature = getAccountSignature(account);
        if (oldSignature == null || signature == null) {
            LogUtils.error("MessageCompose","modifySignatureIfNeeded->oldSign or newSign is null." + (oldSignature == null) + (signature == null));
        }
    }

    /**
     * Appends a dragged chip to target row 0, 1 or 2. Cc and Bcc targets also expand the extra
     * rows.
     */
    @Override
    public void moveChipsTo(int currContainerType, Address address) {
        switch (currContainerType) {
            case 0:
                mToView.appendAndCommit(address.getDisplayString());
                showOrHideCcBccFields();
                mToView.requestFocus();
                break;
            case 1:
                mCcView.appendAndCommit(address.getDisplayString());
                showCcBccFields();
                mCcView.requestFocus();
                break;
            case 2:
                mBccView.appendAndCommit(address.getDisplayString());
                showCcBccFields();
                mBccView.requestFocus();
                break;
        }
    }

    /**
     * Records the focused view as a type code, 0 to 2 taken from the owning chips container, 3
     * subject, 5 body and -5 quote, plus the non-empty address lists. restoreAddressesAndFocus
     * reads the same keys.
     */
    private void saveAddressesAndFocus(Bundle map) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            int type = -1;
            switch (currentFocus.getId()) {
                case R.id.chips_edit:
                    // Walks up the view tree to the enclosing chips container to learn the row
                    // type.
                    ViewGroup parent = (ViewGroup) currentFocus.getParent();
                    while (parent != null) {
                        if (parent instanceof EmailChipsContainer) {
                            type = ((EmailChipsContainer) parent).getType();
                            break;
                        } else {
                            parent = (ViewGroup) parent.getParent();
                        }
                    }
                    break;
                case R.id.quoted_text:
                    type = -5;
                    break;
                case R.id.subject:
                    type = 3;
                    break;
                case R.id.message_compose_body_edit:
                    type = 5;
                    break;
                default:
                    break;
            }
            map.putInt("state_key_focus_view_type", type);
        }
        ArrayList<Address> toAdrs = mToRow != null ? mToRow.getAddresses() : null;
        if (toAdrs != null && !toAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_to_addresses", toAdrs);
        }
        ArrayList<Address> ccAdrs = mCcRow != null ? mCcRow.getAddresses() : null;
        if (ccAdrs != null && !ccAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_cc_addresses", ccAdrs);
        }
        ArrayList<Address> bccAdrs = mBccRow != null ? mBccRow.getAddresses() : null;
        if (bccAdrs != null && !bccAdrs.isEmpty()) {
            map.putParcelableArrayList("state_key_bcc_addresses", bccAdrs);
        }
    }

    /**
     * Restores the saved to/cc/bcc addresses and the focused view from the saved state.
     */
    private void restoreAddressesAndFocus(Bundle bundle) {
        ArrayList<?> toAddresses = bundle.getParcelableArrayList("state_key_to_addresses");
        if (toAddresses != null && !toAddresses.isEmpty()) {
            // Restored rows are shrunk to their collapsed chip form.
            mToRow.addAddressesAndCommitChips(toAddresses.toArray(new Address[toAddresses.size()]), false);
            mToRow.shrink();
        }
        ArrayList<?> ccAddresses = bundle.getParcelableArrayList("state_key_cc_addresses");
        if (ccAddresses != null && !ccAddresses.isEmpty()) {
            mCcRow.addAddressesAndCommitChips(ccAddresses.toArray(new Address[ccAddresses.size()]), false);
            mCcRow.shrink();
        }
        ArrayList<?> bccAddresses = bundle.getParcelableArrayList("state_key_bcc_addresses");
        if (bccAddresses != null && !bccAddresses.isEmpty()) {
            mBccRow.addAddressesAndCommitChips(bccAddresses.toArray(new Address[bccAddresses.size()]), false);
            mBccRow.shrink();
        }
        int focusViewType = bundle.getInt("state_key_focus_view_type", -1);
        View focusView = null;
        switch (focusViewType) {
            case -5:
                focusView = mQuotedText;
                break;
            case 5:
                focusView = mMessageHtmlContentView;
                break;
            case 0:
                focusView = mToView;
                break;
            case 1:
                focusView = mCcView;
                break;
            case 2:
                focusView = mBccView;
                break;
            case 3:
                focusView = mSubjectView;
                break;
            default:
                break;
        }
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed first so updated strings apply. Then padding, the editor menu
        // for the new orientation and the translate button are updated, and an open palette is
        // closed.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        if (null != mPanelPaddingController) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
        updateRichEditorMenuLayout(Utils.isInMultiWindowMode());
        setTranslateButtonVisibility();
        dismissPalettePopupWindow();
    }

    @Override
    public void finish() {
        // Search launches send the task to the background and finish there, before mIsSavetoDrafts
        // is cleared. Otherwise auto-save is turned off, and a launch flagged by
        // Utils.getIsEnterFromFa closes the whole affinity.
        try {
            final boolean isEnterFromGlobalSearch = Utils.getIsEnterFromGlobalSearch();
            final boolean isEnterFromHiViVoiceSearch = Utils.getIsEnterFromHiVoiceSearch();
            if (isEnterFromGlobalSearch || isEnterFromHiViVoiceSearch) {
                Utils.setIsEnterFromGlobalSearch(false);
                Utils.setIsEnterFromHiVoiceSearch(false);
                moveTaskToBack(true);
                super.finish();
                return;
            }
            mIsSavetoDrafts = false;
            if (Utils.getIsEnterFromFa()) {
                Utils.setIsEnterFromFa(false);
                finishAffinity();
            } else {
                super.finish();
            }
        } catch (BadParcelableException | SecurityException e) {
            LogUtils.error("MessageCompose", "finish->BadParcelableException: ", e);
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "finish->Unkown Exception: ", e);
        }
    }

    /**
     * Retry for URIs the normal loader failed on: converts to a documents UI URI and loads that.
     * Returns null when the conversion yields nothing new or throws.
     */
    private EmailContent.Attachment loadDocumentsUiAttachmentInfo(final Uri mInitialUri) {
        EmailContent.Attachment loadAttInfo = null;
        try {
            Uri documentsUri = DocumentsUIUtil.convertUri(MessageCompose.this, mInitialUri);
            if (null != documentsUri && !documentsUri.equals(mInitialUri)) {
                LogUtils.warn("MessageCompose", "loadDocumentsUiAttachmentInfo->conver uri to DocumentsUi Uri, and try again.");
                loadAttInfo = loadAttachmentInfo(documentsUri);
            }
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "loadDocumentsUiAttachmentInfo->failed.", e);
        }

        return loadAttInfo;
    }

    public void openRestoreAccountById(final long mAccountId) {
        restoreAccountById(mAccountId);
    }

    /**
     * Needs both the "sync_data2" id and a title. With them it stores the meeting info, makes the
     * intent text plus signature the body, and switches the sender asynchronously when a "FROM"
     * address is given.
     */
    private void setMeetingForwardInfo(Intent intent) {
        String meetingUid = SafeIntent.getStringExtra(intent, "sync_data2");
        String title = SafeIntent.getStringExtra(intent, Intent.EXTRA_TITLE);
        if (!TextUtils.isEmpty(meetingUid) && !TextUtils.isEmpty(title)) {
            mMeetingForward = new MeetingForwardInfo(meetingUid, title, "true");
        } else {
            LogUtils.debug("MessageCompose", "setMeetingForwardInfo-> not able to initialize the MeetingForwardInfo"
                    + " object. sync_data = " + meetingUid + " title = " + title);
            return;
        }
        String intentSubject = getExtraTextFromIntent(intent);
        String signature = getAccountSignatureWithWebView(this, mAccount);
        setInitialComposeTextWithWebView(intentSubject, signature);
        RichSignatureHelper.updateInlineAttFromSignature(this, mAccount, mInlineAttachments, signature);
        String fromAccount = SafeIntent.getStringExtra(intent, "FROM");
        if (!TextUtils.isEmpty(fromAccount)) {
            setSenderAccount(fromAccount);
        }
    }

    /**
     * Packs the meeting data only when a meeting forward was set up.
     */
    private void setMeetingForwardInfo(EmailContent.Message message) {
        if (mMeetingForward != null) {
            message.mMeetingInfo = mMeetingForward.pack();
        }
    }

    /**
     * Looks up the Exchange account of the given sender address in the background
     * and then sets it as the compose account.
     */
    private void setSenderAccount(final String fromAccount) {

        AsyncTask<Void, Void, Account> task = new AsyncTask<Void, Void, Account>() {
            Account account = null;

            @Override
            protected Account doInBackground(Void... params) {
                if (!TextUtils.isEmpty(fromAccount)) {
                    android.accounts.Account systemAccount = new android.accounts.Account(
                            fromAccount, "com.android.email.exchange");
                    account = Account.getExchangeAccount(mMessageComposeContext, systemAccount);
                }
                return account;
            }

            @Override
            protected void onPostExecute(Account result) {
                // A null result is ignored by setAccount, keeping the current sender.
                setAccount(result);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }
    /**
     * View, sendto, send, send-multiple and NFC actions count as launches from other apps, as do
     * meeting actions when the customisation is enabled.
     */
    private boolean isEnterFromOtherApps() {
        return Intent.ACTION_VIEW.equals(mAction) || Intent.ACTION_SENDTO
                .equals(mAction) || Intent.ACTION_SEND.equals(mAction) ||
                Intent.ACTION_SEND_MULTIPLE.equals(mAction) || (mCust.isCustEnable()
                && mCust.isEqualMeetingAction(mAction)) || NfcAdapter.ACTION_NDEF_DISCOVERED
                .equals(mAction);
    }

    /**
     * This method removes the origin unsafe html code.
     */
    public String removeOriginInvalidateCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        } else {
            //Remove js code
            String retContent = content.replaceAll("(?i)<script[\\s\\S]*?</script>", "");
            //Remove iframe code
            retContent = retContent.replaceAll("(?i)<iframe[\\s\\S]*?</iframe>", "");
            return retContent;
        }
    }

    /**
     * Spinner over mSenders' addresses in list order, so spinner positions map straight to
     * mSenders indexes.
     */
    private void inflateSenderView() {
        //inflate Sender SpinnerView
        mSenderSpinner = UiUtilities.getView(this, R.id.sender_address_spinner);
        CharSequence[] senderArray = getAllAccountsAddresses(mSenders);
        ArrayAdapter<CharSequence> aa = new SpinnerArrayAdapter<>(this, android.R.layout.simple_spinner_item, senderArray);
        int layout = Utils.isBigFontScale() ?
                R.layout.spinner_dropdown_item_large_font :
                android.R.layout.simple_spinner_dropdown_item;
        aa.setDropDownViewResource(layout);
        mSenderSpinner.setAdapter(aa);
        mSenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onAccountSpinnerItemClicked(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)  {
                //do nothing
            }
        });
    }

    private CharSequence[] getAllAccountsAddresses(ArrayList<Account> senders) {
        if (senders == null) {
            return new String[]{};
        }
        String[] accountAddresses = new String[senders.size()];
        int index = 0;
        for (Account account:senders) {
            accountAddresses[index]=account.mEmailAddress;
            index++;
        }
        return accountAddresses;
    }

    /**
     * Positions 1 and 2 are High and Low, each with an icon; anything else is Normal. A change
     * marks the draft dirty only after the first selection, since the spinner also reports its
     * initial position.
     */
    private void inflatePriorityView() {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        mPrioritySpinner = UiUtilities.getView(this, R.id.email_priority_spinner);
        ArrayAdapter<CharSequence> aa = SpinnerArrayAdapter.createFromResource(this,
                R.array.priority_spinner_item, android.R.layout.simple_spinner_item);
        int layout = Utils.isBigFontScale() ? R.layout.spinner_dropdown_item_large_font :
                android.R.layout.simple_spinner_dropdown_item;
        aa.setDropDownViewResource(layout);
        mPrioritySpinner.setAdapter(aa);
        mPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MessageCompose.this.mPos = position;
                mPriorityIcon = (ImageView) findViewById(R.id.email_priority_icon);
                boolean isFirstItem = TextUtils.isEmpty(mSelectedItem);
                String previousItemValue = mSelectedItem;
                switch (MessageCompose.this.mPos) {
                    case 1:
                        mPriorityIcon.setImageResource(R.drawable.ic_email_priority_high);
                        mPriorityIcon.setVisibility(View.VISIBLE);
                        mSelectedItem = "High";
                        break;
                    case 2:
                        mPriorityIcon.setImageResource(R.drawable.ic_email_priority_low);
                        mPriorityIcon.setVisibility(View.VISIBLE);
                        mSelectedItem = "Low";
                        break;
                    default:
                        mPriorityIcon.setVisibility(View.INVISIBLE);
                        mSelectedItem = "Normal";
                        break;
                }
                if (!isFirstItem && !(mSelectedItem.equalsIgnoreCase(previousItemValue))) {
                    setMessageChangedAfterPriorityChange(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });
    }

    private void setImportanceContainer() {
        LinearLayout priorityContainer = null;
        View importanceContainer = null;
        try {
            priorityContainer = UiUtilities.getView(this, R.id.importance_container);
            importanceContainer = UiUtilities.getView(this, R.id.priority_divider_line);
        } catch (IllegalArgumentException exception) {
            LogUtils.error("MessageCompose", "Exception in getting importance resource");
            return;
        }

        if (!SUPPORT_EMAIL_PRIORITY) {
            priorityContainer.setVisibility(View.GONE);
            importanceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stored importance 1 shows High, 5 shows Low, and anything else shows Normal.
     */
    private void setPriorityForDraftMessage(EmailContent.Message message) {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        int importance = message.mEmailPriority;
        if (importance == 1) {
            mPrioritySpinner.setSelection(1);
        } else if (importance == 5) {
            mPrioritySpinner.setSelection(2);
        } else {
            mPrioritySpinner.setSelection(0);
        }
    }

    /**
     * Reverse mapping: Normal 3, High 1, Low 5. With no selection yet, the message keeps its
     * stored value.
     */
    private void updateMessagePriority(EmailContent.Message message) {
        if (!SUPPORT_EMAIL_PRIORITY) {
            return;
        }
        if ("Normal".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 3;
        } else if ("High".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 1;
        } else if ("Low".equalsIgnoreCase(mSelectedItem)) {
            message.mEmailPriority = 5;
        } else {
            LogUtils.debug("MessageCompose", "updateMessagePriority -> do nothing");
        }
    }

    /**
     * Marks the conversation of a notification as read and cancels its notification.
     */
    private void clearConversationNotification(Context context, Intent intent) {
        // Only intents flagged as coming from a notification are handled, and only when they carry
        // a conversation.
        if (intent.getBooleanExtra("notification", false)) {
            com.android.mail.providers.Account account =
                    (com.android.mail.providers.Account) intent.getParcelableExtra("account");
            Folder folder = (Folder) intent.getParcelableExtra("extra-notification-folder");
            Conversation conversation = (Conversation) intent.getParcelableExtra("conversationUri");
            if (conversation != null) {
                NotificationUtils.markConversationAsReadAndSeen(context, conversation.uri);
                NotificationUtils.cancelNotification(context, (int) conversation.id);
                NotificationActionUtils.resendNotifications(context,
                        account == null ? null : account.uri,
                        folder != null ? folder.folderUri.fullUri : null, true);
            }
        }
    }

    @Override
    public void updateNewMessageFocus() {
        setNewMessageFocus();
    }

    /**
     * Looks at the trimmed raw text of each field, so a single typed character counts as a
     * recipient.
     */
    public boolean isAllAddressEmpty() {
        String mToAddress = mToView.getText().toString().trim();
        String mCcAddress = mCcView.getText().toString().trim();
        String mBccAddress = mBccView.getText().toString().trim();
        if (TextUtils.isEmpty(mToAddress) && TextUtils.isEmpty(mCcAddress) &&
                TextUtils.isEmpty(mBccAddress)) {
            LogUtils.warn("MessageCompose", "isAllAddressEmpty-->all addresses(to,cc,bcc) is empty");
            return true;
        }
        return false;
    }

    private boolean isDraftMessageAllAddressEmpty() {
        if (TextUtils.isEmpty(mInitialMessage.getTo())
                && TextUtils.isEmpty(mInitialMessage.getCc())
                && TextUtils.isEmpty(mInitialMessage.getBcc())) {
            LogUtils.warn("MessageCompose", "isDraftMessageAllAddressEmpty-->all addresses(to,cc,bcc) is empty");
            return true;
        }
        return false;
    }

    /**
     * Is displaying the Html file allowed by MDM policy
     * @return true if it is allowed, else false.
     */
    private boolean isAllowHtmlDisplay() {
        // HTML is allowed when MDM is off or no account is known yet.
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        if (mAccount == null) {
            return true;
        }
        return MdmPolicyManager.getInstance()
                .isAllowHtmlDisplay(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas);
    }

    /**
     * Forwarding is allowed outside forward mode, without an account, or when MDM is off.
     */
    private boolean isAllowForward() {
        if (!isForward()) {
            return true;
        }
        if (mAccount == null) {
            return true;
        }
        if (!MdmPolicyManager.emailMdmEnabled()) {
            return true;
        }
        return MdmPolicyManager.getInstance()
                .isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas);
    }

    @Override
    public boolean isCcBccFromLayoutVisible() {
        return mCcRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getCcChipsEditTextId() {
        return mCcChipsId;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Switches between the title-bar and portrait editor menus, and clears the quote's
        // selection on entering multi-window.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateRichEditorMenuLayout(isInMultiWindowMode);
        if (mQuotedText != null && isInMultiWindowMode) {
            mQuotedText.evaluateJavascript("javascript:window.getSelection().empty()", null);
        }
    }

    // Implementation of TranslateContentView.Callback.
    @Override
    public void processTranslate() {
        // Restricted devices dismiss the pane with a toast. Otherwise the button stays disabled
        // until onTranslateFinished, and the body HTML is requested before translating.
        if (AntiAttackHelper.isRestrictTranslation()) {
            mTranslateView.dismiss();
            String toastString = getResources().getString(R.string.translate_disable_toast);
            HwUtils.showToast(HwUtils.getAppContext(), toastString, true);
            return;
        }

        // When showing the translation pane, keyboard shall be hidden.
        hideSoftInputFrame();
        mTranslateButton.setEnabled(false);
        mTranslateView.showTranslateView(0);
        mMessageHtmlContentView.getHtmlByJs();

        mTranslateView.translateComposeAllText(null, mMessageHtmlContentView);
    }

    /**
     * Prefers the source language recorded for the message being replied to, then the user's
     * target language for composing, then the first list entry.
     */
    @Override
    public int getTargetLanguagePos(ArrayList<LocaleHelper.LocaleInfo> localeList) {
        TranslationPrefs prefs = TranslationPrefs.get(this.getApplicationContext());
        String srcLanguageWhenReply = prefs.getSrcLanguageWhenReply(this.mSourceMessageId);
        int targetPos = LocaleHelper.getTargetLanguagePos(localeList, srcLanguageWhenReply);

        if (targetPos == -1) {
            String targetLanguage = prefs.getTargetLanguageForEditMail();
            targetPos = LocaleHelper.getTargetLanguagePos(localeList, targetLanguage);
        }

        LogUtils.debug("MessageCompose", "getTargetLanguagePos targetPos: " + targetPos);
        // Get the first default language as target language.
        return ((targetPos == -1) ? 0 : targetPos);
    }

    // Implementation of TranslateContentView.Callback.
    @Override
    public void onTranslateFinished() {
        mTranslateButton.setEnabled(true);
    }

    /**
     * Line breaks become br tags and a leading br separates the translation. Backslashes are
     * escaped first, then double quotes and carriage returns, so the added escapes are not doubled
     * inside the double-quoted JavaScript literal.
     */
    @Override
    public void insertTranslatedContent(String data) {
        data = data.replace("\n", "<br>");
        // prepend "<br>" to the translated text
        data = "<br>" + data;
        LogUtils.debug("MessageCompose", "insertTranslatedContent->data: " + data);
        setMessageChanged(!TextUtils.isEmpty(data));
        // escape the text so it stays inside the JavaScript string literal
        String jsData = data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r");
        mMessageHtmlContentView.loadUrl("javascript:insertContent(\"" + jsData + "\" , 'INSERT_AT_END');");
        hideSoftInputFrame();
    }

    /**
     * Loads HTML into the body after filtering styles when policy forbids HTML display and after
     * removing script and iframe blocks. A null result loads nothing.
     */
    private void showHtmlContentView(String htmlText) {
        String mHtmlText = htmlText;
        // Filter mHtmlText as configured.
        if (!isAllowHtmlDisplay()) {
            mHtmlText = Utils.filterHtmlStyle(htmlText);
        }

        if (mHtmlText == null) {
            return;
        }

        htmlText = removeOriginInvalidateCode(mHtmlText);
        mMessageHtmlContentView.loadSecureHtmlData(null, htmlText, "text/html", "utf-8", null);

        // Avoid html elements(height, width) larger than webview screen.
        if (HwUtils.isRunningLOrLater()) {
            int scale = (int) Math.floor(mMessageComposeContext.getResources().getDisplayMetrics().density * 100);
            mMessageHtmlContentView.setInitialScale(scale);
        }
    }

    // Scrollview scrollby internal
    private static final int SCROLLVIEW_SCROLLBY_INTERNAL = 10;

    // handle scrollview callback message
    private static final int HANDLE_SCROLLVIEW_MSG = 123;

    /**
     * Collect the remaining inline pictures of the draft as attachments
     *
     * @param draftMsg draft message
     */
    private void handleRemainingInlineAttachment(EmailContent.Message draftMsg) {
        List<String> tempInlineImgPaths = new ArrayList<>();
        ArrayList<EmailContent.Attachment> inlineAtts = new ArrayList<>();

        // The shared path list keeps an image referenced in both body and quote from being added
        // twice.
        loadRemainingInlineAttInfo(tempInlineImgPaths, draftMsg.mHtml, inlineAtts);
        loadRemainingInlineAttInfo(tempInlineImgPaths, draftMsg.mHtmlReply, inlineAtts);
        draftMsg.mHtml = ComposeUtil.reconvertHtmlContent(draftMsg.mHtml, inlineAtts);
        draftMsg.mHtmlReply = ComposeUtil.reconvertHtmlContent(draftMsg.mHtmlReply, inlineAtts);
        // Each new inline attachment is saved with the draft once.
        for (EmailContent.Attachment inlineAtt : inlineAtts) {
            if (!mSaveAttachments.contains(inlineAtt)) {
                mSaveAttachments.add(inlineAtt);
            }
        }
    }

    /**
     * Finds img tags and their src values. Only local content URIs and rotated-picture paths not
     * seen before are loaded as attachments, each given a content id made from a prefix, the
     * current time and a counter. The outer pattern is greedy and may span several tags on one
     * line, so every src inside each match is checked.
     */
    private void loadRemainingInlineAttInfo(List<String> attInlinePaths, String htmlStr,
            ArrayList<EmailContent.Attachment> atts) {
        if (TextUtils.isEmpty(htmlStr)) {
            return;
        }

        Pattern pattern = Pattern.compile("<img\\s+.*src\\s*=\\s*\"([^\"]+)\".*>", Pattern.CASE_INSENSITIVE);
        Pattern tempPattern = Pattern.compile("(src\\s*)=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(htmlStr);
        EmailContent.Attachment inlineAtt = null;
        while (m.find()) {
            LogUtils.debug("MessageCompose", "handleResetInlineAttachment-->m.group() = " + m.group());
            Matcher tempM = tempPattern.matcher(m.group());
            int i = 0;
            while (tempM.find()) {
                String imgPath = tempM.group(2);
                LogUtils.debug("MessageCompose", "handleResetInlineAttachment-->imgPath = " + imgPath);
                if (!isLegalImageFilePath(imgPath) || attInlinePaths.contains(imgPath)) {
                    LogUtils.warn("MessageCompose",
                            "loadRemainingInlineAttInfo-->not legal imagePath or attInlinePaths has imagePath");
                    continue;
                }
                Uri inlineAttUri = Uri.parse(imgPath);
                attInlinePaths.add(imgPath);

                LogUtils.debug("MessageCompose", "loadRemainingInlineAttInfo-->imgPath(ready to add) = " + imgPath
                        + " inlineAttUri = " + inlineAttUri);
                inlineAtt = loadAttachmentInfo(inlineAttUri);
                if (inlineAtt == null) {
                    LogUtils.warn("MessageCompose", "loadRemainingInlineAttInfo-->inlineAtt == null");
                    continue;
                }
                inlineAtt.mContentId = "com_android_email_extra_" + System.currentTimeMillis() + i;
                LogUtils.debug("MessageCompose", "loadRemainingInlineAttInfo-->inlineAtt = " + inlineAtt.toString());
                atts.add(inlineAtt);
                i++;
            }

        }
    }

    /**
     * Determine whether the path is a local image that can be added as inline attachment
     *
     * @param imagePath picture path
     * @return true: content uri or rotated picture path  false: otherwise
     */
    private boolean isLegalImageFilePath(String imagePath) {
        boolean isLegalImagePath = false;
        if (TextUtils.isEmpty(imagePath)) {
        } else {
            String lowerCaseImagePath = imagePath.toLowerCase(Locale.ENGLISH);
            // Remote http sources and cid: references are left as they are.
            if (lowerCaseImagePath.startsWith("http") || lowerCaseImagePath.startsWith("cid:")) {
            } else if (lowerCaseImagePath.startsWith("content://")) {
                isLegalImagePath = true;
            } else if (ImageUtil.isRotatedPicPath(mMessageComposeContext, lowerCaseImagePath,
                    mAccount.getId())) {
                isLegalImagePath = true;
            }
        }
        return isLegalImagePath;
    }

    /**
     * Joins the bare addresses, each followed by ", ": two addresses give "a@x, b@y, ", and null
     * gives "".
     */
    private static String setInitialMessageAddress(Address[] to) {
        StringBuilder addr = new StringBuilder("");
        int length = (to == null) ? 0 : to.length;
        for (int i = 0; i < length; i++) {
            addr.append(to[i].getAddress());
            addr.append(", ");
        }
        return addr.toString();
    }

    public String getIntroText(EmailContent.Message message){
        return ComposeUtil.getIntroText(MessageCompose.this, message);
    }

    /**
     * Scroll the page and schedule the next scroll step
     */
    private void scrollView() {
        if (mScrollView == null) {
            return;
        }
        if (mIsUpScroll) {
            mScrollView.scrollBy(0, SCROLLVIEW_SCROLLBY_INTERNAL);
        } else {
            mScrollView.scrollBy(0, -SCROLLVIEW_SCROLLBY_INTERNAL);
        }
        if (mHandler != null) {
            // Re-posts itself every 4 ms, moving 10 px each step, until stopScroll removes the
            // message.
            mHandler.sendEmptyMessageDelayed(HANDLE_SCROLLVIEW_MSG, 4);
        }
    }

    private void stopScroll() {
        if (mHandler.hasMessages(HANDLE_SCROLLVIEW_MSG)) {
            mHandler.removeMessages(HANDLE_SCROLLVIEW_MSG);
        }
    }

    /**
     * Controls whether to scroll up or down
     *
     * @param location Location
     */
    private void handleLocation(float location) {
        // Within 200 px of the top the form scrolls one way, within 200 px of the bottom the
        // other, and in between scrolling stops. Example: height 1000 and y 900 is in the bottom
        // zone. A pending message means scrolling is already running, so no second loop starts.
        final int TRIGGER_HEIGHT = 200;
        if (location < TRIGGER_HEIGHT) {
            mIsUpScroll = false;
            //start scrolling
            if ((mHandler != null) && (!mHandler.hasMessages(HANDLE_SCROLLVIEW_MSG))) {
                scrollView();
            }
        } else if (mScrollView != null && mScrollView.getHeight() - location < TRIGGER_HEIGHT) {
            mIsUpScroll = true;
            //start scrolling
            if ((mHandler != null) && (!mHandler.hasMessages(HANDLE_SCROLLVIEW_MSG))) {
                scrollView();
            }
        } else {
            stopScroll();
        }
    }


    /**
     * Replace CID in the source attribute in HTML.
     *
     * @param originalContent Original content
     * @param cid             CID
     * @param encodedImgPath  Local path
     * @return Replaced HTML
     */
    private String replaceCidInSrc(String originalContent, String cid, String encodedImgPath) {
        // The attribute name and the cid: prefix match case-insensitively, while \Q and \E make
        // the content id match literally.
        String newContent = originalContent;
        // replace the cid in content
        newContent = newContent.replaceAll("\\s+(?i)src=\"cid(?-i):\\Q" + cid + "\\E\"",
                " src=\"" + encodedImgPath + "\"");

        return newContent;
    }

    /**
     * Replace the CID in the background attribute in HTML.
     *
     * @param originalContent Original content
     * @param cid             CID
     * @param encodedImgPath  Local path
     * @return Replaced HTML
     */
    private String replaceCidInBackground(String originalContent, String cid, String encodedImgPath) {
        // Same rewrite as replaceCidInSrc for background attributes.
        String newContent = originalContent;
        // replace the cid in content
        newContent = newContent.replaceAll("\\s+(?i)background=\"cid(?-i):\\Q" + cid + "\\E\"",
                " background=\"" + encodedImgPath + "\"");

        return newContent;
    }

    /**
     * Replace URI in the SRC tag of HTML
     *
     * @param originalContent Original content
     * @param cid             CID
     * @param imgPath         Local path
     * @return Replaced HTML
     */
    private String replaceUriInSrc(String originalContent, String cid, String imgPath) {
        // Inverse of replaceCidInSrc, used before saving. '$' in the content id is escaped because
        // it would otherwise be read as a group reference in the replacement.
        String newContent = originalContent;
        // replace the uri in content
        newContent = newContent.replaceAll(" src=\"" + imgPath + "\"",
                " src=\"cid:" + cid.replaceAll("\\$", "\\\\\\$") + "\"");

        return newContent;
    }

    /**
     * Replace URI in the background tag of HTML
     *
     * @param originalContent Original content
     * @param cid             CID
     * @param imgPath         Local path
     * @return Replaced HTML
     */
    private String replaceUriInBackground(String originalContent, String cid, String imgPath) {
        // Same inverse rewrite for background attributes.
        String newContent = originalContent;
        // replace the uri in content
        newContent = newContent.replaceAll(" background=\"" + imgPath + "\"",
                " background=\"cid:" + cid.replaceAll("\\$", "\\\\\\$") + "\"");

        return newContent;

    }

    /**
     * Hide the input method when it is not hidden.
     */
    private void hideSoftInputIfNeed() {
        if (mQuotedText != null && mQuotedText.hasFocus()) {
            LogUtils.info("MessageCompose", "hideSoftInputIfNeed-->mQuotedText.hideSoftInput");
            HwUtils.hideSoftInput(MessageCompose.this, mQuotedText);
        }
        if (mMessageHtmlContentView != null && mMessageHtmlContentView.hasFocus()) {
            LogUtils.info("MessageCompose", "hideSoftInputIfNeed-->mMessageHtmlContentView.hideSoftInput");
            HwUtils.hideSoftInput(MessageCompose.this, mMessageHtmlContentView);
        }
    }

    /**
     * Handle screen focus
     *
     * @param hasFocus focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mMessageHtmlContentView != null) {
            mMessageHtmlContentView.setWindowFocused(hasFocus);
        }
        if (mQuotedText != null) {
            mQuotedText.setWindowFocused(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * With the always-Bcc-self preference, keeps the sender in Bcc across account switches: the
     * previous sender's entry is removed, the new one is added if missing, and the Bcc row is
     * rebuilt. mBccSelfRecord holds the last address added, so repeating that account skips the
     * work.
     */
    private void setBccToSelf(Account realAccount) {
        String selfAccount = mAccount.getEmailAddress();
        if (mIsAlwaysBccSelf && (!mBccSelfRecord.equals(selfAccount))) {
            String realSelfAccount = "";
            if (realAccount != null) {
                realSelfAccount = realAccount.getEmailAddress();
            }
            int bccIndexRemove = -1;
            boolean bccSelfExistFlag = false;
            // Works on a copy so the row can be cleared and refilled from it.
            ArrayList<Address> bccList = (ArrayList<Address>) mBccRow.getAddresses().clone();
            int bccListLength = bccList.size();
            for (int i = 0; i < bccListLength; i++) {
                if (!TextUtils.isEmpty(realSelfAccount)
                        && bccList.get(i).getAddress().equals(realSelfAccount)) {
                    // Find out the index of the bcc which we want to remove.
                    bccIndexRemove = i;
                }
                if (bccList.get(i).getAddress().equals(selfAccount)) {
                    // Find out the bcc which is same as the new signature account.
                    bccSelfExistFlag = true;
                }
            }
            if (bccIndexRemove >= 0) {
                // If original bcc contains the self account, remove it.
                bccList.remove(bccList.get(bccIndexRemove));
            }
            if (!bccSelfExistFlag) {
                // If the new signature account's address doesn't exist in bcc, add into it.
                mBccSelfRecord = selfAccount;
                String senderName = mAccount.getSenderName();
                Address selfAddr = new Address(selfAccount, senderName);
                bccList.add(selfAddr);
            }

            mBccRow.clearAddress();
            Address[] bccListNew = new Address[bccList.size()];
            bccListNew = bccList.toArray(bccListNew);
            mBccView.addAddressesAndCommitChips(bccListNew, true);
            setNewMessageFocus();
        }
    }

    /**
     * With Bcc-self on, the Bcc counts as unchanged when, with commas removed, it is exactly the
     * sender's address. Without it the text is compared with the initial Bcc.
     */
    private boolean isBccChanged() {
        String bccViewStr = mBccView.getText().toString().trim();

        if (mIsAlwaysBccSelf) {
            if (mAccount == null) {
                LogUtils.warn("MessageCompose", "isBccChanged -> mAccount is null");
            }
            if (mAccount == null || bccViewStr.replace(",", "").equals(mAccount.getEmailAddress())) {
                return false;
            } else {
                return true;
            }
        } else {
            return !(bccViewStr.equals(mInitialMessage.getBcc().trim()));
        }
    }

    /**
     * Acts on whichever editor has focus, the body or the quote.
     */
    @Override
    public void onUndoMenuSelected() {
        if (mMessageHtmlContentView.isFocused()) {
            mMessageHtmlContentView.onUndo();
        }
        if (mQuotedText.isFocused()) {
            mQuotedText.onUndo();
        }
    }

    @Override
    public void onRedoMenuSelected() {
        if (mMessageHtmlContentView.isFocused()) {
            mMessageHtmlContentView.onRedo();
        }
        if (mQuotedText.isFocused()) {
            mQuotedText.onRedo();
        }
    }

    @Override
    public void onTextFormatMenuSelected() {
        // show EditorTextFormatMenu
        if (mEditorTextFormatMenu.getVisibility() != View.VISIBLE) {
            mEditorTextFormatMenu.setVisibility(View.VISIBLE);
            mEditorTextFormatMenu.updateBorderVisibleState();
            setTextStyleMenuSelected(true);
        } else {
            mEditorTextFormatMenu.setVisibility(View.GONE);
            setTextStyleMenuSelected(false);
        }
    }

    /**
     * Both menus are kept in the same state, so switching orientation shows the right selection.
     */
    private void setTextStyleMenuSelected(boolean isSelected) {
        mEditorMainMenu.setTextStyleMenuSelected(isSelected);
        mEditorMainMenuForLand.setTextStyleMenuSelected(isSelected);
    }

    @Override
    public void changeRichTextColor(String hexColor) {
        if (mMessageHtmlContentView.isFocused()) {
            mMessageHtmlContentView.changeForeColor(hexColor);
        }
        if (mQuotedText.isFocused()) {
            mQuotedText.changeForeColor(hexColor);
        }
    }

    @Override
    public void updateFontColorBarImage(int prestrainColorIndex) {
        mEditorTextFormatMenu.updateFontColorBarImage(prestrainColorIndex);
        dismissPalettePopupWindow();
    }

    @Override
    public int findFontColorBarSelectedImage() {
        return mEditorTextFormatMenu.findFontColorBarSelectedImage();
    }

    /**
     * Toggles the palette: a call while it is showing closes it. The popup is placed at the
     * anchor's window position minus the resource offsets, aligned to the end in right-to-left
     * languages.
     */
    @Override
    public void initPalettePopupWindow(View anchor, int layoutId) {
        if (anchor == null) {
            return;
        }

        if (mPalettePopupWindow != null && mPalettePopupWindow.isShowing()) {
            mPalettePopupWindow.dismiss();
            mPalettePopupWindow = null;
            return;
        }

        mPalettePopupWindow = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        View editorPallete = inflater.inflate(layoutId, null, false);
        if (editorPallete instanceof ColorPalette) {
            mColorPalette = (ColorPalette) editorPallete;
            mColorPalette.setCallback(this);
            mColorPalette.initialSelectedState();
        }

        mPalettePopupWindow = new PopupWindow(editorPallete, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPalettePopupWindow.setOutsideTouchable(true);

        int offsetX = getResources().getDimensionPixelSize(R.dimen.editor_color_popup_offset_x);
        int offsetY = getResources().getDimensionPixelSize(R.dimen.editor_color_popup_offset_y);
        int[] anchorLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        int gravity = CommonHelper.isDeviceUsingRtlLanguage(this) ? Gravity.TOP | Gravity.END : Gravity.TOP
                | Gravity.START;
        mPalettePopupWindow.showAtLocation(anchor, gravity, anchorLocation[0] - offsetX, anchorLocation[1] - offsetY);
    }

    @Override
    public void updateRichEditorMenu() {
        setTextStyleMenuSelected(false);
    }

    @Override
    public void onInlineImageMenuSelected() {
        getPictureFromGallery();
    }

    /**
     * Get picture from gallery
     */
    private void getPictureFromGallery() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        if (!PermissionUtils.isPermissionListGranted(permissions, getApplicationContext())) {
            // Request 211 opens the gallery again once it is granted.
            requestPermissions(permissions, 211);
        } else {
            EditorUtils.getPictureFromGallery(MessageCompose.this);
        }
    }

    /**
     * Switch rich text editing menu
     */
    private void updateRichEditorMenuLayout(boolean is2in1) {
        if (mEditorMainMenu == null || mEditorMainMenuForLand == null) {
            LogUtils.warn("MessageCompose", "updateRichEditorMenuLayout: EditorMainMenu is null!");
            return;
        }

        // is2in1 is the multi-window state. Only a menu that is currently visible is swapped, and
        // the stored flag restores its button states.
        if (HwUtils.isOrientationLandscape(getResources()) && !is2in1) {
            // when in Orientation Landscape, replace main menu with the landscape menu
            if (mEditorMainMenu.getVisibility() == View.VISIBLE) {
                mEditorMainMenu.setVisibility(View.GONE);
                // Show New LandScape EditorMainMenu
                mEditorMainMenuForLand.setVisibility(View.VISIBLE);
                mEditorMainMenuForLand.updateMenuState(this.mUpdateMenuStateFlag);
            }
        } else {
            // when in PORTRAIT Orientation,show the main menu
            if (mEditorMainMenuForLand.getVisibility() == View.VISIBLE) {
                mEditorMainMenuForLand.setVisibility(View.GONE);
                // Show New Protrait EditorMainMenu
                mEditorMainMenu.setVisibility(View.VISIBLE);
                mEditorMainMenu.updateMenuState(this.mUpdateMenuStateFlag);
            }
        }
        if (mEditorTextFormatMenu != null) {
            mEditorTextFormatMenu.updateBorderVisibleState();
        }
    }

    /**
     * Set translation button is visible
     */
    private void setTranslateButtonVisibility() {
        if (mTranslateButton == null) {
            LogUtils.warn("MessageCompose", "setTranslateButtonVisibility: mTranslateButton is null!");
            return;
        }
        // If it is support translate feature.
        if (TranslationUtils.showTranslate(this)) {
            // Hide the translate button in multi-window mode
            if (HwMultiWindowHelper.isInMultiWindowMode(this)) {
                mTranslateButton.setVisibility(View.GONE);
            } else {
                mTranslateButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Translate feature not supported, hide the translate button
            mTranslateButton.setVisibility(View.GONE);
        }
    }

    private void dismissPalettePopupWindow() {
        if (mPalettePopupWindow != null && mPalettePopupWindow.isShowing()) {
            mPalettePopupWindow.dismiss();
            mPalettePopupWindow = null;
        }
    }

    /**
     * Handle obtain picture from the corresponding result
     *
     * @param requestCode Application requests
     * @param data        Return data
     */
    private void handleRequestGalleryImageResult(int requestCode, Intent data) {
        ArrayList<Uri> attachmentUriList = getAttachmentUriFormIntent(data);
        if (attachmentUriList.isEmpty()) {
            return;
        }

        // 1: insert as inline picture, 0: add as attachment
        int mediaType = 0;
        // Request 6 inserts inline. Only the first URI is checked here, for support and the
        // 20971520-byte limit; every URI is checked again after rotation.
        if (requestCode == 6) {
            // check the picture whether support or not and check the picture Size
            Uri imgUri = attachmentUriList.get(0);
            if (imgUri == null) {
                LogUtils.error("MessageCompose", "handleRequestGalleryImageResult uri is null");
                return;
            }
            if (!EditableWebViewUtils.isImageAvailable(this, imgUri)) {
                HwUtils.showToastShort(this, R.string.file_not_support);
                return;
            }

            if (com.huawei.mail.conversation.AttachmentHelper.getFileSizeFromUri(this, imgUri, 20971520)
                    >= 20971520L) {
                HwUtils.showToastShort(this, R.string.email_compose_inline_image_max_toast);
                return;
            }
            mediaType = 1;
        }
        // The progress dialog stays until the rotation task reports back or the timeout closes it.
        mAddImageAttProgressDialog = ImageUtil.initProgressDialog(this, mProgressDlgTimeoutCallback,
                R.string.loading_conversation);
        new ImageUtil.LoadRotatedImageTask(mMessageComposeContext, mediaType, mAccount.getId(), attachmentUriList,
                MessageCompose.this).execute();
    }

    private void closeAddRotatedPicAttDialog() {
        if (mAddImageAttProgressDialog != null && mAddImageAttProgressDialog.isShowing()) {
            mAddImageAttProgressDialog.dismiss();
        }
        mAddImageAttProgressDialog = null;
    }

    /**
     * Removes the timeout, closes the dialog and, if the screen still exists, either inserts
     * images under 20971520 bytes inline, with a toast if any were too big, or adds the URIs as
     * attachments, depending on mediaType.
     */
    @Override
    public void onRotatedImageTaskCompleted(ArrayList<Uri> rotatedUris, int mediaType) {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
        if (rotatedUris == null) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            LogUtils.warn("MessageCompose", "onRotatedImageCompleted activity is invalid");
            return;
        }
        switch (mediaType) {
            case 1:
                // insert as inline pictures
                if (rotatedUris.size() > 0) {
                    List<Uri> correctImages = new ArrayList<>();
                    boolean isLimitPicSize = false;
                    for (Uri attachmentUri : rotatedUris) {
                        if (com.huawei.mail.conversation.AttachmentHelper.getFileSizeFromUri(this, attachmentUri,
                                20971520) >= 20971520L) {
                            isLimitPicSize = true;
                        } else {
                            correctImages.add(attachmentUri);
                        }
                    }
                    if (isLimitPicSize) {
                        HwUtils.showToastShort(this, R.string.email_compose_inline_image_max_toast);
                    }
                    insertPicture(correctImages);
                } else {
                    LogUtils.warn("MessageCompose", "onRotatedImageCompleted insert picture failed");
                }
                break;
            case 0:
                // add as attachments
                addAttachmentFromUriOrIntent(rotatedUris, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRotatedImageTaskCancel() {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
    }

    /**
     * Only the selected row shows its add icon and is not clickable. 1 is Cc, 2 is Bcc, anything
     * else To.
     */
    @Override
    public void showOrHideChipsAddIcon(int clickedRow) {
        switch (clickedRow) {
            case 1:
                // Cc row clicked
                mToRow.setClickable(true);
                mCcRow.setClickable(false);
                mBccRow.setClickable(true);

                mToRow.hideChipsAddIcon();
                mCcRow.showChipsAddIcon();
                mBccRow.hideChipsAddIcon();
                break;
            case 2:
                // Bcc row clicked
                mToRow.setClickable(true);
                mCcRow.setClickable(true);
                mBccRow.setClickable(false);

                mToRow.hideChipsAddIcon();
                mCcRow.hideChipsAddIcon();
                mBccRow.showChipsAddIcon();
                break;
            default:
                mToRow.setClickable(false);
                mCcRow.setClickable(true);
                mBccRow.setClickable(true);

                mToRow.showChipsAddIcon();
                mCcRow.hideChipsAddIcon();
                mBccRow.hideChipsAddIcon();
                break;
        }
    }

    /**
     * Rows become clickable again only when no recipient field has focus.
     */
    @Override
    public void resetRowEnabled() {
        if(!(mToView.hasFocus() || mCcView.hasFocus() ||mBccView.hasFocus())){
            mToRow.setClickable(true);
            mCcRow.setClickable(true);
            mBccRow.setClickable(true);
        }
    }

    /**
     * Translation expand and dismiss events need no handling on this screen.
     */
    @Override
    public void onExpandOrCollapseTranslation(boolean isExpand) {
    }

    @Override
    public void onTranslateViewDismiss() {
    }

    @Override
    public void onLoaderReset(Loader<List<EmailContent.Attachment>> loader) {

    }

    @Override
    public void showOrHideAddGroupButton(boolean isShow, boolean isForce) {
    }

    @Override
    public void shrinkCcField() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Handles pasted images for request code 1 only: it toasts for oversized ones, reports
     * failures, and inserts the rest inline.
     */
    @Override
    public void onClipboardImageTaskCompleted(ArrayList<Uri> tempClipboardUriList,
            int requestCode, ArrayList<Uri> uriListBeyondLimit, ArrayList<Uri> failedUriList) {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
        if (isFinishing() || isDestroyed()){
            LogUtils.warn("MessageCompose","onClipboardImageTaskCompleted activity is invalid");
            return;
        }
        if (tempClipboardUriList == null) {
            LogUtils.error("MessageCompose", "clipboardImageUriList is null");
            return;
        }
        if (requestCode == 1) {
            if (uriListBeyondLimit != null && uriListBeyondLimit.size() > 0) {
                HwUtils.showToastShort(this, R.string.email_compose_inline_image_max_toast);
            }
            //Display paste failure message dialog
            if (failedUriList != null && failedUriList.size() > 0) {
                LogUtils.warn("MessageCompose", "onClipboardImageTaskCompleted image failed num : "
                        + failedUriList.size());
                showClipboardPasteFailedToast(tempClipboardUriList.size(),
                        uriListBeyondLimit == null ? 0 : uriListBeyondLimit.size(), failedUriList.size());
            }
            if (tempClipboardUriList.size() > 0) {
                insertPicture(tempClipboardUriList);
            } else {
                LogUtils.warn("MessageCompose","onClipboardImageTaskCompleted insert picture failed");
            }
        }
    }

    /**
     * Pasted files become attachments once failures have been reported.
     */
    @Override
    public void onClipboardFileTaskCompleted(ArrayList<Uri> clipboardUriList,
            ArrayList<Uri> failedUriList) {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
        if (isFinishing() || isDestroyed()){
            LogUtils.warn("MessageCompose","onClipboardFileTaskCompleted activity is invalid");
            return;
        }
        if (clipboardUriList == null) {
            LogUtils.warn("MessageCompose", "onClipboardFileTaskCompleted clipboardUriList is null");
            return;
        }
        //Display paste failure message dialog
        if (failedUriList != null && failedUriList.size() > 0) {
            LogUtils.warn("MessageCompose", "onClipboardFileTaskCompleted image failed num : "
                    + failedUriList.size());
            showClipboardPasteFailedToast(clipboardUriList.size(), 0, failedUriList.size());
        }

        if (clipboardUriList.size() == 0) {
            LogUtils.warn("MessageCompose", "onClipboardFileTaskCompleted clipboardUriList is empty");
            return;
        }
        addAttachmentFromUriOrIntent(clipboardUriList, false);
    }

    @Override
    public void onClipboardImageTaskCancel() {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
    }

    //paste the data copy to clipboard
    @Override
    public void onWebViewPasteActionClipboard(ArrayList<Uri> pasteFromClipboardUri) {
        // Shows progress and hands the pasted URIs to ClipboardAttachmentUtils, which answers
        // through the clipboard callbacks. The draft is marked changed at once.
        if (pasteFromClipboardUri == null || pasteFromClipboardUri.size() == 0) {
            LogUtils.warn("MessageCompose", "paste: uri is empty!");
            return;
        }
        mAddImageAttProgressDialog =
                ImageUtil.initProgressDialog(this, mProgressDlgTimeoutCallback, R.string.loading_conversation);
        ClipboardAttachmentUtils.getClipboardAtt(this, this, pasteFromClipboardUri,
                mAccount.getId(), this);
        setMessageChanged(true);
    }

    /**
     * Long presses on the body go to the listener, whose permission requests come back through
     * request code 213.
     */
    private void setWebViewListener() {
        mWebViewListener = new MessageWebViewListener(getActivity(), this::requestPermissions);
        mMessageHtmlContentView.setOnLongClickListener(mWebViewListener);
        mWebViewListener.setCopyImageOfAttachmentCallback(this);
    }

    // Maps a cached html image source to the content uri of its attachment
    @Override
    public String getContentUri(String src) {
        // Sources that are empty or not in the cache are returned unchanged.
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        EmailContent.Attachment attachment = mCacheAttachmentOfHtml.get(src);
        if (attachment != null && !TextUtils.isEmpty(attachment.getContentUri())) {
            return attachment.getContentUri();
        }
        return src;
    }

    /**
     * A single pasted item gets a try-again toast; more items get a plural count of failures.
     */
    private void showClipboardPasteFailedToast(int successCount, int beyondLimitCount, int failedCount) {
        if (successCount + beyondLimitCount + failedCount == 1) {
            HwUtils.showToastShort(this, R.string.email_compose_paste_failed_try_again_toast);
        } else {
            HwUtils.showToast(this, getResources().getQuantityString(R.plurals.email_compose_paste_failed_toast,
                    failedCount, Integer.valueOf(failedCount)), false);
        }
    }

    /**
     * The gallery command 1 uses request code 3, every other picker 1.
     */
    private int getRequestCodeByCommand(int command) {
        return command == 1 ? 3 : 1;
    }

    /**
     * The file manager, gallery, music and file list pickers need storage access.
     */
    private boolean needReadExternalSdCard(int command) {
        return command == 2 || command == 1 || command == 5 || command == 6;
    }

    private void reportInputNum() {
    }

    /**
     * Initializes addresses from mailto: uri. Parse the recipients of the email
     * and display them on the corresponding domain.
     */
    private class InitializeAddressesTask extends EmailAsyncTask<Void, Void, Void> {

        /**
         * The raw mailto string, parsed on the background thread.
         */
        private final String mMailToString;

        private String[] mToAddresses;
        private String[] mCcAddresses;
        private String[] mBccAddresses;

        private InitializeAddressesTask(final String mailToString) {
            super(mTaskTracker);
            mMailToString = mailToString;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final ArrayList<String> toAddresses = new ArrayList<String>();
            final ArrayList<String> ccAddresses = new ArrayList<String>();
            final ArrayList<String> bccAddresses = new ArrayList<String>();

            // Recipients before '?' come from the mailto path; "to", "cc" and "bcc" query values
            // follow, with ';' treated like ','.
            int queryIndex = mMailToString.indexOf("?");
            // length of "mailto:"
            int startIndex = 7;

            // extract recipient from after mailto: and before ?
            extractRecipient(toAddresses, queryIndex, startIndex);

            // Prefixed so the mailto string parses as a hierarchical URI with a query.
            final Uri uri = Uri.parse("foo://" + mMailToString);

            try {
                final List<String> cc = uri.getQueryParameters("cc");
                String[] ccAddress = cc.toArray(new String[cc.size()]);
                for(String item:ccAddress){
                    item = item.replaceAll(";", ",");
                    String[] items = item.split(",");
                    ccAddresses.addAll(Arrays.asList(items));
                }
                toAddresses.addAll(uri.getQueryParameters("to"));
                final List<String> bcc = uri.getQueryParameters("bcc");
                String[] bccAddress = bcc.toArray(new String[bcc.size()]);
                for(String item:bccAddress){
                    item = item.replaceAll(";", ",");
                    String[] items = item.split(",");
                    bccAddresses.addAll(Arrays.asList(items));
                }
            } catch (UnsupportedOperationException e) {
                LogUtils.warn("MessageCompose", "doInBackground UnsupportedOperationException");
            }catch(Exception e){
                LogUtils.warn("MessageCompose", "doInBackground unknown exception: ",e);
            }
            // Each list is looked up in contacts on this background thread to gain display names.
            if (toAddresses.size() > 0) {
                mToAddresses = collectContactsAddress(toAddresses);
            }

            if (ccAddresses.size() > 0) {
                mCcAddresses = collectContactsAddress(ccAddresses);
            }

            if (bccAddresses.size() > 0) {
                mBccAddresses = collectContactsAddress(bccAddresses);
            }

            return null;
        }

        /**
         * extract recipient from after mailto: and before ?
         */
        private void extractRecipient(ArrayList<String> address, int queryIndex, int startIndex){
            final String subject;
            try {
                // Example: "mailto:a@x;b@y?subject=s" yields a@x and b@y. A malformed escape is
                // logged and adds nothing.
                if (queryIndex == -1) {
                    subject = decode(mMailToString.substring(startIndex));
                } else {
                    subject = decode(mMailToString.substring(startIndex, queryIndex));
                }
                String recipientAddress = subject.replaceAll(";",",");
                if(!recipientAddress.equals("")){
                    String[] items = recipientAddress.split(",");
                    address.addAll(Arrays.asList(items));
                }
            } catch (UnsupportedEncodingException e) {
                LogUtils.warn("MessageCompose",
                        "initializeFromMailTo->UnsupportedEncodingException e:" + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                LogUtils.error("MessageCompose",
                        "initializeFromMailTo->UnsupportedEncodingException e:" + e.getMessage(), e);
            }
        }

        /**
         * To is recorded as the initial value, so prefilled recipients do not count as an edit; Cc
         * and Bcc are not recorded.
         */
        @Override
        protected void onSuccess(final Void result) {
            super.onSuccess(result);
            if (mToAddresses != null) {
                mToView.batchAppend(mToAddresses, true, true);
                StringBuilder to = new StringBuilder("");
                for (String item : mToAddresses) {
                    to.append(item).append(", ");
                }
                mInitialMessage.setTo(to.toString());
            }
            if (mCcAddresses != null) {
                mCcView.batchAppend(mCcAddresses, true);
            }
            if (mBccAddresses != null) {
                mBccView.batchAppend(mBccAddresses, true);
            }
            if (mCcAddresses != null || mBccAddresses != null) {
                showCcBccFieldsIfFilled();
            }
            setNewMessageFocus();
        }
    }

    /**
     * Loads the attachment info of a uri in the background and adds it to the message.
     */

    private class LoadAttachmentTask extends EmailAsyncTask<Void, Void, EmailContent.Attachment> {

        Uri mUri;

        private LoadAttachmentTask(final Uri uri) {
            super(mTaskTracker);
            mUri = uri;
        }

        /**
         * A failed load is retried through the documents UI conversion.
         */
        @Override
        protected EmailContent.Attachment doInBackground(final Void... params) {
            EmailContent.Attachment attachment;
            try {
                attachment = loadAttachmentInfo(mUri);
            } catch (Exception e) {
                LogUtils.warn("LoadAttachmentTask","addAttachmentFromSendIntent->failed." , e);
                // maybe it failed because the uri was from documents ui, try again
                // using new cursor strategy
                attachment = loadDocumentsUiAttachmentInfo(mUri);
            }
            return attachment;
        }

        /**
         * Attachments with no MIME type are rejected with a toast and a monitor report, and their
         * HEIF conversion file is deleted.
         */
        @Override
        protected void onSuccess(final EmailContent.Attachment attachment) {
            super.onSuccess(attachment);
            String mimeType = null;
            if (attachment != null){
                mimeType = attachment.mMimeType;
            }
            if (TextUtils.isEmpty(mimeType) || !MimeUtility.mimeTypeMatches(mimeType,
                    ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES)) {
                HwUtils.showToastShort(mMessageComposeContext, R.string.email_compose_attachment_toast_new);
                MonitorReporter.migrateMonitorFromAutoUpload(4,
                        "addAttachmentFromSendIntent, mimeType=" + mimeType);
                HeifImageUtils.deleteHeifFile(getApplicationContext(), mUri.toString());
            } else {
                addAttachment(attachment);
            }
        }

        @Override
        protected void onCancelled(final EmailContent.Attachment attachment) {
            super.onCancelled(attachment);
            LogUtils.warn("LoadAttachmentTask", "onCancelled");
        }
    }

    /**
     * Shows a non-cancelable wait dialog while loading. It skips the parent's retry and MIME check
     * and adds the result directly.
     */
    private class LoadAttachmentWithProgress extends LoadAttachmentTask {

        private ProgressDialog mAttProgessDialog;

        private LoadAttachmentWithProgress(final Uri uri) {
            super(uri);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initAttProgressDialog();
        }

        @Override
        protected EmailContent.Attachment doInBackground(final Void... params) {
            return loadAttachmentInfo(mUri);
        }

        @Override
        protected void onSuccess(final EmailContent.Attachment attachment) {
            dismissAttProgressDialog();
            addAttachment(attachment);
        }

        @Override
        protected void onCancelled(final EmailContent.Attachment attachment) {
            super.onCancelled(attachment);
            LogUtils.warn("LoadAttachmentWithProgress", "onCancelled");
            dismissAttProgressDialog();
        }

        private void initAttProgressDialog() {
            mAttProgessDialog = new ProgressDialog(MessageCompose.this);
            mAttProgessDialog.setMessage(MessageCompose.this.getResources().getString(R.string.wait));
            mAttProgessDialog.setCancelable(false);
            mAttProgessDialog.show();
        }

        private void dismissAttProgressDialog() {
            if (mAttProgessDialog != null && mAttProgessDialog.isShowing()) {
                mAttProgessDialog.dismiss();
                mAttProgessDialog = null;
            }
        }
    }

    /**
     * Dialog asking the user to confirm sending the message.
     */
    public static class SendConfirmDialogFragment extends DialogFragment {

        /**
         * Arguments travel in the bundle so the flags survive recreation. Confirming resumes the
         * send through finishSendConfirmDialog.
         */
        public static SendConfirmDialogFragment newInstance(final int reason, final boolean save,
                final boolean showToast) {
            final SendConfirmDialogFragment dialog = new SendConfirmDialogFragment();

            final Bundle args = new Bundle(3);
            args.putInt("messageId", reason);
            args.putBoolean("save", save);
            args.putBoolean("showToast", showToast);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final int messageId = getArguments().getInt("messageId");
            final boolean save = getArguments().getBoolean("save");
            final boolean showToast = getArguments().getBoolean("showToast");
            return new AlertDialog.Builder(getActivity()).setMessage(messageId)
                    .setTitle(R.string.confirm_send_title).setPositiveButton(R.string.send,
                            (dialog, whichButton) -> {
                                ((MessageCompose) getActivity()).finishSendConfirmDialog(save, showToast);
                            })
                    .setNegativeButton(R.string.cancel, null).create();
        }
    }

    /**
     * Array adapter whose item views get no start padding and 12 dp of end padding, with
     * large-font adaptation.
     */
    static class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
        private SpinnerArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }
        public static SpinnerArrayAdapter<CharSequence> createFromResource(Context context,
                                                                           int textArrayResId, int textViewResId) {
            String[] strings = context.getResources().getStringArray(textArrayResId);
            return new SpinnerArrayAdapter<>(context, textViewResId, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null && (view instanceof TextView)) {
                TextView tv = (TextView) view;
                if (Utils.isBigFontScale()) {
                    Utils.adaptFontSize(tv);
                }
                int padding = 0;
                if (getContext() != null && getContext().getResources() != null
                        && getContext().getResources().getDisplayMetrics() != null) {
                    // Set left padding to 0, right padding to 12dp
                    padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
                }
                tv.setPadding(0, tv.getPaddingTop(), padding, tv.getPaddingBottom());
            }
            return view;
        }
    }

    /**
     * Resize image DialogFragment
     */
    public static class ResizeImageDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener {
        /**
         * Image lists read back from the arguments in onCreateDialog.
         */
        private ArrayList<EmailContent.Attachment> allImageAttachments;
        private ArrayList<EmailContent.Attachment> needResizeImageAttachments;
        private String[] attachmentSize = new String[4];

        public static ResizeImageDialogFragment newInstance(
                ArrayList<EmailContent.Attachment> allImageAtt, ArrayList<EmailContent.Attachment> downloadedImageAtt) {
            ResizeImageDialogFragment dialogFragment = new ResizeImageDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("all_image_attachments", allImageAtt);
            bundle.putParcelableArrayList("need_resize_image_attachments", downloadedImageAtt);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            allImageAttachments = bundle.getParcelableArrayList("all_image_attachments");
            needResizeImageAttachments = bundle.getParcelableArrayList("need_resize_image_attachments");
            if (allImageAttachments == null || needResizeImageAttachments == null) {
                LogUtils.warn("MessageCompose",
                        "onCreateDialog->allImageAttachments or needResizeImageAttachments is null");
                return null;
            }
            // calculate attachment size
            double allImageAttachmentSize = 0;
            double needResizeImageAttachmentSize = 0;
            for (EmailContent.Attachment attachment : allImageAttachments) {
                allImageAttachmentSize += attachment.mSize;
                if (needResizeImageAttachments.contains(attachment)) {
                    needResizeImageAttachmentSize += attachment.mSize;
                }
            }
            Context context = getActivity().getApplicationContext();
            // Estimated totals: the oversized images shrink by 90, 70 and 30 percent for the three
            // options, and the fourth is the actual size. Example: 10 MB of images with 6 MB
            // oversized gives 4.6, 5.8 and 8.2 MB.
            attachmentSize[0] = AttachmentHelper.formatSize(context,
                    (long) (allImageAttachmentSize - 0.9d * needResizeImageAttachmentSize));
            attachmentSize[1] = AttachmentHelper.formatSize(context,
                    (long) (allImageAttachmentSize - 0.7d * needResizeImageAttachmentSize));
            attachmentSize[2] = AttachmentHelper.formatSize(context,
                    (long) (allImageAttachmentSize - needResizeImageAttachmentSize * (1 - 0.7d)));
            attachmentSize[3] = AttachmentHelper.formatSize(context,
                    (long) (allImageAttachmentSize), false, false);

            String[] stringArray = new String[]{
                    getString(R.string.attachment_image_condensed_value_small, attachmentSize[0]),
                    getString(R.string.attachment_image_condensed_value_middle, attachmentSize[1]),
                    getString(R.string.attachment_image_condensed_value_large, attachmentSize[2]),
                    getString(R.string.attachment_image_actual_size, attachmentSize[3])
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.attachment_image_resized_title)
                    .setItems(stringArray, this);
            builder.setNegativeButton(R.string.cancel, null);
            Dialog createdDialog = builder.create();
            HwUtils.setDialogWindowFlagFullScreen(createdDialog);
            createdDialog.setCanceledOnTouchOutside(false);
            return createdDialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The chosen row indexes a resource array of quality values, passed to
            // onSendWithoutCheck; 0 or 100 sends without resizing.
            EmailBigDataReport.reportData(1089,
                    "{RESIZED_VALUE:%d,FINAL_SIZE:%s}", which, attachmentSize[which]);
            String[] sizes = getResources()
                    .getStringArray(R.array.attachment_image_resized_values);
            int size = HwUtils.parseInt(sizes[which], 0);
            ((MessageCompose) getActivity()).onSendWithoutCheck(size);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Adapter used to store attachments bar item.
     */
    private static class AttachmentAdpter extends BaseAdapter implements View.OnClickListener {

        /**
         * Cached views of an image row with a thumbnail.
         */
        static class ViewHolderImage {
            TextView nameView;

            TextView sizeView;

            ImageView deleteBtn;

            CustomImageView imagePreview;

            LinearLayout attachmentImageInfo;

            ViewHolderImage(View rootView) {
                imagePreview = (CustomImageView) UiUtilities.getView(rootView, R.id.image_preview);
                nameView = (TextView) UiUtilities.getView(rootView, R.id.attachment_title_name);
                sizeView = (TextView) UiUtilities.getView(rootView, R.id.attachment_info);
                deleteBtn = (ImageView) UiUtilities.getView(rootView, R.id.attachment_remove);
                attachmentImageInfo = (LinearLayout) UiUtilities.getView(rootView, R.id.attachment_image_info);
                adaptBigFontScale();
            }

            /**
             * Under large fonts the name and size stack vertically, with no start margin on the
             * size.
             */
            private void adaptBigFontScale() {
                if (Utils.isBigFontScale()) {
                    attachmentImageInfo.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                            0);
                    nameView.setLayoutParams(param);

                    ViewGroup.LayoutParams infoParam = sizeView.getLayoutParams();
                    if (infoParam instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) infoParam).setMarginStart(0);
                        sizeView.setLayoutParams((ViewGroup.MarginLayoutParams) infoParam);
                    }
                }

            }
        }

        static class ViewHoldeOther {
            ImageView attachmentIcon;

            TextView nameView;

            TextView sizeView;

            ImageView deleteBtn;

            View dividerView;

            ViewHoldeOther(View rootView) {
                attachmentIcon = (ImageView) UiUtilities.getView(rootView, R.id.attachment_icon);
                nameView = (TextView) UiUtilities.getView(rootView, R.id.attachment_title_name);
                sizeView = (TextView) UiUtilities.getView(rootView, R.id.attachment_info);
                deleteBtn = (ImageView) UiUtilities.getView(rootView, R.id.attachment_remove);
                dividerView = UiUtilities.getView(rootView, R.id.attachment_bar_item_divider);
            }
        }

        /**
         * Current compose action; rows show download progress instead of size only in EDIT_DRAFT.
         */
        private String mActionMode;

        private Context mContext;

        private final List<Attachment> mList;

        private final AttachmentThumbnail mAttachmentThumbnail;

        private EmailAsyncTask.Tracker mThumbnailTaskTracker;

        AttachmentAdpter(Context context, List<Attachment> list, EmailAsyncTask.Tracker tracker) {
            mContext = context;
            mList = list;
            mAttachmentThumbnail = new AttachmentThumbnail(this, context);
            mThumbnailTaskTracker = tracker;
        }

        /**
         * A recycled convertView always has the type requested, as ListView hands back views by
         * getItemViewType. Type 0 is an image row with a thumbnail, type 1 a file row.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolderImage image = null;
            ViewHoldeOther holderOther = null;
            Attachment attachment = mList.get(pos);
            if (attachment == null) {
                return null;
            }
            int type = getItemViewType(pos);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                if (type == 0) {
                    view = inflater.inflate(R.layout.image_attachment_bar_item_compose, null);
                    image = new ViewHolderImage(view);
                    view.setTag(image);
                } else if (type == 1) {
                    view = inflater.inflate(R.layout.attachment_bar_item_compose, null);
                    holderOther = new ViewHoldeOther(view);
                    view.setTag(holderOther);
                }
            } else {
                view = convertView;
                if (type == 0) {
                    image = (ViewHolderImage) view.getTag();
                } else if (type == 1) {
                    holderOther = (ViewHoldeOther) view.getTag();
                }
            }

            if (type == 0) {
                imageType(attachment, image);
            } else if (type == 1) {
                otherType(pos, attachment, holderOther);
            }

            return view;
        }

        /**
         * A divider shows under every row but the last. Sizes are formatted, or shown as a
         * percentage in EDIT_DRAFT while not fully downloaded: 512 of 2048 bytes shows 25. A
         * negative size hides the size view.
         */
        private void otherType(int pos, Attachment attachment, ViewHoldeOther holderOther) {
            if (holderOther == null) {
                LogUtils.debug("MessageCompose", "otherType holderOther is null");
                return;
            }
            int resId = AttachmentHelper.getMapId(attachment.mFileName);
            holderOther.attachmentIcon.setImageResource(resId);
            holderOther.nameView.setText(attachment.mFileName);
            if (pos < getCount() - 1) {
                holderOther.dividerView.setVisibility(View.VISIBLE);
            } else {
                holderOther.dividerView.setVisibility(View.GONE);
            }
            if (attachment.mSize >= 0) {
                if (attachment.mSize == attachment.mUiDownloadedSize
                        || !"com.android.email.intent.action.EDIT_DRAFT".equals(mActionMode)) {
                    holderOther.sizeView
                            .setText(AttachmentHelper.formatSize(mContext, attachment.mSize, false, false));
                } else {
                    holderOther.sizeView.setText(mContext.getResources().getString(R.string.downloading,
                            attachment.mUiDownloadedSize * 100L / attachment.mSize));
                }
            } else {
                holderOther.sizeView.setVisibility(View.GONE);
            }
            holderOther.deleteBtn.setOnClickListener(this);
            holderOther.deleteBtn.setTag(attachment);
        }

        /**
         * Same size rule as file rows, except that a zero size skips the percentage so nothing is
         * divided by zero.
         */
        private void imageType(Attachment attachment, ViewHolderImage image) {
            if (image == null) {
                LogUtils.debug("MessageCompose", "imageType holderImage is null");
                return;
            }
            mAttachmentThumbnail.updateThumbnail(mContext, attachment.mAccountKey, attachment.mId,
                    attachment.filterContentUri(), image.imagePreview,
                    mThumbnailTaskTracker);
            image.nameView.setText(attachment.mFileName);

            if (attachment.mSize >= 0) {
                if (attachment.mSize == attachment.mUiDownloadedSize
                        || !"com.android.email.intent.action.EDIT_DRAFT".equals(mActionMode)) {
                    image.sizeView.setText(AttachmentHelper.formatSize(mContext, attachment.mSize, false, false));
                } else {
                    if (attachment.mSize > 0) {
                        image.sizeView.setText(mContext.getResources().getString(R.string.downloading,
                                attachment.mUiDownloadedSize * 100L / attachment.mSize));
                    } else {
                        LogUtils.debug("MessageCompose", "attachment size is ok");
                    }
                }
            } else {
                image.sizeView.setVisibility(View.GONE);
            }
            image.deleteBtn.setOnClickListener(this);
            image.deleteBtn.setTag(attachment);
        }

        /**
         * Image attachments in UI state 3 get the preview layout; everything else, including other
         * images, gets the file layout.
         */
        @Override
        public int getItemViewType(int position) {
            Attachment item = mList.get(position);
            final boolean isImage = MimeUtility.mimeTypeMatches(item.mMimeType, "image/*");
            final int state = item.mUiState;
            boolean fastPreview = isImage && state == 3;
            return fastPreview ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        /**
         * The delete button's tag is the attachment; the activity removes it.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.attachment_remove) {
                MessageCompose activity = (MessageCompose) mContext;
                activity.onDeleteAttachmentIconClicked(v);
            }
        }

        private void clearBitmapCache() {
            mAttachmentThumbnail.clearCache();
        }

        private void setActionMode(String type) {
            mActionMode = type;
        }
    }

    /**
     * Copies a file from the data-security directory into the cache off the UI thread. Afterwards
     * it adds the attachment if it still fits the size limit, or deletes the copy if it does not.
     */
    public class SecePreCopyTask extends AsyncTask<Void, Void, String> {

        Attachment attachment = null;

        public SecePreCopyTask(Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        protected String doInBackground(Void... params) {
            LogUtils.debug("MessageCompose", "SecePreCopyTask start to copy attachment from sece directory to  "
                    + "inneral cache directory");
            return DataSecUtil.copyAttachmentFile(mMessageComposeContext, attachment);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LogUtils.debug("MessageCompose", "SecePreCopyTask start onPostExecute cachedFileUri = "
                    + result);
            if (result == null) {
                LogUtils.warn("MessageCompose", "SecePreCopyTask : copy file failed");
            } else {
                attachment.setCachedFileUri(result);
                if (!AttachmentUtils.isAttachmentAddedOverSize(MessageCompose.this,
                        attachment, mAttachments, mMaxAttachmentSize)) {
                    mAttachments.add(attachment);
                    updateAttachmentUi();
                } else {
                    if (DataSecUtil.isActiving() && attachment.getCachedFileUri() != null) {
                        DataSecUtil.deleteCacheFile(attachment.getCachedFileUri());
                    }
                }
            }
        }

    }

    /**
     * Reads and sanitizes a share intent's body text in the background, preferring notepad HTML,
     * then runs initFromIntent on the UI thread with it.
     */
    private class InitFromIntentTask extends EmailAsyncTask<Void, Void, CharSequence> {
        Intent mIntent;

        InitFromIntentTask(Intent intent) {
            super(mTaskTracker);
            mIntent = intent;
        }

        @Override
        protected CharSequence doInBackground(Void... params) {
            CharSequence text;
            CharSequence hwNotepadHtmlContentText = HwNotpadUtils.getNotepadHtmlContent(mIntent);
            if (!TextUtils.isEmpty(hwNotepadHtmlContentText)) {
                text = HtmlSanitizer.sanitizeHtml(hwNotepadHtmlContentText.toString());
            } else {
                // getExtraTextFromIntent sanitizes extra text declared as text/html.
                text = getExtraTextFromIntent(mIntent);
            }
            return text;
        }

        @Override
        protected void onSuccess(CharSequence text) {
            LogUtils.debug("InitFromIntentTask", "text" + text.toString());
            super.onSuccess(text);
            initFromIntent(mIntent, text);
        }

        @Override
        protected void onCancelled(CharSequence text) {
            super.onCancelled(text);
            LogUtils.warn("InitFromIntentTask", "onCancelled");
        }
    }

    /**
     * Async task for loading a single message outside the UI thread
     */
    private class LoadMessageTask extends EmailAsyncTask<Void, Void, Object[]> {

        private long mMessageId;
        /**
         * Pending save whose result supplies the id when mMessageId is -1.
         */
        private final SendOrSaveMessageTask mSaveTask;
        private final OnMessageLoadHandler mCallback;

        private LoadMessageTask(long messageId, SendOrSaveMessageTask saveTask, OnMessageLoadHandler
                callback) {
            super(mTaskTracker);
            mMessageId = messageId;
            mSaveTask = saveTask;
            mCallback = callback;
        }

        /**
         * Returns the id of the message to load, waiting for the pending save task if the
         * message has not been saved yet.
         * @return long : the mMessageId
         * @throws InterruptedException : the exception InterruptedException
         * @throws ExecutionException : the exception ExecutionException
         */
        private long getIdToLoad() throws InterruptedException, ExecutionException {
            if (mMessageId == -1L && mSaveTask != null) {
                mMessageId = mSaveTask.get();
            }
            return mMessageId;
        }

        /**
         * Loads the message, its body and its account.
         * @param params : the Void... params
         * @return Object[] : the messages Object.
         */
        @Override
        protected Object[] doInBackground(Void... params) {
            long idToLoad;
            try {
                idToLoad = getIdToLoad();
            } catch (InterruptedException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Unable to load draft message since existing save task failed: e:" + e.getMessage(), e);
                return null;
            } catch (ExecutionException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Unable to load draft message since existing save task failed: e:" + e.getMessage(), e);
                return null;
            }
            // A deleted message gives null, which onSuccess reports as a failure.
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(MessageCompose.this, idToLoad);
            if (message == null) {
                return null;
            }
            long accountKey = message.mAccountKey;
            // A missing account is caught in onSuccess.
            Account account = Account.restoreAccountWithId(MessageCompose.this, accountKey);
            EmailContent.Body body;
            try {
                body = EmailContent.Body.restoreBodyWithMessageId(MessageCompose.this, message.mId);
            } catch (IllegalStateException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (IllegalArgumentException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (SQLException e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body:" + e.getMessage(), e);
                return null;
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "LoadMessageTask->doInBackground->Exception while loading message body Unknown exception");
                return null;
            }
            return new Object[]{message, body, account};
        }

        /**
         * Hands the loaded message to the callback, or reports the failure.
         * @param results : the params results
         */
        @Override
        protected void onSuccess(Object[] results) {
            // Null means a background step failed.
            if (results == null || results.length != 3) {
                mCallback.onLoadFailed();
                return;
            }

            EmailContent.Message message = (EmailContent.Message) results[0];
            EmailContent.Body body = (EmailContent.Body) results[1];
            Account account = (Account) results[2];

            if (message == null || body == null || account == null) {
                mCallback.onLoadFailed();
                return;
            } else if ("com.android.email.intent.action.EDIT_DRAFT".equals(MessageCompose.this.mAction)) {
                // Rebuild the appropriate action for our newly loaded message based on what type of
                // message we were editing before
                int flags = message.mFlags;
                if ((flags & 0x200000) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.REPLY_ALL";
                } else if ((flags & 1) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.REPLY";
                } else if ((flags & 2) != 0) {
                    MessageCompose.this.mAction = "com.android.email.intent.action.FORWARD";
                } else {
                    MessageCompose.this.mAction = "android.intent.action.SEND";
                }
            }

            // The account comes from the message, so a draft reopens with the sender it was saved
            // with.
            setAccount(account);
            mCallback.onMessageLoaded(message, body);

            // Listeners are attached only after the callback has filled the views.
            setMessageLoaded(true);
        }
    }

    /**
     * Writes mDraft in the background and returns its row id. The constructor runs on the UI
     * thread and asks both web views for their HTML and the chip rows to commit pending text
     * before doInBackground reads them.
     */
    private class SendOrSaveMessageTask extends
            EmailAsyncTask<Void, Void, Long> {

        private final long mTaskId;
        private final boolean mSend;
        private final Context mContext;
        private final int mQuality;
        private final boolean mEnableResized;

        /**
         * Async task for sending or saving the message while the user is waiting
         *
         * @param taskId : the long taskId
         * @param send : the boolean send
         * @param quality : the int quality
         */
        private SendOrSaveMessageTask(long taskId, boolean send, int quality) {
            super(null);
            mTaskId = taskId;
            mSend = send;
            mContext = getApplicationContext();
            mQuality = quality;
            // Quality 0 and 100 mean no resizing. Any other value shows a progress dialog, and the
            // screen closes only when the task ends.
            mEnableResized = (mQuality != 0) && (mQuality != 100);
            // Registered before it runs, so a recreated activity can wait on it.
            ACTIVE_SAVED_TASKS.put(mTaskId, this);
            if (mQuotedText != null) {
                mQuotedText.getHtmlByJs();
            }
            if (mMessageHtmlContentView != null) {
                mMessageHtmlContentView.getHtmlByJs();
            }
            mToRow.getReadyToSendOrSave();
            mCcRow.getReadyToSendOrSave();
            mBccRow.getReadyToSendOrSave();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mEnableResized) {
                mProgressDialog = ImageUtil.initProgressDialog(MessageCompose.this, mProgressDlgTimeoutCallback, R.string.progress_dialog_converting);
            }
        }

        /**
         * Sends or saves the draft together with its attachments.
         * @param params : the Void... params
         * @return Long : the mDraft.mId
         */
        @Override
        protected Long doInBackground(Void... params) {
            LogUtils.info("MessageCompose", "SendOrSaveMessageTask");
            // Holds the draft's monitor for the whole update and write.
            synchronized (mDraft) {
                // Rebuilt from scratch on every save.
                mSaveAttachments.clear();
                updateMessage(mDraft, mAccount, mSend);
                mCustMessageCompose.setMessageInfo(mDraft);
                setMeetingForwardInfo(mDraft);
                if (mSend) {
                    AggregationStrategy.setAggregationInfo(mContext, mDraft, mSource);
                }
                // Inline images: local URIs go back to cid references; quote images are kept when
                // the quote is included or when saving a draft; body images whenever they are
                // still referenced.
                if (mInlineAttachments.size() >= 1) {
                    reconvertDraftContent();
                    if (includeQuotedText() || !mSend) {
                        pushIntoAttachmentList();
                    }
                    pushInlineAttToAttachmentListWithHtmlContent();
                }
                // Other local images left in the HTML become extra inline attachments.
                handleRemainingInlineAttachment(mDraft);

                if (mNeedResizedImageAttachment.size() != 0 && mQuality != 0
                        && mQuality != 100 && mSend) {
                    resizeImage();
                }

                if (!mAttachmentToBeDeletedDelay.isEmpty()) {
                    ComposeUtil.deleteAttachments(mAttachmentToBeDeletedDelay, mContext);
                }
                String action = mCustMessageCompose.modifyActionString(mAction, "::emlaction::");
                if (mAttachments.size() > 0) {
                    for (EmailContent.Attachment att : mAttachments) {
                        if (!mSaveAttachments.contains(att)){
                            mSaveAttachments.add(att);
                        }
                    }
                }
                ComposeUtil.sendOrSaveMessage(MessageCompose.this, mDraft, action, mSend, mSaveAttachments);
                updateRecipientStats();
                mHwComposeSmimeEx.rmInlineAttachment(mSource, mInlineAttachments, mAttachments);
                return mDraft.mId;
            }
        }

        private void updateRecipientStats() {
            if (!mSend) {
                return;
            }
            // Only recipients of sent messages are counted as contacted.
            ArrayList<Address> toAddresses = new ArrayList<Address>();
            toAddresses.addAll(mDraft.mToAddress);
            toAddresses.addAll(mDraft.mCcAddress);
            toAddresses.addAll(mDraft.mBccAddress);
            incrementRecipientsTimesContacted(mContext, toAddresses);
        }

        /**
         * Replaces each oversized image in mAttachments with a resized copy at mQuality, using the
         * data-security path when it is active, and deletes the original's HEIF conversion file.
         * Images whose resize yields nothing stay as they were.
         */
        private void resizeImage() {
            LogUtils.info("MessageCompose", "SendOrSaveMessageTask-doInBackground--begin to resizeImage-->quality :" + mQuality);
            for (EmailContent.Attachment resizeAttObject : mNeedResizedImageAttachment) {
                String uriString = resizeAttObject.filterContentUri();
                if (uriString == null) {
                    continue;
                }
                Uri originalImgUri = Uri.parse(uriString);
                long mOriginalImageSize = MessageCompose.this.getFileSizeFromUri(originalImgUri);
                EmailContent.Attachment resizeImageAttachment = null;
                if (DataSecUtil.isActiving()) {
                    LogUtils.debug("MessageCompose", "start to resize attachment: attachment = " + resizeAttObject);
                    Uri mResizedImgUri = ImageUtil.getResizedImageUriInSece(MessageCompose.this.getApplicationContext(), resizeAttObject, mQuality, mOriginalImageSize);
                    resizeImageAttachment = MessageCompose.this.loadAttachmentInfo(mResizedImgUri);
                    DataSecUtil.updateUri(mContext, resizeImageAttachment, resizeAttObject, mAccount.mId);
                    LogUtils.debug("MessageCompose", "end to resize attachment: resizeImageAttachment  = " + resizeImageAttachment);
                } else {
                    Uri mResizedImgUri = ImageUtil.getResizedImageUri(MessageCompose.this.getApplicationContext(), originalImgUri, mQuality, mOriginalImageSize, mAccount.mId);
                    resizeImageAttachment = MessageCompose.this.loadAttachmentInfo(mResizedImgUri);
                }
                HeifImageUtils.deleteHeifFile(MessageCompose.this.getApplicationContext(), resizeAttObject.mContentUri);

                if (resizeImageAttachment != null) {
                    if (mAttachments.contains(resizeAttObject)) {
                        int pos = mAttachments.indexOf(resizeAttObject);
                        mAttachments.set(pos, resizeImageAttachment);
                    }
                }
            }
            LogUtils.warn("MessageCompose", "SendOrSaveMessageTask-doInBackground--end to resizeImage--->quality :" + mQuality);
        }
        /**
         * Substring test of the content id in the quote HTML.
         */
        private boolean isCidContainsInSourceMessage(String cid) {
            if (mDraft.mHtmlReply == null) {
                return false;
            }

            if (mDraft.mHtmlReply.contains(cid)) {
                LogUtils.debug("MessageCompose", "isCidContainsInSourceMessage->mHtmlReply contains Inline att , contentId = " + cid);
                return true;
            } else {
                return false;
            }
        }

        private boolean isCidContainsInHtmlContent(String cid) {
            if (mDraft.mHtml == null) {
                return false;
            }
            return mDraft.mHtml.contains(cid);
        }

        /**
         * Saves quote images only while the quote still references them.
         */
        private void pushIntoAttachmentList() {
            for (EmailContent.Attachment inlineAtt : mInlineAttachments) {
                if (isCidContainsInSourceMessage(inlineAtt.mContentId) && !mSaveAttachments.contains(inlineAtt)) {
                    mSaveAttachments.add(inlineAtt);
                }
            }
        }

        /**
         * Saves body images only while the body still references them.
         */
        private void pushInlineAttToAttachmentListWithHtmlContent() {
            for (EmailContent.Attachment inlineAtt : mInlineAttachments) {
                if (isCidContainsInHtmlContent(inlineAtt.mContentId) && !mSaveAttachments.contains(inlineAtt)) {
                    mSaveAttachments.add(inlineAtt);
                }
            }
        }

        /**
         * Turns local image URIs in the quote, text and body back into cid: references before
         * writing. A regex error stops the remaining replacements.
         */
        private void reconvertDraftContent() {
            try {
                for (EmailContent.Attachment att : mInlineAttachments) {
                    String uri = att.filterContentUri();
                    String contentId = att.mContentId;
                    if (mDraft.mHtmlReply != null) {
                        mDraft.mHtmlReply = MessageCompose.this.replaceUriInSrc(mDraft.mHtmlReply, contentId, uri);
                        mDraft.mHtmlReply = MessageCompose.this.replaceUriInBackground(mDraft.mHtmlReply, contentId, uri);
                    }
                    if (mDraft.mText != null) {
                        mDraft.mText = MessageCompose.this.replaceUriInSrc(mDraft.mText, contentId, uri);
                        mDraft.mText = MessageCompose.this.replaceUriInBackground(mDraft.mText, contentId, uri);
                    }
                    if (mDraft.mHtml != null) {
                        mDraft.mHtml = MessageCompose.this.replaceUriInSrc(mDraft.mHtml, contentId, uri);
                        mDraft.mHtml = MessageCompose.this.replaceUriInBackground(mDraft.mHtml, contentId, uri);
                    }
                }
            } catch (PatternSyntaxException e) {
                LogUtils.warn("MessageCompose", "reconvertDraftContent->PatternSyntaxException e: " + e);
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "reconvertDraftContent Unknown exception");
            }
        }

        /**
         * Bumps the contacted counters for every To, Cc and Bcc address; failures are only logged.
         */
        private void incrementRecipientsTimesContacted(Context context, ArrayList<Address> addresses) {
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            ArrayList<String> emails = new ArrayList<String>(addresses.size());
            int size = addresses.size();
            for (Address address : addresses) {
                emails.add(address.getAddress());
            }
            DataUsageStatUpdater updater = new DataUsageStatUpdater(context);
            try {
                updater.updateWithAddress(emails);
            } catch (SQLException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (IllegalArgumentException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (IllegalStateException e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted->Exception e: " + e);
            } catch (Exception e) {
                LogUtils.warn("MessageCompose", "incrementRecipientsTimesContacted Unknown exception");
            }

        }

        /**
         * A cancelled resize still closes the dialog and leaves the screen.
         */
        @Override
        protected void onCancelled(Long result) {
            super.onCancelled(result);
            if (mEnableResized) {
                HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
                exitCompose();
            }
        }

        /**
         * Removes the task from the static map and, for sends, shows the sent toast. If the
         * activity still exists it clears mIsSendOrSave and puts the draft id in the saved state;
         * if it is gone it destroys the web views that onDestroy skipped.
         */
        @Override
        protected void onSuccess(Long result) {
            if (mEnableResized) {
                HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
                exitCompose();
            }
            ACTIVE_SAVED_TASKS.remove(mTaskId);
            if (mSend) {
                boolean chatIsTheSame = mSource != null && mDraft != null && mSource.chatId != null
                        && mDraft.chatId != null && mSource.chatId.equals(mDraft.chatId);
                boolean isQuickReplyFromAssistant = !mIsQuicklyReplyFromChat || !chatIsTheSame;
                Utils.showToastWhenSend(HwUtils.getAppContext(), mAccount.mId,
                        isQuickReplyFromAssistant);
            } else {
                LogUtils.debug("MessageCompose", "onSuccess-->save as draft->draftId = " + result);
            }
            if (!isDestroyed()) {
                mIsSendOrSave = false;
                if (mOutState != null) {
                    mOutState.putLong("com.android.email.activity.MessageCompose.draftId", result);
                }
            } else {
                destroyWebView();
            }
        }
    }

    /**
     * Runs when the draft sync loader reports attachment changes. It refreshes mDraft.mHtml from
     * the body and swaps in each listed attachment whose download finished, rewriting cid
     * references to local URIs and reloading the body when the draft has no quote split.
     */
    private class UpdateDraftContent extends EmailAsyncTask<Void, Void, String> {

        private List<EmailContent.Attachment> mData;

        /**
         * The constructor requests the HTML first, so doInBackground reads the latest body.
         */
        public UpdateDraftContent(List<EmailContent.Attachment> data) {
            super(mTaskTracker);
            this.mData = data;
            if (mMessageHtmlContentView != null) {
                mMessageHtmlContentView.getHtmlByJs();
            }
        }

        @Override
        protected String doInBackground(Void... p) {

            return mMessageHtmlContentView.getHtml();
        }

        @Override
        protected void onSuccess(String result) {
            super.onSuccess(result);
            if (HwUtility.isEnableSyncDraft()) {
                if (mData == null) {
                    return;
                }
                mDraft.mHtml = result;
                boolean uiChange = false;
                for (EmailContent.Attachment delta : mData) {
                    // Entries whose downloaded size exceeds their size are skipped.
                    if (delta == null || delta.mSize < delta.mUiDownloadedSize) {
                        continue;
                    }
                    ArrayList<EmailContent.Attachment> tmp = new ArrayList<>(mAttachments);
                    for (EmailContent.Attachment ptr : tmp) {
                        if (ptr != null && ptr.mId == delta.mId && !mAttachments.contains(delta)) {
                            uiChange = true;
                            mAttachments.remove(ptr);
                            mAttachments.add(delta);
                        }
                    }

                    // Iterate over a copy, the list is modified inside the loop
                    tmp = new ArrayList<>(mInlineAttachments);
                    for (EmailContent.Attachment ptr : tmp) {
                        if (ptr != null && ptr.mId == delta.mId && mDraft != null
                                && isExistAttachementInBodyHtml(mDraft.mHtml, ptr.mContentId)
                                 && delta.mSize == delta.mUiDownloadedSize) {
                            mInlineAttachments.remove(ptr);
                            mInlineAttachments.add(delta);
                            String originContentUri = delta.filterContentUri();
                            mCacheAttachmentOfHtml.put(originContentUri, delta);
                            mDraft.mHtml = MessageCompose.this.replaceCidInSrc(mDraft.mHtml, delta.mContentId, originContentUri);
                            mDraft.mHtml = MessageCompose.this.replaceCidInBackground(mDraft.mHtml, delta.mContentId, originContentUri);
                            LogUtils.debug("MessageCompose", "onLoadFinished-->mInlineAttachments.add -->attachment.mFileName ="
                                    + delta.mFileName + " newAtt.mId =" + delta.mId);
                            // The body is reloaded only when there is no quote split: a position
                            // at or below 0 with draft sync, at or below -1 without.
                            int quotedTextStartPos = HwUtility.isEnableSyncDraft() ? 0 : -1;
                            if (mDraft.mQuotedTextStartPos <= quotedTextStartPos) {
                                showHtmlContentView(mDraft.mHtml);
                            }
                        }
                    }
                }
                if (uiChange) {
                    updateAttachmentUi();
                }
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            LogUtils.info("MessageCompose", "onCancel");
        }
    }

}
