package com.huawei.email.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.utils.HeifImageUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.monitor.MonitorReporter;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* The{@link MessageCompose} is for composing a new message.
*/
public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener,
        View.OnFocusChangeListener, DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback,EditorTextFormatMenu.Callback,
        ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback{
    /**
     * Mime-type patterns that an attachment from a uri must match before LoadAttachmentTask adds
     * it.
     */
    private static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES;
    private Account mAccount;
    private Context mMessageComposeContext;
    private ChipsEditText mToView;
    private ChipsEditText mCcView;
    private ChipsEditText mBccView;
    private EditableWebView mMessageHtmlContentView;
    private ProgressDialog mAddImageAttProgressDialog;
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();
    // To cache the attachmentInfo of image,when the user press the html text,
    // they will look the attachmentinfo by the contenturi
    private Map<String, EmailContent.Attachment> mCacheAttachmentOfHtml =
            new HashMap<String, EmailContent.Attachment>();
    private InitialMessage mInitialMessage = new InitialMessage();
    private MessageWebViewListener mWebViewListener;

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

    @Override
    public void onClipboardImageTaskCompleted(ArrayList<Uri> tempClipboardUriList,
            int requestCode, ArrayList<Uri> uriListBeyondLimit, ArrayList<Uri> failedUriList) {
        // The timeout callback is removed before anything else, even when the activity is
        // finishing, so it cannot fire after the task has finished.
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
        // Only request code 1 inserts the pasted pictures; any other code just closes the progress
        // dialog.
        if (requestCode == 1) {
            if (uriListBeyondLimit != null && uriListBeyondLimit.size() > 0) {
                HwUtils.showToastShort(this, R.string.email_compose_inline_image_max_toast);
            }
            //Display paste failure message dialog
            if (failedUriList != null && failedUriList.size() > 0) {
                LogUtils.warn("MessageCompose", "onClipboardImageTaskCompleted image failed num : "
                        + failedUriList.size());
                // The total shown is pasted + over limit + failed; for example 2 pasted, 0 over
                // limit and 1 failed gives 3, so the plural toast is shown for 1 failure.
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
            // File pastes have no limit, so the over-limit count is always 0 here.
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
        if (pasteFromClipboardUri == null || pasteFromClipboardUri.size() == 0) {
            LogUtils.warn("MessageCompose", "paste: uri is empty!");
            return;
        }
        // The dialog is closed by the completion or cancel callbacks, or by
        // mProgressDlgTimeoutCallback if neither arrives.
        mAddImageAttProgressDialog =
                ImageUtil.initProgressDialog(this, mProgressDlgTimeoutCallback, R.string.loading_conversation);
        ClipboardAttachmentUtils.getClipboardAtt(this, this, pasteFromClipboardUri,
                mAccount.getId(), this);
        // The message counts as changed as soon as a paste starts, before its result is known.
        setMessageChanged(true);
    }

    private void setWebViewListener() {
        // Permission requests from the listener are routed through this activity's
        // requestPermissions.
        mWebViewListener = new MessageWebViewListener(getActivity(), this::requestPermissions);
        mMessageHtmlContentView.setOnLongClickListener(mWebViewListener);
        mWebViewListener.setCopyImageOfAttachmentCallback(this);
    }

    // Maps a cached html image source to the content uri of its attachment
    @Override
    public String getContentUri(String src) {
        // Null or empty sources, and sources with no cached attachment or no content uri, are
        // returned unchanged.
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        EmailContent.Attachment attachment = mCacheAttachmentOfHtml.get(src);
        if (attachment != null && !TextUtils.isEmpty(attachment.getContentUri())) {
            return attachment.getContentUri();
        }
        return src;
    }

    private void showClipboardPasteFailedToast(int successCount, int beyondLimitCount, int failedCount) {
        // A total of exactly one item gets the single "try again" toast; any other total gets the
        // plural toast, counted by failures only.
        if (successCount + beyondLimitCount + failedCount == 1) {
            HwUtils.showToastShort(this, R.string.email_compose_paste_failed_try_again_toast);
        } else {
            HwUtils.showToast(this, getResources().getQuantityString(R.plurals.email_compose_paste_failed_toast,
                    failedCount, Integer.valueOf(failedCount)), false);
        }
    }

    private int getRequestCodeByCommand(int command) {
        // Command 1 maps to request code 3; every other command maps to 1.
        return command == 1 ? 3 : 1;
    }

    private boolean needReadExternalSdCard(int command) {
        // True only for commands 1, 2, 5 and 6.
        return command == 2 || command == 1 || command == 5 || command == 6;
    }

    private void reportInputNum() {
    }

    private static class InitialMessage {

        private String mTo;

        private String mCc;

        private String mBcc;

        /**
         * The fields start as empty strings, not null, so the getters return null only if a setter
         * was given null.
         */
        InitialMessage() {
            mTo = "";
            mCc = "";
            mBcc = "";
        }

        void setTo(String to) {
            mTo = to;
        }

        String getTo() {
            return mTo;
        }
        void setCc(String cc) {
            mCc = cc;
        }

        String getCc() {
            return mCc;
        }

        void setBcc(String bcc) {
            mBcc = bcc;
        }

        String getBcc() {
            return mBcc;
        }
    }

    /**
     * Initializes addresses from mailto: uri. Parse the recipients of the email
     * and display them on the corresponding domain.
     */
    private class InitializeAddressesTask extends EmailAsyncTask<Void, Void, Void> {

        private final String mMailToString;

        private String[] mToAddresses;
        private String[] mCcAddresses;
        private String[] mBccAddresses;

        private InitializeAddressesTask(final String mailToString) {
            // Registered with mTaskTracker, so the task can be tracked and cancelled together with
            // the other tasks of this activity.
            super(mTaskTracker);
            mMailToString = mailToString;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            final ArrayList<String> toAddresses = new ArrayList<String>();
            final ArrayList<String> ccAddresses = new ArrayList<String>();
            final ArrayList<String> bccAddresses = new ArrayList<String>();

            int queryIndex = mMailToString.indexOf("?");
            // length of "mailto:"
            int startIndex = 7;

            // extract recipient from after mailto: and before ?
            extractRecipient(toAddresses, queryIndex, startIndex);

            // Prefixing a hierarchical scheme lets getQueryParameters read the query; on the
            // opaque "mailto:..." form Android's Uri throws UnsupportedOperationException, which
            // the first catch below handles.
            final Uri uri = Uri.parse("foo://" + mMailToString);

            try {
                final List<String> cc = uri.getQueryParameters("cc");
                String[] ccAddress = cc.toArray(new String[cc.size()]);
                for(String item:ccAddress){
                    // Semicolons are turned into commas so both work as separators: "a@x;b@y,c@z"
                    // yields three entries. Empty text between two adjacent separators is kept as
                    // an empty entry.
                    item = item.replaceAll(";", ",");
                    String[] items = item.split(",");
                    ccAddresses.addAll(Arrays.asList(items));
                }
                // "to" query values are added whole, without the separator splitting applied to cc
                // and bcc.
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
            // An array stays null when its list is empty; onSuccess relies on that null to leave
            // the matching field untouched.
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
                if (queryIndex == -1) {
                    subject = decode(mMailToString.substring(startIndex));
                } else {
                    subject = decode(mMailToString.substring(startIndex, queryIndex));
                }
                String recipientAddress = subject.replaceAll(";",",");
                // An empty recipient part, as in "mailto:?cc=a@x", is skipped because splitting ""
                // would add one empty entry.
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

        @Override
        protected void onSuccess(final Void result) {
            super.onSuccess(result);
            if (mToAddresses != null) {
                mToView.batchAppend(mToAddresses, true, true);
                // The initial To value gets a trailing separator: {"a@x", "b@y"} becomes "a@x,
                // b@y, ". Only To is recorded in mInitialMessage; Cc and Bcc are not.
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
            // The Cc/Bcc fields are revealed only when one of them received addresses.
            if (mCcAddresses != null || mBccAddresses != null) {
                showCcBccFieldsIfFilled();
            }
            // Focus is set last, after all recipient fields have been filled.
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

        @Override
        protected EmailContent.Attachment doInBackground(final Void... params) {
            EmailContent.Attachment attachment;
            try {
                attachment = loadAttachmentInfo(mUri);
            } catch (Exception e) {
                // Any failure of the normal lookup falls back to the documents UI lookup for the
                // same uri.
                LogUtils.warn("LoadAttachmentTask","addAttachmentFromSendIntent->failed." , e);
                // maybe it failed because the uri was from documents ui, try again
                // using new cursor strategy
                attachment = loadDocumentsUiAttachmentInfo(mUri);
            }
            return attachment;
        }

        @Override
        protected void onSuccess(final EmailContent.Attachment attachment) {
            super.onSuccess(attachment);
            String mimeType = null;
            if (attachment != null){
                mimeType = attachment.mMimeType;
            }
            // A null attachment, an empty mime type or one outside
            // ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES is rejected with a toast, and the attachment
            // is not added.
            if (TextUtils.isEmpty(mimeType) || !MimeUtility.mimeTypeMatches(mimeType,
                    ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES)) {
                HwUtils.showToastShort(mMessageComposeContext, R.string.email_compose_attachment_toast_new);
                MonitorReporter.migrateMonitorFromAutoUpload(4,
                        "addAttachmentFromSendIntent, mimeType=" + mimeType);
                // The rejected uri is also passed to the HEIF cleanup helper.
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

        /**
         * Unlike the base task, there is no documents UI fallback here; an exception is not
         * caught.
         */
        @Override
        protected EmailContent.Attachment doInBackground(final Void... params) {
            return loadAttachmentInfo(mUri);
        }

        /**
         * super.onSuccess is not called, so the base mime-type check is skipped and the attachment
         * is added directly.
         */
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
            // The dialog cannot be dismissed by the user; only onSuccess or onCancelled closes it.
            mAttProgessDialog.setCancelable(false);
            mAttProgessDialog.show();
        }

        private void dismissAttProgressDialog() {
            if (mAttProgessDialog != null && mAttProgessDialog.isShowing()) {
                mAttProgessDialog.dismiss();
                // Cleared only after a dismiss, so a second call does nothing.
                mAttProgessDialog = null;
            }
        }
    }

    /**
     * Dialog asking the user to confirm sending the message.
     */
    public static class SendConfirmDialogFragment extends DialogFragment {

        public static SendConfirmDialogFragment newInstance(final int reason, final boolean save,
                final boolean showToast) {
            final SendConfirmDialogFragment dialog = new SendConfirmDialogFragment();

            final Bundle args = new Bundle(3);
            // The "messageId" key holds the reason argument, which onCreateDialog uses as the
            // dialog message resource.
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
        private ArrayList<EmailContent.Attachment> allImageAttachments;
        private ArrayList<EmailContent.Attachment> needResizeImageAttachments;
        /**
         * One entry per dialog option, in the order of stringArray; onClick indexes it with the
         * chosen position.
         */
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
                // Only attachments found in both lists count toward the resizable total.
                if (needResizeImageAttachments.contains(attachment)) {
                    needResizeImageAttachmentSize += attachment.mSize;
                }
            }
            Context context = getActivity().getApplicationContext();
            // Size estimates per option: total minus 90%, 70% and 30% of the resizable images,
            // then the full total. With 10 MB total and 8 MB resizable these are 2.8 MB, 4.4 MB,
            // 7.6 MB and 10 MB.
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
            // The user must pick an option or press Cancel; touching outside does not close the
            // dialog.
            createdDialog.setCanceledOnTouchOutside(false);
            return createdDialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            EmailBigDataReport.reportData(1089,
                    "{RESIZED_VALUE:%d,FINAL_SIZE:%s}", which, attachmentSize[which]);
            String[] sizes = getResources()
                    .getStringArray(R.array.attachment_image_resized_values);
            // The attachment_image_resized_values array must have at least four entries in the
            // same order as the options; an unparsable entry becomes 0.
            int size = HwUtils.parseInt(sizes[which], 0);
            ((MessageCompose) getActivity()).onSendWithoutCheck(size);
            // Allows dismissal even when the activity state has already been saved.
            dismissAllowingStateLoss();
        }
    }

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
            PackedString.Builder builder = new PackedString.Builder();
            // String.valueOf turns a null sync value into the text "null", while the title and
            // forward values are stored as they are.
            builder.put("UID", String.valueOf(mSyncData));
            builder.put("TITLE", mTitle);
            builder.put("FORWARD", mIsCalendarFwd);
            return builder.toString();
        }
    }
}
