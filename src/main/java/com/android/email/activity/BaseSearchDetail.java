/*
 * Base activity for turning a search-result link into mail objects. A subclass first calls
 * parseConversationFromIntent, which reads the message, mailbox and account ids from the intent
 * URI's query and stores them in the protected fields. It then passes those ids to getAccount and
 * getConversation, which query the email content provider and build an Account or Conversation
 * from the first row. Both lookups return null when there is no row or a RuntimeException occurs.
 * Plugin language resources are refreshed on every configuration change.
 */
package com.android.email.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.BaseActionbarActivity;
import com.huawei.email.utils.SearchUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SecureUriUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * Base activity for showing the detail of a search result.
 */

public class BaseSearchDetail extends BaseActionbarActivity {

    /**
     * -1 means the id was missing or not a number; the same sentinel is used for all three id
     * fields.
     */
    protected long mAccountId = -1;

    protected long mMailboxId = -1;

    protected long mMessageId = -1;

    /**
     * Parse out information from an intent that points to a conversation.
     *
     * @param intent the intent whose data carries the message, mailbox and account ids
     * @return true if all three ids were found
     */
    protected boolean parseConversationFromIntent(Intent intent) {

        // Returns before touching the id fields, so they keep their earlier values.
        if (intent.getData() == null) {
            LogUtils.warn("BaseSearchDetail", "parseConversationFromIntent->intent.getData() is null.");
            return false;
        }
        final Uri uri = intent.getData();

        String message = SecureUriUtils.getQueryParameter(uri, "message_id");
        String mbox = SecureUriUtils.getQueryParameter(uri, "mailbox_id");
        String acc = SecureUriUtils.getQueryParameter(uri, "account_id");

        // A missing or non-numeric parameter yields -1, so a literal "-1" in the URI cannot be
        // told apart from an absent one.
        mMessageId = HwUtils.parseLong(message, -1);
        mMailboxId = HwUtils.parseLong(mbox, -1);
        mAccountId = HwUtils.parseLong(acc, -1);

        // The fields are already assigned at this point, so a partial parse that returns false
        // still leaves the ids that did parse.
        if(-1 == mMessageId || -1 == mMailboxId || -1 == mAccountId) {
            return false;
        }
        LogUtils.debug("BaseSearchDetail", "parseConversationFromIntent->:success");
        return true;
    }

    /**
     * Queries the uiaccount row for the id and builds an Account from its first row. It returns
     * null when the cursor is empty, or when any RuntimeException is thrown; a null cursor also
     * ends up here, because moveToFirst then throws NullPointerException.
     */
    protected Account getAccount(long accountId) {
        Cursor cursor = null;
        Account account = null;
        try {
            Uri uri = Uri.parse("content://com.android.email.provider/uiaccount/" + accountId);
            cursor = getContentResolver().query(uri, UIProvider.ACCOUNTS_PROJECTION_NO_CAPABILITIES,
                    null, null, null);
            if (cursor.moveToFirst()) {
                account = new Account(cursor);
            }
            return account;
        } catch (RuntimeException ex) {
            LogUtils.error("BaseSearchDetail", "getAccount->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return account;
    }


    /**
     * Same pattern as getAccount, but the URI comes from SearchUtil and takes both the message id
     * and the mailbox id; returns null when there is no row or on a RuntimeException.
     */
    protected Conversation getConversation(long messageId, long mailboxId) {
        Cursor cursor = null;
        Conversation conversation = null;

        try {
            Uri uri = SearchUtil.constructGlobalSearchDetailUri(messageId, mailboxId);
            cursor = getContentResolver().query(uri, UIProvider.CONVERSATION_PROJECTION, null, null,
                    null);
            if (cursor.moveToFirst()) {
                conversation = new Conversation(cursor);
            }
            return conversation;
        } catch (RuntimeException ex) {
            LogUtils.error("BaseSearchDetail", "getConversation->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Resources are updated before the superclass handles the change, so the superclass
        // already sees the refreshed plugin resources.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }
}
