/*
 * Handles a tap on a global-search result and hands off to another screen. Only the
 * GLOBAL_SEARCH_CLICKED action is accepted. The inherited parseConversationFromIntent fills the
 * account, mailbox and message ids, and the inherited lookups resolve them into an Account and a
 * Conversation. If both resolve, the conversation view opens; if only the account resolves,
 * compose opens. On every path the activity finishes itself and never stays on screen.
 */
package com.android.email.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.android.baseutils.LogUtils;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.utils.Utils;
import com.huawei.pluginresources.LanguageInstallHelper;

public class GlobalSearchDetail extends BaseSearchDetail {
    private static final String TAG = "GlobalSearchDetail";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate->start; -globalsearch-");
        Intent intent = getIntent();
        if (null == intent) {
            LogUtils.warn(TAG, "intent is null. onCreate call finish and return.");
            finish();
            return;
        }
        try {
            // The literal is the receiver, so a null action takes this branch instead of throwing.
            if (!"com.android.email.GLOBAL_SEARCH_CLICKED".equals(intent.getAction())) {
                LogUtils.warn(TAG,
                        "onCreate->illegal action:" + intent.getAction() + ";-globalsearch-");
                finish();
                return;
            }
            // get Bundle from Intent
            boolean isParseSuccess = parseConversationFromIntent(intent);
            if (!isParseSuccess) {
                LogUtils.warn(TAG, "onCreate->parse conversation failed.;-globalsearch-");
                finish();
                return;
            }
            // jump to MailActivity
            Uri folderUri = Uri.parse("content://com.android.email.provider/uifolder/" + mMailboxId);
            Account account = getAccount(mAccountId);
            Conversation conversation = getConversation(mMessageId, mMailboxId);
            if (null != conversation && null != account) {
                // Go to Mail ViewActivity
                Intent launchIntent =
                        Utils.createViewConversationIntent(this, conversation, folderUri, account);
                // setFlags replaces any flags the helper already put on the intent rather than
                // adding to them.
                launchIntent.setFlags(65536);
                startActivity(launchIntent);
                // The global-search marker is raised only after the view has been started, and
                // only on this branch.
                Utils.setIsEnterFromGlobalSearch(true);
                LogUtils.debug(TAG, "onCreate->start jump to mailactivity.;-globalsearch-");
            } else if (null == conversation && null != account) {
                // Go to new Compose Activity. When account is not null.
                account = (account.isCombinedAccount()) ? null : account;
                ComposeActivity.compose(this, account);
                LogUtils.debug(TAG, "onCreate->start jump to MessageCompose.;-globalsearch-");
            } else {
                // With no account, nothing is started and the finally block just closes this
                // activity.
                LogUtils.warn(TAG, "onCreate->account is null.;-globalsearch-");
            }

        } catch (BadParcelableException e) {
            LogUtils.error(TAG, "onCreate, BadParcelableException ", e);
        } catch (Exception e) {
            LogUtils.error(TAG, "onCreate Unkown exception ", e);
        } finally {
            // This runs after success, failure and caught exceptions alike, so the activity only
            // routes and never remains in the back stack.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Updates the language resources
        LanguageInstallHelper.updateResources(this);
        // Language resources are refreshed before the superclass reacts to the new configuration.
        super.onConfigurationChanged(newConfig);
    }
}
