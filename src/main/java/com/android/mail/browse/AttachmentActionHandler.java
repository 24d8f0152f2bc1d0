/*
 * Turns user actions on one email attachment into downloads, views, shares, forwards, clipboard
 * copies, saves and auto-previews. Callers set the attachment, and where needed the account and
 * account URI, through the setters before calling an action; most actions read these fields and
 * only log when the attachment is null. A download becomes a ContentValues command that the
 * command handler sends for the attachment's URI. Viewing either goes through the view interface
 * or builds an intent for an activity. Saving may wait on a storage permission request, which
 * later resumes through onPermissionGranted.
 */
package com.android.mail.browse;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.AttachmentUtils;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.PermissionUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailmdm.MdmUtils;
import com.huawei.mail.ui.AttachmentBar;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.mail.utils.EmailConnectivityManager;
import com.huawei.work.activity.AllInOneActivity;

import java.util.Locale;
import java.util.Optional;

public class AttachmentActionHandler implements PermissionUtils.InterPermissionGrantedHandler {

    /**
     * Account checked against the device management forward policy in performAction; it stays null
     * until setAccount is called.
     */
    private Account mAccount;

    /**
     * Passed to the eml viewer and to the forward task; forwardAttachment refuses to run while it
     * is null.
     */
    private Uri mAccountUri;

    /**
     * Attachment every action works on; a null value makes most actions log and return early.
     */
    private Attachment mAttachment;

    /**
     * Sends the built download command (state, destination, rendition, priority, delay) for the
     * attachment's URI.
     */
    private final AttachmentCommandHandler mCommandHandler;

    private final Context mContext;

    private final AttachmentViewInterface mAttachmentView;

    /**
     * Holds the per-position clicked flags and fragment visibility that decide auto-preview; while
     * it is null, auto-preview never runs.
     */
    private AttachmentBar.AutoPreviewCallback mAutoPreviewCallback;

    public AttachmentActionHandler(Context context, AttachmentViewInterface view) {
        mCommandHandler = new AttachmentCommandHandler(context);
        mAttachmentView = view;
        mContext = context;
    }

    /**
     * Same as the two-argument constructor, but also sets the account URI needed for forwarding
     * and for eml viewing.
     */
    public AttachmentActionHandler(Context context, AttachmentViewInterface view, Uri accountUri) {
        mCommandHandler = new AttachmentCommandHandler(context);
        mAttachmentView = view;
        mContext = context;
        mAccountUri = accountUri;
    }

    public void setAccountUri(Uri accountUri) {
        mAccountUri = accountUri;
    }

    public void setAttachment(Attachment attachment) {
        mAttachment = attachment;
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * Downloads the attachment, asking the user first when it is too large to fetch without Wi-Fi.
     * @param destination the ultimate destination for this download.
     */
    public void downloadAttachment(final int destination) {
        final int networkType = EmailConnectivityManager.getActiveNetworkType(mContext);
        // A null attachment skips the size check and goes straight to startDownloadingAttachment,
        // which then returns early. Only a large attachment on a network where that matters
        // reaches the confirmation dialog.
        if (mAttachment == null || !HwUtils.attachmentTooLargeWithoutWIFI(mContext, mAttachment.size,
            5242880, networkType)) {
            startDownloadingAttachment(destination);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.email_notification));
            // The threshold is 5242880 bytes, and the message shows it as 5242880 / (1024 * 1024)
            // = 5.
            alertDialog.setMessage(String.format(Locale.getDefault(),
                mContext.getString(R.string.attachment_too_large_warning_new),
                5242880 / (1024 * 1024)));
            alertDialog.setNegativeButton(R.string.cancel_action,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setPositiveButton(R.string.attachment_info_attachment_download,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming runs the same download as the small-file path, with the same
                    // destination.
                    startDownloadingAttachment(destination);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Asynchronously loads an attachment.
     *
     * @return true if the attachment is valid and an asynchronous load has been initiated, false otherwise
     */
    public boolean loadAttachmentToExternal() {
        if (mAttachment == null) {
            LogUtils.warn("AttachmentAction", "loadAttachmentToExternal->mAttachment == null");
            return false;
        }
        // Returns true only when a download was started for an attachment that is not yet local. A
        // local attachment returns false, the same as a null one.
        if (!mAttachment.isPresentLocally()) {
            downloadAttachment(1);
            return true;
        }
        return false;
    }

    public void showInlineAttachment(final int destination) {
        if (mAttachmentView == null) {
            LogUtils.warn("AttachmentAction", "showInlineAttachment->mView == null");
        }
        // Runs as a background download, so with no network it only logs instead of showing the
        // cannot-download dialog.
        startDownloadingAttachment(destination, true);
    }

    private void startDownloadingAttachment(int destination) {
        // Foreground variant, so a bad network shows the cannot-download dialog.
        startDownloadingAttachment(destination, false);
    }

    public void showAttachment() {
        if (mAttachment == null) {
            LogUtils.warn("AttachmentAction", "showAttachment->mAttachment == null");
        } else {
            // mAttachmentView is not null-checked here, so the view must have been supplied at
            // construction.
            if (mAttachment.isPresentLocally()) {
                mAttachmentView.viewAttachment();
            } else {
                LogUtils.info("AttachmentAction",
                        "showAttachment->attachment is not saved, load it.");
                mAttachmentView.loadAttachment();
            }

        }
    }

    public void startDownloadingAttachment(final int destination, boolean isBackGround) {
        final boolean isGood = HwUtils.isNetworkInfoAccessable(mContext);
        // Without network, a background request returns silently and a foreground request shows a
        // dialog. With network, both send the same command with rendition 1, priority 0 and no
        // delayed download.
        if (!isGood) {
            if (isBackGround) {
                LogUtils.warn("AttachmentAction",
                        "startDownloadingAttachment, runInBackGround is true, Network is Bad, return");
                return;
            }
            AttachmentUtils.showCannotDownloadDialog(mContext);
        } else {
            startDownloadingAttachment(destination, 1, 0,
                false);
        }
    }

    /**
     * Initiates the download of the attachment.
     */
    private void startDownloadingAttachment(
            final int destination,
            final int rendition,
            final int priority,
            final boolean previewIfPossible) {
        if (mAttachment == null) {
            LogUtils.debug("AttachmentAction",
                    "startDownloadingAttachment->attachment is null, return !!");
            return;
        }
        // The capacity of 5 matches the five keys below. The state is always 2, and delayDownload
        // carries previewIfPossible.
        final ContentValues params = new ContentValues(5);
        params.put("state", 2);
        params.put("destination", destination);
        params.put("rendition", rendition);
        params.put("additionalPriority", priority);
        params.put("delayDownload", previewIfPossible);
        mCommandHandler.sendCommand(mAttachment.uri, params);
    }

    /**
     * Updates the attachment preview's loading progress bar based on the attachment's state.
     */
    public void updateStatus() {
        if (null == mAttachmentView) {
            LogUtils.debug("AttachmentAction", "updateStatus->mAttachmentView == null");
        } else {
            // Progress is refreshed before the state-dependent view update.
            mAttachmentView.updateProgress();
            mAttachmentView.onUpdateStatus();
        }
    }

    public void autoDoAttachmentPreview() {
        // The check also clears the clicked flag when it succeeds, so a second call for the same
        // click does nothing.
        if (!isCanAutoPreviewInternal()) {
            LogUtils.debug("AttachmentAction", "autoDoAttachmentPreview->can not do auto preview");
            return;
        }

        // The clicked flag was already consumed above, so an attachment skipped here because the
        // app is not on top is not previewed on a later call.
        if (!HwUtils.isTopActivity(mContext)) {
            LogUtils.debug("AttachmentAction", "autoDoAttachmentPreview->Email is not top at task stack");
            return;
        }
        LogUtils.debug("AttachmentAction", "autoDoAttachmentPreview->do auto preview");
        showAttachment();
        return;
    }

    public void setAutoPreviewCallback(AttachmentBar.AutoPreviewCallback callback) {
        mAutoPreviewCallback = callback;
    }

    public void setClickedAutoPreviewInternal(boolean isClicked) {
        // getPosition is called before any null check, so the view must be non-null. A negative
        // position, a missing callback or a dummy attachment leaves the flag unchanged.
        final int pos = mAttachmentView.getPosition();
        if (mAutoPreviewCallback == null || pos < 0) {
            LogUtils.debug("AttachmentAction", "autoDoAttachmentPreview->callback is null or position is -1");
            return;
        }
        if (AttachmentUtils.isDummyAtt(mAttachment)) {
            LogUtils.info("AttachmentAction", "autoDoAttachmentPreview->Do not preview Dummy Attachment");
            return;
        }
        LogUtils.debug("AttachmentAction","setAutoPreviewInternal->position " + pos);
        mAutoPreviewCallback.setClickedAutoPreview(pos, isClicked);
        return;
    }

    private boolean isCanAutoPreviewInternal() {
        boolean canAutoPreview = false;
        final int pos = mAttachmentView.getPosition();
        if (mAutoPreviewCallback == null || pos < 0) {
            LogUtils.debug("AttachmentAction",
                    "autoDoAttachmentPreview->callback is null or position is " + pos);
            return canAutoPreview;
        }

        // Acts only on a position the user clicked. A local file with a visible fragment consumes
        // the click and allows preview. A failed download consumes it without preview. Any other
        // state, such as still downloading, keeps the flag for a later call.
        if (mAutoPreviewCallback.isClickedAutoPreview(pos) && mAttachment != null) {
            if (mAttachment.isPresentLocally()
                    && mAutoPreviewCallback.isFragmentUserVisible()) {
                mAutoPreviewCallback.setClickedAutoPreview(pos, false);
                canAutoPreview = true;
            } else if (mAttachment.isAttachmentFailed()) {
                mAutoPreviewCallback.setClickedAutoPreview(pos, false);
            }
        }
        return canAutoPreview;
    }

    public void doAttachmentLoad() {
        boolean granted = PermissionUtils.permissionGranted(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            mContext);
        // Destination 1 is used only for installable types when storage is sandboxed or write
        // permission is granted. Every other case, including a null attachment, uses destination
        // 0.
        if ((HwUtils.isExternalStorageSandboxed() || granted)
                && mAttachment != null
                && MimeType.isInstallable(mAttachment.getContentType())) {
            downloadAttachment(1);
        } else {
            downloadAttachment(0);
        }
    }

    public void viewAttachment() {
        if (mAttachment == null) {
            LogUtils.warn("AttachmentAction", "can not view the attachment");
            return;
        }
        // Attachments that are neither compose nor installable, and are missing from storage, are
        // first copied out of the cache using the extension from their name. This copy happens
        // before the null content URI check below.
        String attachmentPath = HwUtils.getAttPathInExternalCache(mAttachment.contentUri,
                mAttachment.getName());
        boolean isComposeAtt = AttachmentHelper.isComposeAttachment(mAttachment.contentUri);
        if (!isComposeAtt && !MimeType.isInstallable(mAttachment.getContentType())
            && !HwUtils.isAttExistsInStorage(attachmentPath)) {
            String extension = HwUtils.getAttExtensionName(mAttachment.getName());
            AttachmentHelper.copyAttFromCacheToStorage(mContext, mAttachment, extension);
        }
        if (mAttachment.contentUri == null) {
            LogUtils.error("AttachmentAction", "viewAttachment with null content uri");
            return;
        }
        String contentType = mAttachment.getContentType();
        // vCard types get a confirmation dialog whose OK button calls viewAttachmentInternal. The
        // usage report below is therefore sent only on the direct path.
        if (shouldNotifyUserFirst(contentType)) {
            showNotifyUserDialog(contentType);
        } else {
            viewAttachmentInternal(contentType);
            // OPERATING 2 marks a view. saveAttachment sends 1 in the same format.
            EmailBigDataReport.reportData(1070,
                    "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}",
                    2,
                    mAttachment.getAttachmentExtension(),
                    contentType,
                    Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
        }
    }

    private void viewAttachmentInternal(final String contentType) {
        if (mAttachment == null) {
            LogUtils.warn("AttachmentAction", "can not view the attachment internal");
            return;
        }
        // Starts from the helper's URI built from name, extension and type. Installable and
        // calendar types use the raw content URI instead. Compose attachments use contentUri, or
        // mRealContentUri when contentUri is null.
        Uri uri = AttachmentHelper.getAttachmentUri(mContext, mAttachment.contentUri,
                mAttachment.getName(), HwUtils.getAttExtensionName(mAttachment.getName()),
                contentType);

        if (MimeType.isInstallable(mAttachment.getContentType())
                || MimeType.isCalendar(contentType)) {
            uri = mAttachment.contentUri;
        }
        // Compose attachments use their content uri, falling back to the real content uri
        boolean isComposeAtt = AttachmentHelper.isComposeAttachment(mAttachment.contentUri);
        if (isComposeAtt) {
            uri = mAttachment.contentUri != null ? mAttachment.contentUri : mAttachment.mRealContentUri;
        }
        if (uri == null) {
            return;
        }
        // File URIs are converted to content URIs before the preview check and before building the
        // intent.
        uri = HwUtils.convertFileUriToContentUri(mContext, uri);

        // A refused preview shows the deny dialog built from the attachment's deny flags and
        // launches nothing.
        if (!mAttachment.isAttachmentCanBePreview(mContext, uri)) {
            AttachmentDenyDialog dialog = new AttachmentDenyDialog(mContext,
                    mAttachment.getDenyFlags());
            dialog.builder().show();
        } else {
            Intent viewIntent = AttachmentHelper.createViewAttachmentIntent(uri, contentType, mAttachment.getName());
            // Eml attachments open in the in-app viewer, which receives the account URI. Other
            // types go through the multi-window aware start.
            if (MimeType.isEmlMimeType(contentType)) {
                viewIntent.setClass(mContext, EmlViewerActivity.class);
                viewIntent.putExtra("extra-account-uri", mAccountUri);
                Utils.safeStartActivity(mContext, viewIntent, "AttachmentAction");
            } else {
                HwMultiWindowHelper.startActivityForMultiWindow(mContext, viewIntent);
            }
        }

    }

    private boolean shouldNotifyUserFirst(String contentType) {
        return MimeType.isVcard(contentType);
    }

    private void showNotifyUserDialog(final String mimeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.notify_user_import_vcf_message_ex)
            .setPositiveButton(R.string.ok, (dialogInterface, which) -> {
                viewAttachmentInternal(mimeType);
            })
            .setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void shareAttachment() {
        // mAttachment is passed to the helper as is, without a null check. An empty Optional
        // starts nothing.
        Optional<Intent> shareIntent =
                AttachmentHelper.createShareAttachmentIntent(mContext, mAttachment);
        if (shareIntent.isPresent()) {
            Utils.safeStartActivity(mContext, shareIntent.get());
        }
    }

    public void forwardAttachment() {
        boolean hasAccountUri = mAccountUri != null;
        boolean hasAttachment = mAttachment != null;
        // Both the account URI and the attachment are needed, because the task loads the account
        // id from the URI before forwarding.
        if(hasAccountUri && hasAttachment) {
            AttachmentHelper.LoadAccountIdForwardAttTask forwardTask
                    = new AttachmentHelper.LoadAccountIdForwardAttTask(mContext, mAttachment, mAccountUri);
            forwardTask.execute();
        } else {
            LogUtils.warn("AttachmentAction", "can not forward the attachment");
        }
    }

    public void copyAttachment() {
        if (mAttachment == null) {
            LogUtils.warn("AttachmentAction", "can not copy the attachment");
            return;
        }
        Optional<Uri> uri = AttachmentHelper.getAttachmentUri(mContext, mAttachment);
        if (!uri.isPresent()) {
            LogUtils.warn("AttachmentAction", "can not copy the attachment, no uri");
            return;
        }
        ClipboardAttachmentUtils.copyFileFromContentUri(mContext, uri.get());
    }

    private void saveAttachment() {
        if (mAttachment != null) {
            // This handler is passed to the save helper. The report is sent once the helper call
            // returns.
            AttachmentHelper.doAttachmentSave(mContext, mAttachment, this);

            EmailBigDataReport.reportData(1070,
                    "{OPERATING:%d,EXTENSION:%s,TYPE:%s,IS_CHAT_MODE:%b}",
                    1,
                    mAttachment.getAttachmentExtension(),
                    mAttachment.getContentType(),
                    Preferences.getPreferences(HwUtils.getAppContext()).isChatMode());
        }
    }

    /**
     * Implements {@link PermissionUtils.InterPermissionGrantedHandler#onPermissionGranted()}
     */
    @Override
    public void onPermissionGranted() {
        // Reached after checkPermissionAndSaveAttachment registers this handler with
        // AllInOneActivity and requests the permission.
        saveAttachment();
    }

    /**
     * Save the attachment to local storage
     */
    public void checkPermissionAndSaveAttachment() {
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        boolean isExternalStorageSandboxed = HwUtils.isExternalStorageSandboxed();
        // With sandboxed external storage the write permission is not required.
        if (isExternalStorageSandboxed || PermissionUtils.isPermissionListGranted(permissions, mContext)) {
            saveAttachment();
        } else {
            // Only AllInOneActivity can host the request, and it keeps this handler so the save
            // can resume. Any other context only logs, and nothing is saved. 201 is the request
            // code passed along with the request.
            if (mContext instanceof AllInOneActivity) {
                AllInOneActivity allInOneActivity = (AllInOneActivity) mContext;
                allInOneActivity.setPermissionGrantedHandler(this);
                PermissionUtils.checkPermissions(allInOneActivity, permissions,
                        201);
            } else  {
                LogUtils.warn("AttachmentAction", "The context is not an Activity");
            }
        }
    }

    /**
     * The menu id is the string resource id of the chosen label, and unknown ids are ignored.
     * Forwarding additionally requires the device management policy to allow it for mAccount.
     */
    public void performAction(int menuId) {
        switch (menuId) {
            case R.string.save_file:
                checkPermissionAndSaveAttachment();
                break;
            case R.string.share:
                shareAttachment();
                break;
            case R.string.forward:
                if(MdmUtils.isAllowForward(mContext, mAccount)) {
                    forwardAttachment();
                } else{
                    HwUtils.showToastShort(mContext,R.string.mdm_prohibits_forward_email);
                }
                break;
            case R.string.contextmenu_copy:
                copyAttachment();
                break;
            default:
                break;
        }
    }
}
