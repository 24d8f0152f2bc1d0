package com.huawei.email.activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.SQLException;
import android.drm.DrmManagerClient;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.email.activity.UiUtilities;
import com.android.email.activity.setup.HwCustEmailInviteResponse;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.NotchAdapterUtils;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.emailmdm.MdmPolicyManager;
import com.huawei.mail.chips.AccountSpecifier;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.work.activity.AllInOneActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback, ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    /**
     * In-flight save tasks keyed by request id. The map is static, so it outlives a recreated
     * activity within the same process and lets onCreate pick up a save still running.
     */
    private static final ConcurrentHashMap<Long, SendOrSaveMessageTask> ACTIVE_SAVED_TASKS;

    private AccountSpecifier mAddressAdapterTo;

    private AccountSpecifier mAddressAdapterCc;

    private AccountSpecifier mAddressAdapterBcc;

    private ClipData mDropClipData = null;
    private Account mAccount;

    private boolean mIsEas;

    private ChipsEditText mToView;

    private EmailChipsContainer mToRow;

    private ChipsEditText mCcView;

    private EmailChipsContainer mCcRow;

    private ChipsEditText mBccView;

    private EmailChipsContainer mBccRow;

    private TextView mFromSenderAddressView;

    private ArrayList<Account> mSenders;

    private TranslateContentView mTranslateView;

    private EditableWebView mMessageHtmlContentView;

    private ListView mAttachmentContentView;

    private View mQuotedTextArea;

    private EditText mQuotedTextEdit;

    private EditableWebView mQuotedText;

    private DrmManagerClient mDrmManagerClient = null;
    private Spinner mSenderSpinner;

    private EditorTextFormatMenu mEditorTextFormatMenu;

    private ViewGroup mAttachmentsHeaderContainer;

    private EmailContent.Message mDraft = new EmailContent.Message();

    private ArrayList<EmailContent.Attachment> mInlineAttachments = new ArrayList<>();

    private LinearLayout mTranslateContainer;

    private HwCustMessageCompose mCustMessageCompose;

    private boolean mDraftNeedsSaving;

    private boolean mIsAutoSave;

    private boolean mIsNewDraftMessage;

    private boolean mIsCheckAttsSize;

    private int mMaxAttachmentSize;

    private HwCustEmailInviteResponse mCust;

    private boolean mWithAttachment = false;

    private String mAction;

    private Context mMessageComposeContext;

    private boolean mIsSavetoDrafts = true;

    private boolean mIsEdittingDraft = false;

    private boolean mIsQuicklyReplyFromChat;

    private HwMessageComposeSmimeEx mHwComposeSmimeEx = HwMessageComposeSmimeEx.getInstance();

    private long mSourceMessageId = -1;

    private InitialMessage mInitialMessage = new InitialMessage();

    private String mSelectedItem;

    private boolean mIsAlwaysBccSelf = false;

    private void setAccount(Account account) {
        if (account == null) {
            LogUtils.warn("MessageCompose", "setAccount->account == null");
            return;
        }

        LogUtils.info("MessageCompose", "setAccount with parameter account");

        // The previous account is kept so setBccToSelf can compare it with the new one.
        Account prevAccount = mAccount;
        mAccount = account;
        mIsEas = HwUtils.isEasAccount(mAccount.getProtocolEx(mMessageComposeContext));
        setBccToSelf(prevAccount);
        mHwComposeSmimeEx.setAccount(mAccount);
        // The sender list and spinner are built only on the first call, so the reply lock below is
        // applied once. Later account switches reuse the list.
        if (mSenders == null) {
            getSenders();
            inflateSenderView();

            // For a reply or reply-all where the policy forbids forwarding from this account, the
            // recipient rows are locked.
            if ((isReply() || isReplyAll())
                && !MdmPolicyManager.getInstance().isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(),
                    mIsEas)) {
                mToRow.setChipsContainerUneditable(mMessageComposeContext);
                mCcRow.setChipsContainerUneditable(mMessageComposeContext);
                mBccRow.setChipsContainerUneditable(mMessageComposeContext);
            }
        }

        setImportanceContainer();
        // The display name is shown when present, otherwise the address.
        if (!TextUtils.isEmpty(account.mDisplayName)) {
            mFromSenderAddressView.setText(account.mDisplayName);
        } else {
            mFromSenderAddressView.setText(account.mEmailAddress);
        }

        int index = indexOfSender(account);
        if (index >= 0 && mSenderSpinner != null) {
            mSenderSpinner.setSelection(index);
        }

        // The adapters take a platform account built from the address, with the fixed type
        // "unknown".
        mAddressAdapterTo.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        mAddressAdapterCc.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        mAddressAdapterBcc.setAccount(new android.accounts.Account(account.mEmailAddress, "unknown"));
        // smime
        mHwComposeSmimeEx.setSmimeFragmentIfNeccessary(this, mAccount, mIsEas);
        // The attachment size limit is re-read for each account set.
        mMaxAttachmentSize = AttachmentUtilities.getMaxSize(mAccount, mMessageComposeContext);
    }

    /**
     * Precondition: mAccount and mIsEas are already set. mIsEas belongs to the current account and
     * is used for every account checked here.
     */
    public void getSenders() {
        mSenders = new ArrayList<>();
        ArrayList<Account> senders = Account.getAllAccounts(this);
        MdmPolicyManager policyManager = MdmPolicyManager.getInstance();
        // Reached when the current account may forward, or when this is not a reply. Otherwise the
        // else branch limits the senders to the current account only.
        if (policyManager.isAllowForward(mMessageComposeContext, mAccount.getEmailAddress(), mIsEas)
                || (!isReply() && !isReplyAll())) {
            // if allow sending from any account.
            if (!policyManager.hasLimitForwardPolicy() || !isReply() && !isReplyAll() && !isForward()) {
                // The list returned by getAllAccounts replaces the fresh list created above.
                mSenders = senders;
            } else {
                // when the policy limits which accounts may forward
                int num = senders.size();
                for (int i = 0; i < num; ++i) {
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
     * Matches on email address with exact, case-sensitive equals and returns the first hit. Null
     * entries are skipped. Returns -1 when there is no list, no address or no match.
     */
    private int indexOfSender(Account account) {
        if (mSenders == null || account == null || TextUtils.isEmpty(account.mEmailAddress)) {
            return -1;
        }
        int num = mSenders.size();
        for (int i = 0; i < num; ++i) {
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
     * Any query failure counts as no account. The cursor is closed on every path.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long onCreateStart = System.currentTimeMillis();
        LogUtils.info("MessageCompose", "onCreate->start");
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
        // This check runs before setContentView. On this path the views stay null, which is why
        // onStop guards against null fields.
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
        mIsQuicklyReplyFromChat = SafeIntent.getBooleanExtra(intent, "is_quickly_replay_from_chat", false);
        // The result is set first so that the caller sees RESULT_OK however this activity ends.
        if (mIsQuicklyReplyFromChat) {
            setResult(RESULT_OK);
        }
        Preferences preferences = Preferences.getPreferences(getActivity());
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

                // Saved state that a different process wrote cannot be trusted for its draft id,
                // so the id is dropped. Then only a task still in ACTIVE_SAVED_TASKS, or the
                // intent, can rebuild the message.
                if (savedInstanceState.getInt("email_pid") != android.os.Process.myPid()) {
                    draftId = -1;
                }

                // A draft id of -1 means nothing to resume. A running task alone still goes
                // through resumeDraft, with isResuming false.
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
                // This is evaluated after resolveIntent. An id of zero or less means the draft has
                // not been stored yet.
                mIsNewDraftMessage = (mDraft == null || mDraft.mId <= 0);
            }
        } catch (BadParcelableException e) {
            LogUtils.error("MessageCompose", "onCreate->getBooleanExtra, BadParcelableException ", e);
            finish();
        } catch (Exception e) {
            LogUtils.error("MessageCompose", "onCreate->Unkown Exception ", e);
            finish();
        }
        // Focus goes to the To field except for reply and reply-all.
        if (!"com.android.email.intent.action.REPLY".equals(mAction)
                && !"com.android.email.intent.action.REPLY_ALL".equals(mAction)) {
            mToView.requestFocus();
        }
        LogUtils.info("MessageCompose", "onCreate->end consuming %d", Long.valueOf(System.currentTimeMillis() - onCreateStart));
    }

    /**
     * The report is sent only when the activity was opened without an action.
     */
    private void allowToAddAccount() {
        if (TextUtils.isEmpty(mAction)) {
            EmailBigDataReport.reportData(1052, "{HASANYACCOUNT:%d}", 0);
        }
        if (MdmPolicyManager.getInstance().allowToAddAccount()) {
            Intent startAllInOne = new Intent(this, AllInOneActivity.class);
            startAllInOne.putExtra("display_home_as_up", true);
            // NEW_TASK together with CLEAR_TASK replaces this task. This activity finishes whether
            // or not the launch succeeds.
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

    private void initNotchScreenListener() {
        NotchAdapterUtils.initNotchScreenListener(this, mAttachmentsHeaderContainer);
        NotchAdapterUtils.initNotchScreenListener(this, mAttachmentContentView);
        NotchAdapterUtils.initNotchScreenListener(this, mTranslateView);
        // UiUtilities.getView throws IllegalArgumentException for a view missing from the layout.
        // Once one lookup throws, the lookups after it are skipped.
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

    @Override
    public Loader<List<EmailContent.Attachment>> onCreateLoader(int id, Bundle args) {
        // Only loader id 1 is served, and only while draft sync is enabled. Otherwise null is
        // returned.
        if (HwUtility.isEnableSyncDraft() && id == 1) {
            return new MessageComposeAttachmentLoader(mMessageComposeContext, mDraft.mId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<EmailContent.Attachment>> loader, List<EmailContent.Attachment> result) {
        new UpdateDraftContent(result).executeParallel();
    }

    private void resolveIntent(Intent intent) {
        // The dropped clip is kept and inserted in onResume, once the body view exists.
        if (SafeIntent.getBooleanExtra(intent, "fromdrop", false) && (intent.getClipData() != null)) {
            mDropClipData = intent.getClipData();
        }
        // The branch order matters: external apps first, then reply or forward, then draft
        // editing. Anything else is a new message that gets the account signature.
        if (isEnterFromOtherApps()) {
            updateActionSelector();
            new InitFromIntentTask(intent).executeParallel();
        } else if (isReply() || isReplyAll() || isForward()) {
            updateActionSelector();
            loadSourceMessage(mSourceMessageId, true);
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
            setMessageLoaded(true);
        }
    }

    /**
     * Applies only to quick replies from chat. Parcelables that are not attachments are ignored. A
     * missing or empty list returns without marking the message changed.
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
        // This runs even after a caught exception, so a partly added set of attachments still
        // marks the message changed.
        setMessageChanged(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        // Listeners are off while state is restored, so the restored text does not count as an
        // edit. They are added back at the end. On an exception the activity finishes instead.
        try {
            removeListeners();
            super.onRestoreInstanceState(outState);
            if (outState.getBoolean("com.android.email.activity.MessageCompose.ccShown")) {
                showCcBccFields();
            }
            long accountId = outState.getLong("com.android.email.activity.MessageCompose.account_select_id", -1);
            if (accountId != -1) {
                restoreAccountById(accountId);
            }
            mQuotedTextArea.setVisibility(outState.getBoolean("com.android.email.activity.MessageCompose.quotedTextShown")
                    ? View.VISIBLE : View.GONE);
            // Only one quoted-text view is shown: the web view when the edit text is empty,
            // otherwise the edit text. Either one follows the saved quotedTextShown flag.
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

    @Override
    public void setIntent(Intent incomingIntent) {
        super.setIntent(incomingIntent);
        setAction(incomingIntent.getAction());
    }

    @Override
    public void onResume() {
        // finish() does not end this method, and super.onResume() must still run, so the rest of
        // the method executes anyway.
        if (!isAllowForward()) {
            LogUtils.info("MessageCompose", "onResume-->Forwarding is disabled by mdm!");
            finish();
        }
        super.onResume();
        LogUtils.info("MessageCompose", "onResume");
        mIsSavetoDrafts = true;
        setSelectionByView(mToView);
        setSelectionByView(mCcView);
        setSelectionByView(mBccView);
        if (mCustMessageCompose != null) {
            mCustMessageCompose.onResumeExtend();
        }
        if (mDropClipData != null && mMessageHtmlContentView != null) {
            // The drop is handled 200 ms later and the clip is then cleared, so it is inserted
            // only once.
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
        // Places the caret after the last character of each address field.
        Selection.setSelection(etextable, etextable.length());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info("MessageCompose", "onPause");
        if (mTranslateView != null) {
            mTranslateView.onPause();
        }
        hideSoftInputIfNeed();
    }

    private boolean isIllegalProcessCauseEmptyViews() {
        return mToView == null || mCcView == null || mBccView == null || mInitialMessage == null;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.info("MessageCompose", "onStop");
        // Covers the early return in onCreate, when there is no account or the intent is missing.
        // The views are null then, so skip saving and close.
        if (!mDraftNeedsSaving && isIllegalProcessCauseEmptyViews()) {
            LogUtils.warn("MessageCompose",
                    " onStop() -> Abnormal process (e.g: without onCreate()) caused parameters null");
            finish();
            return;
        }
        // This runs before mDraftNeedsSaving is read below, so that flag is checked only after it.
        setMessageChanged();
        if (mMessageHtmlContentView != null && mMessageHtmlContentView.isBodyChanged()) {
            mMessageHtmlContentView.resetBodyContentStatus();
        }
        // mIsSavetoDrafts is set back to true on every onResume. The auto-save marks the draft as
        // auto-saved.
        if (mIsSavetoDrafts && mDraftNeedsSaving) {
            autoSaveForDrafts();
            mIsAutoSave = true;
        }
    }
}
