package com.huawei.email.activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.CustomScrollView;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.HwMultiWindowHelper;
import com.android.mail.utils.PermissionUtils;
import com.huawei.aitranslation.TranslationUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.ColorPalette;
import com.huawei.email.richeditor.EditorMainMenu;
import com.huawei.email.richeditor.EditorTextFormatMenu;
import com.huawei.email.richeditor.EditorUtils;
import com.huawei.email.utils.ComposeUtil;
import com.huawei.email.utils.ImageUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.chips.ChipsEditText;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.compose.ClipboardAttachmentPasteCallback;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.EditableWebViewUtils;
import com.huawei.mail.ui.MessageWebViewListener;
import com.huawei.mail.ui.TranslateContentView;
import com.huawei.mail.utils.ClipboardAttachmentUtils;
import com.huawei.mail.utils.CommonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 作用 : 邮件撰写列表相关的页面
 */
public class MessageCompose extends BaseHwToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener,
        DeleteMessageConfirmationDialog.Callback, EmailChipsContainer.Callback,
        AttachmentTypeSelectDialog.AddAttachmentCallback, TranslateContentView.Callback,
        LoaderManager.LoaderCallbacks<List<EmailContent.Attachment>>, EditableWebView.HandleDragDataCallback,
        EditorMainMenu.Callback, EditorTextFormatMenu.Callback, ColorPalette.Callback,
        ImageUtil.LoadRotatedImageTaskCallback, ClipboardAttachmentPasteCallback,
        ClipboardAttachmentUtils.ClipboardAttCallBack, MessageWebViewListener.CopyImageOfAttachmentCallback {
    private Account mAccount;
    private ProgressDialog mAddImageAttProgressDialog;
    private EmailChipsContainer mBccRow;
    private ChipsEditText mBccView;
    private EmailChipsContainer mCcRow;
    private ChipsEditText mCcView;
    private ColorPalette mColorPalette;
    private EditorMainMenu mEditorMainMenu;
    private EditorMainMenu mEditorMainMenuForLand;
    private EditorTextFormatMenu mEditorTextFormatMenu;
    private Context mMessageComposeContext;
    private EditableWebView mMessageHtmlContentView;
    private PopupWindow mPalettePopupWindow;
    private EditableWebView mQuotedText;
    private CustomScrollView mScrollView;
    private EmailChipsContainer mToRow;
    private ChipsEditText mToView;

    // Used to open Translate(*AI translate*) Button
    private ImageView mTranslateButton;

    private ArrayList<EmailContent.Attachment> mSaveAttachments = new ArrayList<EmailContent.Attachment>();

    // update RichEdiyorMenu Click Menu State Flag
    private int mUpdateMenuStateFlag = 0;

    // Scrollview scrollby internal
    private static final int SCROLLVIEW_SCROLLBY_INTERNAL = 10;

    // handle scrollview callback message
    private static final int HANDLE_SCROLLVIEW_MSG = 123;

    //  Whether to scroll up
    private boolean mIsUpScroll = false;
    /**
     * Handle Message
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLE_SCROLLVIEW_MSG) {
                scrollView();
            }
        }
    };

    // Initial state of the message, used to detect changes
    private InitialMessage mInitialMessage = new InitialMessage();

    private boolean mIsAlwaysBccSelf = false;

    // Record bccSelf
    private String mBccSelfRecord = "";

    /**
     * Collect the remaining inline pictures of the draft as attachments
     *
     * @param draftMsg draft message
     */
    private void handleRemainingInlineAttachment(EmailContent.Message draftMsg) {
        List<String> tempInlineImgPaths = new ArrayList<>();
        ArrayList<EmailContent.Attachment> inlineAtts = new ArrayList<>();

        // Both passes share one path list and one attachment list. The reconversion below must run
        // only after both passes, so it sees every collected attachment.
        loadRemainingInlineAttInfo(tempInlineImgPaths, draftMsg.mHtml, inlineAtts);
        loadRemainingInlineAttInfo(tempInlineImgPaths, draftMsg.mHtmlReply, inlineAtts);
        draftMsg.mHtml = ComposeUtil.reconvertHtmlContent(draftMsg.mHtml, inlineAtts);
        draftMsg.mHtmlReply = ComposeUtil.reconvertHtmlContent(draftMsg.mHtmlReply, inlineAtts);
        for (EmailContent.Attachment inlineAtt : inlineAtts) {
            // The same attachment is not appended twice, whether it is already saved or repeated
            // in inlineAtts.
            if (!mSaveAttachments.contains(inlineAtt)) {
                mSaveAttachments.add(inlineAtt);
            }
        }
    }

    private void loadRemainingInlineAttInfo(List<String> attInlinePaths, String htmlStr,
            ArrayList<EmailContent.Attachment> atts) {
        if (TextUtils.isEmpty(htmlStr)) {
            return;
        }

        // The outer pattern uses greedy ".*", so one match can span several img tags on a line.
        // The inner loop therefore collects every src attribute inside that span, not just the
        // first.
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
                // Remote and cid images are skipped, and so is any path already collected. Because
                // attInlinePaths is shared across both HTML parts, an image used in both the body
                // and the reply is loaded once.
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
                // The content id joins the current time in milliseconds and the per-match counter
                // i with no separator. For a time of 5000 and i = 1 the id is
                // "com_android_email_extra_50001". i restarts at 0 for each outer match and only
                // counts attachments actually added.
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

    private static String setInitialMessageAddress(Address[] to) {
        StringBuilder addr = new StringBuilder("");
        // A null array gives "". Every address, including the last, is followed by ", ". For
        // example, two addresses give "a@x, b@y, ".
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
            // Each step moves 10 px and queues the next one 4 ms later. The chain repeats until
            // stopScroll removes the pending message.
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
        final int TRIGGER_HEIGHT = 200;
        // Within 200 px of the top edge the view scrolls toward the top, and within 200 px of the
        // bottom edge toward the bottom. In between, scrolling stops. When the view is shorter
        // than 400 px, the top test wins.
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
            // Both editors get the window focus state before the superclass handles the change.
            mMessageHtmlContentView.setWindowFocused(hasFocus);
        }
        if (mQuotedText != null) {
            mQuotedText.setWindowFocused(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void setBccToSelf(Account realAccount) {
        String selfAccount = mAccount.getEmailAddress();
        // Runs only when always-bcc-self is on and the last self address added differs from the
        // current account's address.
        if (mIsAlwaysBccSelf && (!mBccSelfRecord.equals(selfAccount))) {
            String realSelfAccount = "";
            if (realAccount != null) {
                realSelfAccount = realAccount.getEmailAddress();
            }
            int bccIndexRemove = -1;
            boolean bccSelfExistFlag = false;
            // The work is done on a copy. The row's own addresses stay untouched until
            // clearAddress below.
            ArrayList<Address> bccList = (ArrayList<Address>) mBccRow.getAddresses().clone();
            int bccListLength = bccList.size();
            // If the previous account's address appears more than once, only the last matching
            // index is kept for removal.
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
            // Without always-bcc-self, the trimmed text is compared with the trimmed initial bcc.
            return !(bccViewStr.equals(mInitialMessage.getBcc().trim()));
        }
    }

    @Override
    public void onUndoMenuSelected() {
        // Both editors are checked. Only the focused one acts, and neither acts if neither has
        // focus.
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

    private void setTextStyleMenuSelected(boolean isSelected) {
        // The portrait and landscape menus are kept in the same selected state, so a later layout
        // swap shows the right state.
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

    @Override
    public void initPalettePopupWindow(View anchor, int layoutId) {
        if (anchor == null) {
            return;
        }

        // Acts as a toggle. A call while the palette is showing only closes it.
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
        // The popup opens at the anchor's window position minus the dimension offsets. Under an
        // RTL language it is anchored with END instead of START.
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

        // Both storage permissions are requested together with request code 211 unless the whole
        // list is granted.
        if (!PermissionUtils.isPermissionListGranted(permissions, getApplicationContext())) {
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

        // The landscape menu is used only in landscape when not 2-in-1. A swap happens only if the
        // other menu is currently visible, so a hidden menu stays hidden. mUpdateMenuStateFlag
        // carries the selection state across the swap.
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
            // Cleared so the next initPalettePopupWindow call builds a fresh window.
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
        // Request code 6 inserts the image inline. Only the first URI is checked for format and
        // for the 20971520-byte (20 × 1024 × 1024) limit. Any other code adds every URI as an
        // attachment without these checks.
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
        // The progress dialog stays up until the task reports completion or cancel. mAccount must
        // be non-null here.
        mAddImageAttProgressDialog = ImageUtil.initProgressDialog(this, mProgressDlgTimeoutCallback,
                R.string.loading_conversation);
        new ImageUtil.LoadRotatedImageTask(mMessageComposeContext, mediaType, mAccount.getId(), attachmentUriList,
                MessageCompose.this).execute();
    }

    private void closeAddRotatedPicAttDialog() {
        if (mAddImageAttProgressDialog != null && mAddImageAttProgressDialog.isShowing()) {
            mAddImageAttProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a later close does
        // nothing.
        mAddImageAttProgressDialog = null;
    }

    @Override
    public void onRotatedImageTaskCompleted(ArrayList<Uri> rotatedUris, int mediaType) {
        // The timeout callback is removed first so it cannot fire after the task has finished. The
        // dialog is closed even when the result is null or the activity is finishing.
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
                        // Sizes are checked again on the rotated images. Oversized ones are
                        // dropped with a single toast, so insertPicture may receive an empty list.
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

    @Override
    public void showOrHideChipsAddIcon(int clickedRow) {
        // 1 means the Cc row and 2 the Bcc row; any other value means the To row. The clicked row
        // becomes non-clickable and shows its add icon, while the other rows become clickable and
        // hide theirs.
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

    @Override
    public void resetRowEnabled() {
        // Rows become clickable again only when none of the three address fields has focus.
        if(!(mToView.hasFocus() || mCcView.hasFocus() ||mBccView.hasFocus())){
            mToRow.setClickable(true);
            mCcRow.setClickable(true);
            mBccRow.setClickable(true);
        }
    }
}
