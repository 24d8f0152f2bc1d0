/*
 * Provides the customization hooks that the message compose screen calls, with do-nothing
 * defaults. Void hooks have no effect, boolean hooks return false, string hooks return their input
 * or an empty string, and getSourceForEml returns the request message. No fields are kept, so
 * calls may come in any order.
 */
package com.huawei.email.activity;

import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.mail.chips.EmailChipsContainer;
import com.huawei.mail.chips.EmailRecipientAdapter;
import com.huawei.mail.compose.EditableWebView;

import java.util.ArrayList;

public class HwCustMessageCompose {

    public static final int MSG_PROGRESSBAR_DISMISS = 101;

    /**
     * The compose screen argument is not stored; this instance behaves the same as one made with
     * the no-argument constructor.
     */
    public HwCustMessageCompose(MessageCompose messageCompose) {
        super();
    }

    public HwCustMessageCompose() {
    }


    public void parseIntent(Intent intent) {
    }


    /**
     * Always false here, so compose treats no action as an EML action.
     */
    public boolean isActionOnEml() {
        return false;
    }


    /**
     * Returns request unchanged; source is ignored.
     */
    public EmailContent.Message getSourceForEml(EmailContent.Message request,
            EmailContent.Message source) {
        return request;
    }


    public void onActionModeStartedExtend(Context paramActivity, ActionMode paramActionMode,
            EditableWebView paramEditableWebView) {
    }

    public void customiseContextMenuForRichtext(Context paramActivity,
            EditText paramMultiAutoCompleteTextView) {
    }

    public void inflateViewExtend() {
    }


    /**
     * Returns false, so EML reply or forward data is never applied by this class.
     */
    public boolean setEmlReplyFwdData(CharSequence quotedText) {
        return false;
    }


    public void initMessageComposeView() {
    }


    public void setMessageInfo(EmailContent.Message messg) {
    }


    public void setEmlMessagebody(EmailContent.Message messg) {
    }


    public void updateCcFieldForEMLMessage(EmailChipsContainer mCcChipsContainer) {
    }

    public void postMsg(int dealParams) {
    }

    public void initProgressViews(EmailChipsContainer ccContainer, EmailChipsContainer bccContainer,
                                  EmailChipsContainer toContainer) {
    }

    public void setAdapterSearchObserver(EmailRecipientAdapter mToAdapter,
                                          EmailRecipientAdapter mBccAdapter,
                                          EmailRecipientAdapter mCcAdapter) {
    }


    public void resumeDraftMessageInfomation(EmailContent.Message msg) {
    }

    public void addKeyListener(EditText subjectField) {
    }

    public void updateMessageComposeTitle() {
    }

    public void clearComposeSpans(EditText subjectField) {
    }

    public void setMessageControls(final ArrayList<String> paramArrayList,
            EditText subjectField, final EditText bodyField, final String quotedText) {
    }


    /**
     * Returns caInfo and ignores actionString.
     */
    public String modifyActionString(String caInfo, String actionString) {
        return caInfo;
    }


    public void updateMessageExtend(EmailContent.Message msg, boolean isEmpty) {

    }

    public void setDraftMessageForRichText(EmailContent.Message messg, EditText bodyField) {
    }

    /**
     * Always returns an empty string, whatever the body field holds.
     */
    public String setTextForRichFormat(EditText bodyField) {
        return "";
    }

    public void onResumeExtend() {
    }

    /**
     * Identity: the text comes back unchanged.
     */
    public String replaceBracket(String shownString) {
        return shownString;
    }

    public void setEmlHistoryView(EditText quotedTextView,
                                  View quotedTextBlocker,
                                  EditableWebView richTextView,
                                  CheckBox previewMode) {

    }
}
