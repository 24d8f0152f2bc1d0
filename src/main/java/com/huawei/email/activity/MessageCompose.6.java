package com.huawei.email.activity;
import android.Manifest;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.DrmUtil;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.FilesActivity;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * MessageCompose is the Activity for composing a new message.
 */
public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener,
        View.OnFocusChangeListener, DeleteMessageConfirmationDialog.Callback,
        EmailChipsContainer.Callback, AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    /**
     * Only the first entry is read in this class, as the picker MIME filter.
     */
    private static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES;

    private View mFromRow;
    private EmailChipsContainer mCcRow;
    private EmailChipsContainer mBccRow;
    private EmailChipsContainer mToRow;
    private View mPriorityRow;
    private View mDividerBetweenCcBcc;
    private ChipsEditText mCcView;
    private ChipsEditText mBccView;
    private ChipsEditText mToView;

    private TextView ccContentError;
    private TextView bccContentError;
    private DrmManagerClient mDrmManagerClient = null;
    private EmailContent.Message mDraft = new EmailContent.Message();
    private Account mAccount;
    private Context mMessageComposeContext;
    /**
     * The attachments currently added to the composition.
     */
    private ArrayList<Attachment> mAttachments = new ArrayList<>();
    /**
     * Attachments listed here keep their HEIF and rotated files when the draft is discarded.
     */
    private ArrayList<Attachment> mSaveAttachments = new ArrayList<>();
    private ListView mAttachmentContentView;
    private AttachmentAdpter mAttachmentAdpter;
    private ImageView mSendbtn;
    private int mMaxAttachmentSize;
    /**
     * A non-empty list makes a discarded draft count as having attachments.
     */
    private List<Long> mAttachmentToBeDeletedDelay = new ArrayList<>();
    private String mAction;
    private boolean mIsAutoSave;
    private boolean mIsCheckAttsSize;
    private boolean mIsNewDraftMessage;
    private boolean mIsShowCcBccFields = false;
    private boolean mIsEdittingDraft = false;
    private int mCurrentAttachmentPickCommand = 0;
    /**
     * Intent uris held back while the storage permission is requested.
     */
    private ArrayList<Uri> mAttachmentUriWaitToAdd = new ArrayList<>();

    @Override
    public void onDeleteMessageConfirmationDialogOkPressed() {
        setMessageChanged(false);
        //1.If there is local delete saved draft.
        if (mDraft != null && mDraft.isSaved()) {
            // The saved draft row is removed on a background thread only when it was auto-saved as
            // a new draft. mDraft.mId takes the id returned by deleteMessage.
            if (mIsAutoSave && mIsNewDraftMessage) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDraft.mId = ComposeUtil.deleteMessage(MessageCompose.this,
                                mDraft.mId);
                    }
                }).start();
            }
            // Anything waiting for delayed deletion, or any saved attachment, counts as the draft
            // having attachments when the flag is updated.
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
            // With no saved local draft, attachments are removed through DataSecUtil only while it
            // is active.
            DataSecUtil.deleteAttachments(mAttachments);
        }
        //3.Delete files that hasn't been saved.
        if (!mAttachments.isEmpty()) {
            for (final EmailContent.Attachment attachment : mAttachments) {
                // Only attachments that are unsaved and not in mSaveAttachments lose their HEIF
                // and rotated copies.
                if (!attachment.isSaved() && !mSaveAttachments.contains(attachment)) {
                    HeifImageUtils.deleteHeifFile(mMessageComposeContext, attachment.mContentUri);
                    ImageUtil.deleteRotatedPicFile(
                            mMessageComposeContext, attachment.mContentUri, mAccount.getId());
                }
            }
        }
        // Event 1026 reports RESULT -2 for discard; the save path reports 1.
        EmailBigDataReport.reportData(1026,
                "{RESULT:%d}", -2);
        finish();
    }

    /**
     * Set when Cc should take focus the next time the rows expand.
     */
    private boolean isFocused;

    @Override
    public void onSaveMessageConfirmationDialogOkPressed() {
        String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
        // While there are attachments that need storage access and READ_EXTERNAL_STORAGE is
        // missing, permission request 203 is made. In that case nothing is saved and the sync flag
        // is not written, but the report is still sent.
        if (mAttachments != null && !mAttachments.isEmpty() &&
                AttachmentUtils.isNeesPermission(getApplicationContext(), mAttachments) &&
                !PermissionUtils.isPermissionListGranted(permissions, this)) {
            PermissionUtils.checkPermissions(this, permissions, 203);
        } else {
            onSave();
            // onSave has already called finish(). commit() writes the flag synchronously.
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

    private void onDiscard() {
        try {
            com.android.baseutils.LogUtils.debug("MessageCompose", "onDiscard");
            // A failure to show the dialog is only logged, and the activity stays open.
            DeleteMessageConfirmationDialog.newInstance(1,
                    null).show(getFragmentManager(), "dialog");
        } catch (IllegalArgumentException e) {
            com.android.baseutils.LogUtils.error("MessageCompose", "onDiscard->exception " + e);
        } catch (Exception e) {
            com.android.baseutils.LogUtils.error("MessageCompose", "onDiscard Unknown exception");
        }
    }
    /**
     * The order is: clear the changed flag, save without sending, hide the keyboard, then finish.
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
        sendOrSaveMessage(false, 0);
        hideSoftInputFrame();
    }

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

    private void showCcBccFields(){
        // The visibility guard makes repeat calls no-ops. isFocused is used up here, so Cc takes
        // focus at most once per request.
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
            // Error labels reappear only for fields that hold error text.
            if (!TextUtils.isEmpty(mCcView.getError().toString())) {
                ccContentError.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(mBccView.getError().toString())) {
                bccContentError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showOrHideCcBccFields() {
        // Rows are collapsed only when both Cc and Bcc are empty.
        if (mCcRow.isEmpty() && mBccRow.isEmpty()) {
            hideCcBccFields();
        }
    }

    @Override
    public void shrinkAttListIfNeeded() {
        autoShrinkAttList();
    }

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

    private void resetErrorMessagestatus() {
        String mToviewError = mToView.getError().toString();
        String mCcviewError = mCcView.getError().toString();
        String mBccviewError = mBccView.getError().toString();
        // Only one label is shown, by priority To, then Cc, then Bcc. If no field has an error,
        // the labels are left as they are.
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
        if (command == 3) {
            // The camera gets only the space left under the attachment limit, with another 100 KB
            // held back. For example, a limit of 10485760 bytes with 4194304 bytes already
            // attached leaves 10485760 - 4194304 - 102400 = 6189056 bytes for the photo.
            takePhotoAttachment(mMaxAttachmentSize
                    - AttachmentUtils.getTotalAttachmentsSize(mAttachments) - 100 * 1024L);
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The command is kept in mCurrentAttachmentPickCommand while permission request 200 is
            // pending.
            if (needReadExternalSdCard(command) && !PermissionUtils.isPermissionListGranted(permissions, this)) {
                mCurrentAttachmentPickCommand = command;
                PermissionUtils.checkPermissions(this, permissions, 200);
            } else {
                addAttachment(command);
            }
        }
    }

    /**
     * Returns true whenever an activity matches, even if starting it fails and DocumentsUI is
     * opened instead. This stops the caller from trying its second action. The picker is asked for
     * at most 20 items.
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



    private void addAttachment(int command) {
        final int requestCode = getRequestCodeByCommand(command);
        final Intent intent;
        // Command 6 opens the in-app file list, capped at 20 selections, and never uses the
        // generic picker.
        if (command == 6) {
            intent = new Intent(mMessageComposeContext, FilesActivity.class);
            intent.putExtra("extra_enter_from_compose", true);
            intent.putExtra("max-select-count", 20);
            Utils.safeStartActivityForResult(this, intent, requestCode);
            return;
        } else if (command == 2) {
            String fileManagerPkg = HwUtils.getFileManagerPackageName();
            // The two pick actions are tried in this order. Only when neither matches does the
            // code fall through to the generic pick intent for the file manager package.
            if (openNewFileSelectorIfExist("com.huawei.hidisk.intent.action.PICK", fileManagerPkg, requestCode)
                    || openNewFileSelectorIfExist("hidisk.intent.action.PICK", fileManagerPkg, requestCode)) {
                return;
            }
        }
        String packageName = getIntentPackageNameByCommand(command);
        intent = com.huawei.mail.conversation.AttachmentHelper.createAttachmentPickIntent(
                packageName, ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES[0]);
        com.android.baseutils.LogUtils.debug("MessageCompose", " doActionByCommand->add attachment intent : " + intent);
        // DocumentsUI is the fallback both when no activity matches and when the launch throws.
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

    private void takePhotoAttachment(long maxSize) {
        // The old temp media file is deleted before the size check, so it is cleared even when
        // there is no room and the camera is not started.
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
                // Commands with no mapped app get an empty package name.
                intentPkgName = "";
                break;
        }
        return intentPkgName;
    }

    private long getFileSizeFromUri(final Uri uri) {
        return com.huawei.mail.conversation.AttachmentHelper.getFileSizeFromUri(this, uri, mMaxAttachmentSize);
    }
    private EmailContent.Attachment loadAttachmentInfo(Uri uri) {
        EmailContent.Attachment attachment = com.huawei.mail.conversation.AttachmentHelper.loadAttachmentInfo(
                this, uri, mAction, mMaxAttachmentSize);
        // Any attachment that DRM can handle has its MIME type replaced by the OMA DRM content
        // type.
        if (attachment != null && DrmUtil.canHandle(uri, mDrmManagerClient, this)) {
            attachment.mMimeType = "application/vnd.oma.drm.content";
            com.android.baseutils.LogUtils.debug("HwDrm", "loadAttachmentInfo->canHandle true;");
        }
        return attachment;
    }

    private boolean addAttachment(EmailContent.Attachment attachment) {
        return addAttachment(attachment, false);
    }

    private boolean addAttachment(EmailContent.Attachment attachment, boolean isDragOrPaste) {
        // Checks run in this order: the count and size rule, then forward-lock DRM rejection with
        // a toast, then the SECE copy path, then the plain add. Any rejection returns false.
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
        // A file in the SECE directory with no cached copy is handed to SecePreCopyTask. The
        // method returns true without putting it in mAttachments or refreshing the UI here.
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
        // The sorted contents are copied back into the same mAttachments object. When the list is
        // empty, the sort returns mAttachments itself, so clearing it first is harmless only
        // because it holds nothing.
        ArrayList<EmailContent.Attachment> sortedAttachmentList = sortAttachmentsByImage(mAttachments);
        mAttachments.clear();
        mAttachments.addAll(sortedAttachmentList);
        if (mAttachmentAdpter != null) {
            mAttachmentAdpter.notifyDataSetChanged();
        }
        int size = mAttachments.size();
        mAttachmentContentView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        updateAttachmentsSummary();

        // Send is enabled only when some address is filled and the total size is within the limit.
        mSendbtn.setEnabled(!isAllAddressEmpty() && !isOutMaxAttachmentsSize());
        showOutMaxAttachmentSizeToast();
        if (size > 0 && AccessibilityUtils.isTalkBackEnable(this)) {
            // The 200 ms delay gives the list time to lay out its rows before TalkBack focus moves
            // to the last one. The null checks cover a view gone by then.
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

    private void showOutMaxAttachmentSizeToast() {
        // This is a one-shot flag. It is cleared before the check, so the toast shows at most once
        // per request.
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
            // This is a stable split: images move to the front and each group keeps its order. For
            // example, [pdf, jpg, txt, png] becomes [jpg, png, pdf, txt].
            if (MimeUtility.mimeTypeMatches(attachment.mMimeType, "image/*")) {
                imageAttachmentList.add(attachment);
            } else {
                otherAttachmentList.add(attachment);
            }
        }
            otherAttachmentList.addAll(0, imageAttachmentList);
            return otherAttachmentList;
        }
    private ArrayList<Uri> getAttachmentUriFormIntent(Intent data) {
        return AttachmentUtils.getAttachmentUriFormIntent(data);
    }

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
            // The clipboard flag is passed on as needCopy, so clipboard uris under the data
            // directory are accepted. A uri that could not be added has its HEIF file deleted.
            boolean addResult = addAttachmentBySource(uri, isFromIntent, isFromClipboard);
            if (!addResult) {
                HeifImageUtils.deleteHeifFile(getApplicationContext(), uri.toString());
            }
        }

    }

    private void showHeifImageConvertDialog(final ArrayList<Uri> selectedItemList,
                                            final int heifImageCount, final boolean isFromIntent) {
        HeifImageUtils.showDialogForHeif2Jpeg(getActivity(),
                selectedItemList,
                heifImageCount,
                view -> {
                    // The confirm callback adds the list on the UI thread and passes true as the
                    // clipboard flag. This lets converted files from the data directory through
                    // addAttachmentFromUri.
                    runOnUiThread(() -> addUpdatedAttachmentList(selectedItemList, isFromIntent, true));
                });
    }

        private void addAttachmentFromUriOrIntent(ArrayList<Uri> selectedItemList, boolean isFromIntent) {
            if (selectedItemList == null || selectedItemList.isEmpty()) {
            LogUtils.warn("MessageCompose", "addAttachmentFromUri->selectedItemList is null.");
                return;
            }
            // HEIF files are counted only on devices that support HEIF. The conversion dialog
            // appears only if some were found and external storage is not sandboxed. Otherwise the
            // uris are added unchanged.
            int heifImageCount = HwUtils.isSupportHeif() ? HeifImageUtils.getHeifImageCount(mMessageComposeContext,
                    selectedItemList) : 0;
            if (heifImageCount > 0 && !HwUtils.isExternalStorageSandboxed()) {
                showHeifImageConvertDialog(selectedItemList, heifImageCount, isFromIntent);
            } else {
                addUpdatedAttachmentList(selectedItemList, isFromIntent, false);
            }
        }

    /**
     * Clipboard input skips HEIF counting and never shows the dialog. Unlike the two-argument
     * form, an empty list is allowed and adds nothing.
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
    private boolean addAttachmentFromUri(final Uri uri, boolean needCopyDataFiles) {
        boolean result = false;
        if (uri != null) {
            // A file in the data directory is refused with a toast unless the caller asks for the
            // copy. A null uri gives false.
            if (!ComposeUtil.isFileAtDataDirectory(uri) || needCopyDataFiles) {
                result = addAttachment(loadAttachmentInfo(uri));
            } else {
                HwUtils.showToastLong(mMessageComposeContext, R.string.attachment_permission_denied);
            }
        }
        return result;
    }
}
