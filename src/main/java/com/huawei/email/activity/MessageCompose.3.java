package com.huawei.email.activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.EmailAddressValidator;
import com.android.email.HwCustUtility;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.browse.CustomScrollView;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.ui.PanelPaddingController;
import com.android.mail.utils.Utils;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.ChipsErrorTips;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.HwSubjectEditText;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarHelper;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import huawei.android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to compose a new message.
 */
public class MessageCompose extends BaseHwToolbarActivity
        implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>,
        EditableWebView.HandleDragDataCallback, EditorMainMenu.Callback,
        EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback,
        ClipboardAttachmentPasteCallback, ClipboardAttachmentUtils.ClipboardAttCallBack,
        MessageWebViewListener.CopyImageOfAttachmentCallback {
    private CustomScrollView mScrollView;
    private HwScrollbarView mHwScrollbarView;

    private EmailChipsContainer mToRow;
    private EmailChipsContainer mCcRow;
    private EmailChipsContainer mBccRow;

    private ChipsEditText mToView;
    private ChipsEditText mCcView;
    private ChipsEditText mBccView;
    private TextView mFromSenderAddressView;
    private TextView mSenderLabel;
    private TextView mEmailPriority;
    private int mToChipsId;
    private int mCcChipsId;
    private int mBccChipsId;
    private View mDividerBetweenCcBcc;

    private LinearLayout mTranslateContainer;
    private ImageView mTranslateButton;
    private HwSubjectEditText mSubjectView;
    private TextView mSubjectLabel;

    private View mAddtoButton;
    private View mAddccButton;
    private View mAddbccButton;

    private View mQuotedTextArea; // Container layout for show/hide
    private CheckBox mIncludeQuotedTextCheckBox;
    private EditText mQuotedTextEdit;   // Used if source is plain text
    private EditableWebView mQuotedText;  // Used if source is html

    private ViewGroup mAttachmentsHeaderContainer;

    private ImageView mExpansionAttachmentBtn;
    private TextView mAttachmentsSummary;
    private ListView mAttachmentContentView;
    private View mSubjectRow;
    private View mFromRow;
    private View mPriorityRow;
    private EditableWebView mMessageHtmlContentView;
    private EditorMainMenu mEditorMainMenu;
    private EditorTextFormatMenu mEditorTextFormatMenu;
    private TranslateContentView mTranslateView;
    private PanelPaddingController mPanelPaddingController;
    private Bundle mOutState;

    private AttachmentAdpter mAttachmentAdpter;

    private String mAction;
    private Account mAccount;

    private static final Object ACTIVE_SAVED_TASKS_LOCK;

    private long mLastSaveTaskId = -1;

    private DrmManagerClient mDrmManagerClient = null;

    private EmailContent.Message mDraft = new EmailContent.Message();

    /**
     * The source message. Must not be null for Action.REPLY, REPLY_ALL, or FORWARD. Otherwise
     * this is ignored.
     */
    private EmailContent.Message mSource;

    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<EmailContent.Attachment>();

    /**
     * Indicates that any changes in the message should be saved, for example on rotation or etc.
     */
    private boolean mDraftNeedsSaving;

    /**
     * Indicates that we've sent or saved a message and the activity should not try to save any
     * message while finishing.
     */
    private boolean mIsSendOrSave;

    /**
     * Indicates that the message is loaded asynchronously from provider.
     */
    private boolean mMessageLoaded;

    private TextView ccContentError;
    private TextView toContentError;
    private TextView bccContentError;

    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    private ProgressDialog mProgressDialog;

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();
    private HwMessageComposeEx mHwComposeEx = HwMessageComposeEx.getInstance();

    private String mSelectedItem;
    private View mRootView;
    private Context mMessageComposeContext;
    private HwCustMessageCompose mCustMessageCompose;

    /**
     * Tears down what the screen holds: web views, cached bitmaps, pending tasks, the DRM client,
     * the draft loader, translation and open dialogs. Each step checks for null first, so views
     * that were never set up are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.info("MessageCompose", "onDestroy. " + this);
        // After a send or save the two web views are left alone here. They are destroyed only when
        // the screen closes without either.
        if (!mIsSendOrSave) {
            destroyWebView();
        }

        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.clearBitmapCache();
        }

        if (mTaskTracker != null) {
            // Cancels every async task tracked for this screen, with interruption, so none can
            // finish against a destroyed activity.
            mTaskTracker.cancelAllInterrupt();
        }

        releaseDrmManagerClient();

        // Loader 1 is torn down under the same setting that governs draft sync, so the two checks
        // must stay in step.
        if (HwUtility.isEnableSyncDraft()) {
            getLoaderManager().destroyLoader(1);
        }

        if (mTranslateView != null) {
            mTranslateView.setTranslateCancelled();
            mTranslateView = null;
        }

        TranslationUtils.destroyAiTranslationEngine(2);

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed and dropped first.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        closeAddRotatedPicAttDialog();
        dismissPalettePopupWindow();
    }

    /**
     * Clears the field after closing, so a second call does nothing.
     */
    private void releaseDrmManagerClient() {
        if (mDrmManagerClient != null) {
            mDrmManagerClient.close();
            mDrmManagerClient = null;
        }
    }

    /**
     * Each view is nulled after destroy(), so repeat calls are harmless and later null checks skip
     * destroyed views.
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

    /**
     * Everything written here is needed to rebuild the screen after recreation, e.g. on rotation.
     * If any put fails, the activity finishes instead of crashing, and the bundle may be only
     * partly written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            mOutState = outState;
            // An id of -1 means the draft has never been stored, so no draft id is written and
            // restore has nothing to reload.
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
            // Records which process wrote this state.
            outState.putInt("email_pid", android.os.Process.myPid());
            // mLastSaveTaskId is read under the same lock as the save-task bookkeeping, so it
            // matches what other holders of the lock write. It stays -1 until a save task is
            // recorded.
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
     * addListeners() runs on every change of the flag, whether to true or to false. Setting the
     * same value again does nothing.
     */
    private void setMessageLoaded(boolean loaded) {
        if (mMessageLoaded != loaded) {
            mMessageLoaded = loaded;
            addListeners();
        }
    }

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
            // The target is looked up once, here, not on each click. If the label id is not found,
            // no listener is set.
            final View target = UiUtilities.getView(MessageCompose.this, targetViewId);
            label.setOnClickListener(view -> target.requestFocus());
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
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
        // The parent is always called, whatever the focused view, and only after the extra
        // action-mode hook has run.
        super.onActionModeStarted(mode);
    }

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
        // Converts the drag y from web-view coordinates to scroll-view coordinates, the same frame
        // the scroll view's own drag listener passes to handleLocation(). Example: scroll view top
        // at screen y 200, web view top at 650, event y 30 gives 650 - 200 + 30 = 480.
        y = webViewEditableLocation[1] - scrollLocation[1] + y;
        handleLocation(y);
    }

    /**
     * Order matters. mCustMessageCompose must already be set, because initContentView() uses it.
     * The rows must exist before the S/MIME helper and the chips fields are set up. The HTML body
     * view must exist before initEditorMainMenu() targets it. The format menu must exist before
     * initQuotedTextView() hands it the quoted editor. The attachment and quoted views must exist
     * before setViewClickListener() and updateAttachmentsSummary().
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
        // A threshold of 1 starts address suggestions after the first typed character.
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
        // All three recipient fields share one filter array.
        InputFilter[] filters = new InputFilter[] { RECIPIENT_FILTER };
        mToView.setFilters(filters);
        mCcView.setFilters(filters);
        mBccView.setFilters(filters);
        mFromSenderAddressView = UiUtilities.getView(this, R.id.from_sender_address);
        setViewClickListener(shrinkListener);
        updateAttachmentsSummary();
        // The To row starts out collapsed, matching the collapse status announced to TalkBack just
        // below.
        mToRow.updateChipsIconstate(true);
        AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(),
                getResources().getString(R.string.collapse_completion_status));

        mPanelPaddingController = new PanelPaddingController(MessageCompose.this);
        View messageComposeWithoutHwToolbarView =
                findViewById(R.id.message_compose_without_hwtoolbar);
        mPanelPaddingController.onCreateView(messageComposeWithoutHwToolbarView);
    }

    /**
     * Must run after the quoted-text, attachment and chips views are initialised, because it
     * dereferences them without null checks.
     */
    private void setViewClickListener(View.OnClickListener shrinkListener) {
        View expanderChip = UiUtilities.getView(this, R.id.compose_chips_expender);
        expanderChip.setOnClickListener(this);

        mFromRow.setOnClickListener(this);
        // setOnClickListener() makes a view clickable again, so setClickable(false) has to come
        // after it. Reversing the two lines would leave these rows clickable.
        mFromRow.setClickable(false);
        mPriorityRow.setOnClickListener(this);
        mPriorityRow.setClickable(false);

        // Subject Container
        View subjectContianer = UiUtilities.getView(this, R.id.subject_container);
        mSubjectRow = subjectContianer;
        // Quoted text -- configure show/hide
        mQuotedTextArea.setVisibility(View.GONE);
        // Quoted text starts hidden and excluded. Callers that have a source message show it
        // later.
        setIncludeQuotedText(false, false);

        mIncludeQuotedTextCheckBox.setOnClickListener(this);

        EmailAddressValidator validator = new EmailAddressValidator();

        setupAddressAdapters();

        mToView.setTokenizer(new Rfc822Tokenizer());
        mToView.setValidator(validator);
        mCcView.setTokenizer(new Rfc822Tokenizer());
        mCcView.setValidator(validator);
        mBccView.setTokenizer(new Rfc822Tokenizer());
        mBccView.setValidator(validator);

        setFocusShifter(R.id.subject_container, R.id.subject);

        // Request codes 7, 8 and 9 tell apart which row (To, Cc or Bcc) the picked contacts go to.
        mAddtoButton.setOnClickListener(view -> startContactsActivityForResult(7, 20));
        mAddccButton.setOnClickListener(view -> startContactsActivityForResult(8, 20));
        mAddbccButton.setOnClickListener(view -> startContactsActivityForResult(9, 20));

        mSubjectView.setOnFocusChangeListener(this);

        mSubjectView.setOnClickListener(shrinkListener);

        mMessageHtmlContentView.setOnClickListener(shrinkListener);
    }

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

    private void initAttachmentView() {
        mAttachmentContentView = UiUtilities.getView(this, R.id.attachments);
        mAttachmentAdpter = new AttachmentAdpter(this, mAttachments, mTaskTracker);
        mAttachmentContentView.setAdapter(mAttachmentAdpter);
        // position indexes mAttachments, the same list the adapter was built on, so rows and
        // entries stay aligned only while that list is changed through the adapter's view of it.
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

    private void initEditorMainMenu() {
        mEditorTextFormatMenu = UiUtilities.getView(this, R.id.compose_toolbar_view);
        mEditorTextFormatMenu.setCallback(this);
        mEditorTextFormatMenu.setTargetEditor(mMessageHtmlContentView);
        mEditorMainMenu = UiUtilities.getView(this, R.id.rich_editor_menu);
        mEditorMainMenu.setCallback(this);
    }

    /**
     * The three rows come from initContentView(), which must run first.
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

        // Gives each recipient field its own runtime id, so the focus links below can address it.
        // The ids must be set before those links are made.
        mToChipsId = View.generateViewId();
        mToView.setId(mToChipsId);
        mCcChipsId = View.generateViewId();
        mCcView.setId(mCcChipsId);
        mBccChipsId = View.generateViewId();
        mBccView.setId(mBccChipsId);

        // Only the To row shows the collapse arrow.
        mToRow.showOrHideChipsCollapseArrow(true);
        mCcRow.showOrHideChipsCollapseArrow(false);
        mBccRow.showOrHideChipsCollapseArrow(false);

        // Keyboard focus runs To, then Cc, then Bcc, then subject.
        mCcView.setNextFocusUpId(mToChipsId);
        mCcView.setNextFocusDownId(mBccChipsId);
        mBccView.setNextFocusUpId(mCcChipsId);
        mBccView.setNextFocusDownId(R.id.subject);
    }

    private void initContentView() {
        mToRow = UiUtilities.getView(this, R.id.to_content);
        mCcRow = UiUtilities.getView(this, R.id.cc_content);
        mBccRow = UiUtilities.getView(this, R.id.bcc_content);
        mPriorityRow = UiUtilities.getView(this, R.id.priority_content);
        mFromRow = UiUtilities.getView(this, R.id.from_content);
        // mCustMessageCompose is used here without a null check, so it must be set before
        // initViews() runs.
        mCustMessageCompose.initProgressViews(mToRow, mCcRow, mBccRow);
        mDividerBetweenCcBcc = UiUtilities.getView(this, R.id.cc_content_divider);
        mToRow.setParams(this, 0, true);
        mCcRow.setParams(this, 1, true);
        mBccRow.setParams(this, 2, true);
    }

    /**
     * mScrollView is cast to huawei.android.widget.ScrollView, so the layout's scroll view must be
     * of that type.
     */
    private void setScrollViewDragListener() {
        ((ScrollView) mScrollView).setOnDragListener((view, event) -> {
            int action = event.getAction();
            switch (action) {
                // Returning true on DRAG_STARTED keeps this view receiving the later events of the
                // drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    hideSoftInputFrame();
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    stopScroll();
                    return true;
                case DragEvent.ACTION_DROP:
                    // A recipient chip dropped here is reported as not handled, so it is not
                    // inserted as content.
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
}
