package com.huawei.email.activity;
import android.Manifest;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.email.AttachmentInfo;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.PermissionUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.DataSecUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Activity to compose a new message - provides fields to type the recipients, subject, etc.
 */
public class MessageCompose extends BaseHwToolbarActivity implements
        View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback,
        EmailChipsContainer.Callback, AttachmentTypeSelectDialog.AddAttachmentCallback,
        TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    private View mRootView;
    private EditableWebView mMessageHtmlContentView;
    private MessageWebViewListener mWebViewListener;
    private CheckBox mIncludeQuotedTextCheckBox;
    private Context mMessageComposeContext;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 123 triggers a scroll. Other messages are ignored.
            if (msg.what == 123) {
                scrollView();
            }
        }
    };
    /**
     * This is the message we're composing.
     */
    private EmailContent.Message mDraft = new EmailContent.Message();
    private ArrayList<EmailContent.Attachment> mAttachments = new ArrayList<>();
    private ArrayList<EmailContent.Attachment> mSaveAttachments = new ArrayList<>();
    /**
     * These are the attachments that have been deleted by the user.
     */
    private final ArrayList<EmailContent.Attachment> mDeletedAttachment = new ArrayList<>();
    private final ArrayList<EmailContent.Attachment> mDeletedHeifAttachment = new ArrayList<>();
    /**
     * Ids of saved draft attachments whose deletion is deferred.
     */
    private List<Long> mAttachmentToBeDeletedDelay = new ArrayList<>();
    // This is used to keep track of the original attachments in a forwarded message.
    private ArrayList<EmailContent.Attachment> mSourceAttachments = new ArrayList<>();
    private boolean mIsAttachmentDirty = false;
    /**
     * 0 means no pick is waiting for storage permission.
     */
    private int mCurrentAttachmentPickCommand = 0;
    /**
     * Set only while waiting for the storage grant with request code 204.
     */
    private EmailContent.Attachment mWantPreviewAttachemnt = null;
    private boolean mDraftNeedsSaving;
    /**
     * Dropped uris are held here until storage permission is granted.
     */
    private ArrayList<Uri> mUriListFromDrop = new ArrayList<>();
    /**
     * Shared uris are held here until storage permission is granted.
     */
    private ArrayList<Uri> mAttachmentUriWaitToAdd = new ArrayList<>();
    private ChipsEditText mToView;
    private ChipsEditText mCcView;
    private ChipsEditText mBccView;
    private EditText mQuotedTextEdit;
    private EditableWebView mQuotedText;
    private boolean mIsProcessingImage;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleCommand(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean addAttachmentFromSendIntent(Uri uri) {
        // Content uris from this app's own email provider are refused with a toast, and false is
        // returned. Any other uri starts an async load and returns true.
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

    private void insertPicture(List<Uri> uriList) {
        String mAlt = getResources().getString(R.string.gallery);
        // Every image inserted in one call shares this same id.
        String id = "Hw" + System.currentTimeMillis();
        StringBuilder stringBuilder = new StringBuilder();
        for (Uri uri : uriList) {
            // Each image is preceded by one break, and images after the first get one more. Two
            // images give "<br><img…><br><br><img…>".
            if (stringBuilder.length() > 0) {
                stringBuilder.append("<br>");
            }
            stringBuilder.append("<br>" + "<img id=\""
                    + id + "\" style=\"max-width:" + getImageMaxWidth()
                    + ";height:auto\" src=\""
                    + uri + "\" tabindex=\"0\" alt=\"" + mAlt
                    + "\"/>");
        }
        // The markup goes only into whichever editor has focus. If neither is focused, nothing is
        // inserted.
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
        // Posting defers the keyboard request until after the pending focus change has been
        // handled.
        mHandler.post(() -> HwUtils.showSoftInput(MessageCompose.this, view));
    }

    private void processInlineImage() {
        // Both editors deselect and resize images, whichever one has focus.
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
        // The limit is measured on the quoted-text editor when it has focus, otherwise on the main
        // body editor.
        if (mQuotedText.isFocused()) {
            editableWebView = mQuotedText;
        }
        // In landscape outside multi-window, the root view's height is used as the width instead
        // of the editor's width.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT || isInMultiWindowMode()) {
            viewWidth = editableWebView.getWidth();
        } else {
            viewWidth = mRootView.getHeight();
        }
        // Pixels minus two horizontal margins, divided by density, gives the limit in
        // density-independent units. With width 1080, a 72 px margin and density 3, the result is
        // (1080 - 144) / 3 = 312.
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

        // Any result other than RESULT_OK is ignored, so cancelled pickers change nothing.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                        // A failure while reading the picked attachment is only logged, so the
                        // compose screen stays open.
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
                        // A captured photo always marks the message changed, even if the returned
                        // uri list is empty.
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
                        // The To field error is cleared whenever any recipients were added,
                        // including additions to Cc or Bcc.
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

    private void addAttachment(Intent data) {
        try {
            addAttachmentFromUriOrIntent(getAttachmentUriFormIntent(data), false);
        } catch (Exception ex) {
            LogUtils.error("MessageCompose", "onActivityResult->error in adding Attachment From Uri: ", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array means the permission request was cancelled, so nothing is resumed.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }
        if (PermissionUtils.showEmailRequestDialog(this, permissions, grantResults)
                || !PermissionUtils.isPermissionListGranted(permissions, this)) {
            LogUtils.info("MessageCompose", "permission is not granted");
            return;
        }
        switch (requestCode) {
            // The contact picker reuses its request code as the permission request code, so a
            // grant reopens the picker for the same To, Cc or Bcc field.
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
     * Replays the work that was waiting for storage permission: the pending pick command, dropped
     * uris and shared uris. Each list is cleared afterwards so an item is added only once.
     */
    private void redaStorage() {
        // Pick command 0 means nothing is pending. Only commands 1 to 6 are replayed, and the
        // command is reset after use.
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
        String uri = ComposeUtil.getUriWithoutId(resultList);
        String ids = ComposeUtil.getContactsResultIds(resultList, uri);
        // An empty uri or id list yields an empty array, so the append callers add nothing.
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
        // The ids string must already be a parenthesised list, such as (1,2,3), because it is
        // appended directly after "in".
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
        // If the lookup fails or finds nothing, the raw addresses are used unchanged. Otherwise,
        // addresses absent from contacts are appended bare after the named ones.
        if (list == null) {
            list = collectedEmailAddressList;
        } else {
            for (String str : collectedEmailAddressList) {
                if (!existAddressSet.contains(str)) {
                    list.add(str);
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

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
            // Null is returned for bad arguments, no rows or any query error. Callers treat null
            // as "nothing found".
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String address = cursor.getString(0);
                String name = cursor.getString(1);
                if (null != name) {
                    if (name.contains("\"") || name.contains("\\")) {
                        // Double quotes and backslashes are stripped from the display name before
                        // it is wrapped in quotes. For example, Ann "A" Lee becomes "Ann A
                        // Lee"<address>.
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
                // Every address returned is recorded so the caller can tell which picked addresses
                // were found in contacts.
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
            // The cursor is closed on every path, including the early null return and caught
            // exceptions.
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
        // Clicks reuse the menu command handler, keyed by view id.
        handleCommand(id);
    }

    protected void startContactsActivityForResult(final int requestCode, final int requestParams) {
        // Without contacts permission, the request code is passed on so that
        // onRequestPermissionsResult can resume the picker.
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
        // When quoted text is included, exactly one quoted view is shown. The plain editor is
        // shown if it holds text, otherwise the web view.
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
        // Despite its name, this flag only decides whether the message is marked changed. The
        // checkbox state is always set.
        if (updateCheckbox) {
            setMessageChanged(true);
        }
    }

    private void onDeleteAttachmentIconClicked(View view) {
        EmailContent.Attachment attachment = (EmailContent.Attachment) view.getTag();
        if (attachment != null) {
            deleteAttachment(mAttachments, attachment);
            // With data security active, an unsaved attachment's cache file is removed here,
            // because nothing else owns it after the attachment leaves the list.
            if (DataSecUtil.isActiving() && !attachment.isSaved()
                    && attachment.getCachedFileUri() != null) {
                LogUtils.debug("MessageCompose", "onDeleteAttachmentIconClicked : start to delete " +
                        "attachment's cache file");
                DataSecUtil.deleteCacheFile(attachment.getCachedFileUri());
            }
            // A saved attachment, or one in the save list, keeps its HEIF file and is only
            // recorded in the deleted HEIF list. An unsaved one has its HEIF file removed at once.
            if (attachment.isSaved() || mSaveAttachments.contains(attachment)) {
                mDeletedHeifAttachment.add(attachment);
            } else {
                HeifImageUtils.deleteHeifFile(mMessageComposeContext,
                    attachment.mContentUri);
            }
        }
        // The UI refresh and the change flags run even when the view had no attachment tag.
        updateAttachmentUi();
        setMessageChanged(true);
        mDraftNeedsSaving = true;
    }

    private void copyAttFormCacheToStorage(Context context, String cacheUri, String attName,
                                           String type) {
        // Nothing is copied when external storage is not mounted or the cache uri is null.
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
            // Policy-denied attachments show the deny reasons instead of opening.
            if (!info.isAllowView()) {
                AttachmentInfoDialog dialog = AttachmentInfoDialog.newInstance(this,
                        info.getDenyFlags());
                HwUtils.showFragment(getFragmentManager(), dialog, null);
                return;
            }
            // A null content uri means the attachment is still loading in the background, so there
            // is nothing to open yet.
            if (attachment.mContentUri == null) {
                HwUtils.showToastLong(mMessageComposeContext,
                        R.string.message_view_attachment_background_load_toast);
                return;
            }
            // Package archives are never opened from the compose screen.
            if ("application/vnd.android.package-archive".equals(attachment.mMimeType)) {
                return;
            }

            final String[] requestPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            ArrayList<EmailContent.Attachment> attachmentArrayList = new ArrayList<>();
            attachmentArrayList.add(attachment);
            // If permission is missing and needed, the attachment is kept in
            // mWantPreviewAttachemnt. The grant handler for code 204 opens it and clears the
            // field.
            if (!PermissionUtils.isPermissionListGranted(requestPermissions, this)
                    && AttachmentUtils.isNeesPermission(this.getApplicationContext(), attachmentArrayList)) {
                mWantPreviewAttachemnt = attachment;
                PermissionUtils.checkPermissions(this, requestPermissions, 204);
                return;
            }

            String contentUri = attachment.filterContentUri();
            try {
                // Files from the email attachment provider are first copied to external storage,
                // if not already there. They are then opened by file path, converted to a content
                // uri for the viewer.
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

    private void deleteAttachment(List<EmailContent.Attachment> list, EmailContent.Attachment attachment) {
        // Removing an attachment that came from the source message marks the attachment set as
        // changed, so the draft no longer matches the original.
        if (mSourceAttachments.contains(attachment)) {
            mIsAttachmentDirty = true;
        }
        list.remove(attachment);
        mDeletedAttachment.add(attachment);
        // Only attachments already saved under this draft are queued by id for later deletion
        // instead of being removed from storage now. Unsaved ones need no database cleanup.
        if (attachment.mMessageKey == mDraft.mId && attachment.isSaved()) {
            mAttachmentToBeDeletedDelay.add(Long.valueOf(attachment.mId));
        }
        AccessibilityUtils.sendTalkBackEvent(this, getResources().getString(R.string.notification_action_undo_delete));
    }

    private void hideSoftInputFrame() {
        try {
            // Failures while hiding the keyboard are only logged.
            HwUtils.hideSoftInput(MessageCompose.this, MessageCompose.this.getCurrentFocus());
        } catch (Exception e) {
            LogUtils.warn("MessageCompose", "hideSoftInputFrame Unknown exception");
        }
    }
}
