/*
 * Trampoline activity that opens a search result and then closes itself. It accepts only the
 * COMMON_DETAIL action, parses the ids through the base class, and resolves the account and
 * conversation. When both exist it opens the conversation in its folder; when only the account
 * exists it opens a compose screen; otherwise it only logs. The finally block ends the activity
 * whatever the outcome.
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

public class CommonDetail extends BaseSearchDetail {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug("CommonDetail", "onCreate->start; ");
        final Intent intent = getIntent();
        // With no intent there is nothing to parse, so the activity ends at once.
        if (intent == null){
            LogUtils.warn("CommonDetail", "intent is null. onCreate call finish and return.");
            finish();
            return;
        }
        try {
            // Any other action is rejected; a null action also fails this equals test.
            if(!"com.android.email.COMMON_DETAIL".equals(intent.getAction())) {
                LogUtils.warn("CommonDetail", "onCreate->illegal action:" + intent.getAction());
                finish();
                return;
            }

            if (!parseConversationFromIntent(intent)) {
                LogUtils.warn("CommonDetail", "onCreate->parse conversation failed.");
                finish();
                return;
            }
            // Folder URI built from the parsed mailbox id and passed with the conversation so the
            // view opens in that folder.
            Uri mBoxUri = Uri.parse("content://com.android.email.provider/uifolder/" + mMailboxId);
            Account account = getAccount(mAccountId);
            Conversation conv = getConversation(mMessageId, mMailboxId);

            if (conv != null && account != null) {
                final Intent viewIntent =
                        Utils.createViewConversationIntent(this, conv, mBoxUri, account);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(viewIntent);
                LogUtils.debug("CommonDetail", "onCreate->start jump to mailactivity.");
            } else if (conv == null && account != null) {
                ComposeActivity.compose(this, account.isCombinedAccount() ? null : account);
                LogUtils.debug("CommonDetail", "onCreate->start jump to MessageCompose.");
            } else {
                LogUtils.warn("CommonDetail", "onCreate->account is null.");
            }
        } catch (BadParcelableException e) {
            LogUtils.error("CommonDetail", "onCreate, BadParcelableException ", e);
        } catch (Exception e) {
            // The exception object is not logged here, only a fixed message.
            LogUtils.error("CommonDetail", "onCreate Unkown exception ");
        } finally {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(config);
    }
}
