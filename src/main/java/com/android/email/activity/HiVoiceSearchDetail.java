/*
 * Handles a voice-search request that points at a mail. It rejects a missing intent, or a VIEW
 * intent without data. It then parses ids with the inherited parseConversationFromIntent. Unlike
 * global search, any action is accepted, and a failed parse still opens the all-mail screen
 * instead of just closing. Both outcomes record a report event. A resolved conversation and
 * account open the conversation view, and an account alone opens compose. Navigation goes through
 * Utils.safeStartActivity. The voice-search marker is set on every branch that starts a screen,
 * and the activity always finishes.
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
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.work.activity.AllInOneActivity;

public class HiVoiceSearchDetail extends BaseSearchDetail {
    private static final String TAG = "HiVoiceSearchDetail";

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        Intent intent = getIntent();
        // Only a VIEW action needs data; another action with a null data string still passes this
        // check.
        if (null == intent
                || (Intent.ACTION_VIEW.equals(intent.getAction())
                        && null == intent.getDataString())) {
            LogUtils.warn(TAG, "onCreate->intent == null or intent.getDataString() == null");
            finish();
            return;
        }
        try {
            boolean isParseSuccess = parseConversationFromIntent(intent);
            if (!isParseSuccess) {
                LogUtils.warn(TAG, "onCreate->parse conversation failed. start jump to mailactivity.");
                // start jump to all inbox when isParseSuccess == false
                Utils.setIsEnterFromHiVoiceSearch(true);
                Utils.safeStartActivity(this, new Intent(this, AllInOneActivity.class));
                // Event 1127 is reported only on this fallback path; 1128 marks a successful open
                // of a conversation.
                EmailBigDataReport.reportData(1127, "");
                finish();
                return;
            }

            // jump to mail activity
            Uri folderUri = Uri.parse("content://com.android.email.provider/uifolder/" + mMailboxId);
            Account account = getAccount(mAccountId);
            Conversation conversation = getConversation(mMessageId, mMailboxId);

            if (null != conversation && null != account) {
                // Go to the conversation view
                Intent launchIntent =
                        Utils.createViewConversationIntent(this, conversation, folderUri, account);
                // setFlags overwrites whatever flags createViewConversationIntent set.
                launchIntent.setFlags(65536);
                Utils.safeStartActivity(this, launchIntent);
                Utils.setIsEnterFromHiVoiceSearch(true);
                EmailBigDataReport.reportData(1128, "");
                LogUtils.debug(TAG, "onCreate->start jump to mailactivity.");
            } else if (null == conversation && null != account) {
                // A combined account becomes null before compose is opened.
                account = (account.isCombinedAccount()) ? null : account;
                // Go to new Compose Activity. When account is not null.
                ComposeActivity.compose(this, account);
                Utils.setIsEnterFromHiVoiceSearch(true);
                LogUtils.debug(TAG, "onCreate->start jump to MessageCompose.");
            } else {
                // No screen is started and no marker is set here; the finally block closes the
                // activity.
                LogUtils.warn(TAG, "onCreate->account is null.");
            }

        } catch (BadParcelableException e) {
            LogUtils.error(TAG, "onCreate, BadParcelableException ", e);
        } catch (Exception e) {
            LogUtils.error(TAG, "onCreate Unkown exception ", e);
        } finally {
            // Also runs after the caught exceptions, so a bad parcel in the intent still ends the
            // activity.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Updates the language resources
        LanguageInstallHelper.updateResources(this);
        // Resources are updated first so the superclass handles the change with the new language
        // loaded.
        super.onConfigurationChanged(newConfig);
    }

}
