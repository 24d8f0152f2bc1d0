/*
 * Static helpers build an explicit intent for this activity and start it with
 * Utils.safeStartActivity. Each public helper picks an integer action code, and launch turns a
 * Message into its id. createActionIntent then adds the account and the task flags, and
 * updateIntent maps the code to an intent action plus optional extras. The codes are -1 compose, 0
 * reply, 1 reply all, 2 forward, 3 edit draft, 4 ACTION_SENDTO, and 5 or 6 for reply or reply all
 * with the "with_attachment" extra. Account and message ids are stored only when positive, so 0 or
 * -1 means no reference.
 */
package com.android.mail.compose;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Message;
import com.android.mail.utils.Utils;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Activity for composing, replying, and forwarding messages.
 */
public class ComposeActivity extends Activity  {
    /** Intent extra for passing a list of addresses to a compose screen. */
    @VisibleForTesting
    protected static final String EXTRA_TO = "to";

    @VisibleForTesting
    protected FromAddressSpinner mFromSpinner;

    @VisibleForTesting
    protected Message mRefMessage;

    /**
     * Open the draft with the given message id in the editor.
     *
     * @param context the calling context
     * @param account account of the mail to modify
     * @param messageId id of the draft to edit.
     */
    public static void editDraft(final Context context,
            final Account account, long messageId) {
        // Code 3 becomes the EDIT_DRAFT action, and messageId is stored as "message_id" only if it
        // is positive.
        launch(context, account, messageId, 3, false);
    }

    /**
     * Compose a new message using the given account.
     * @param context
     * @param account
     */
    public static void compose(final Context context, final Account account) {
        // A null Message gives reference id 0, so no "message_id" is added, and code -1 selects
        // the COMPOSE action.
        launch(context, account, null, -1);
    }

    public static void composeWithClipData(final Context context, final Account account,
            final ClipData clipData) {
        // The reference id is -1, which is not positive, so the intent carries no "message_id".
        // Unlike launch, this path does not check for a null context and does not set
        // "is_quickly_replay_from_chat".
        final Intent intent = createActionIntent(context, account, 0, -1);
        intent.setClipData(clipData);
        intent.putExtra("fromdrop", true);
        Utils.safeStartActivity(context, intent);
    }

    /**
     * Creates a reply intent for the message whose id is the last path segment of the given uri.
     * @param context
     * @param account
     * @param mailToUri
     */
    public static Intent createReplyIntent(final Context context, final Account account,
            final Uri mailToUri, boolean replyAll) {
        // replyAll true gives code 1 (REPLY_ALL), and false gives code 0 (REPLY).
        return createActionIntent(context, account, mailToUri, replyAll ? 1 : 0);
    }

    private static Intent createActionIntent(final Context context, final Account account,
            final Uri messageUri, final int action) {
        // The id stays 0 when the uri is null or its last segment is not a number. For example, a
        // uri ending in "42" gives 42, while one ending in "abc" throws, the exception is logged,
        // and 0 is passed on, so no "message_id" is set.
        long messageId = 0;
        try {
            if(messageUri != null) {
                messageId = Long.parseLong(messageUri.getLastPathSegment());
            }
        } catch (Exception ex) {
            LogUtils.warn("ComposeActivity", "createActionIntent->ex", ex);
        }
        return createActionIntent(context, account, messageId, action);
    }

    /**
     * Launch a reply action. refMessage identifies the message in our content provider.
     */
    public static void reply(final Context context, final Account account, final Message refMessage) {
        launch(context, account, refMessage, 0);
    }

    /**
     * Launch a reply all action. refMessage identifies the message in our content
     * provider.
     */
    public static void replyAll(final Context context, final Account account,
            final Message refMessage) {
        launch(context, account, refMessage, 1);
    }

    public static void replyWithAtt(final Context context,
            final Account account, final Message refMessage) {
        // Code 5 uses the REPLY action and also puts "with_attachment" true.
        launch(context, account, refMessage, 5);
        
    }

    public static void replyAllWithAtt(final Context context,
            final Account account, final Message refMessage) {
        launch(context, account, refMessage, 6);
    }

    /**
     * Launch a forward action. refMessage identifies the message in our content provider.
     */
    public static void forward(final Context context, final Account account,
            final Message refMessage) {
        launch(context, account, refMessage, 2);
    }
    
    public static void replyChatList(final Context context, final Account account, long refMessage) {
        // The chat-list variants take a raw message id and pass isFromChatList true, which is
        // stored as "is_quickly_replay_from_chat".
        launch(context, account, refMessage, 0, true);
    }
    
    public static void replyAllChatList(final Context context, final Account account, long refMessage) {
        launch(context, account, refMessage, 1, true);
    }
    
    public static void forwardChatList(final Context context, final Account account, long refMessage) {
        launch(context, account, refMessage, 2, true);
    }

    private static void launch(final Context context, final Account account, final Message refMessage, final int action) {
        // A null Message becomes id 0, which updateIntent treats as no referenced message.
        long refMessageId = refMessage != null ? refMessage.id : 0;
        launch(context, account, refMessageId, action, false);
    }

    private static void launch(final Context context, final Account account, long refMessageId, final int action, boolean isFromChatList) {
        // Without a context no intent can be built, so the method logs and returns without
        // starting anything.
        if (context == null) {
            LogUtils.warn("ComposeActivity", "cannot launch compose activity");
            return;
        }
        final Intent intent = createActionIntent(context, account, refMessageId, action);
        intent.putExtra("is_quickly_replay_from_chat", isFromChatList);
        Utils.safeStartActivity(context, intent);
    }

    private static Intent createActionIntent(final Context context,
            final Account account, long refMessageId, final int action) {
        final Intent intent = new Intent(context, ComposeActivity.class);

        intent.putExtra("fromemail", true);

        intent.putExtra("action", action);
        intent.putExtra("account", account);
        // The account id is read from the account's uri. It is -1 when there is no account, and
        // updateIntent then omits "account_id".
        long accountId = account != null ? 
                Long.valueOf(HwUtils.getIdFromUiAccount(account.uri)) : -1;
        LogUtils.debug("ComposeActivity", "createActionIntent-> action " + action +
                        ";accountId:" + accountId + ";messageId:" + refMessageId);
        updateIntent(intent, accountId, refMessageId, action);
        
        // When Utils.isDisplayOnSelf is false, NEW_DOCUMENT with MULTIPLE_TASK makes each compose
        // screen open as its own document task instead of joining the caller's task.
        if (!Utils.isDisplayOnSelf(context)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        
        return intent;
    }

    private static void updateIntent(final Intent intent, final long accountId, final long refMessageId,
            final int action) {

        // Only positive ids are written, so a missing extra is how the receiver sees "no account"
        // or "no reference".
        if (accountId > 0) {
            intent.putExtra("account_id", accountId);
        }

        //Actions that reference saved messages:
        if (refMessageId > 0) {
            intent.putExtra("message_id", refMessageId);
        }

        //Intent to use for each action:
        switch (action) {
        case -1:
            intent.setAction("com.android.email.intent.action.COMPOSE");
            break;
        case 0:
            intent.setAction("com.android.email.intent.action.REPLY");
            break;
        case 1:
            intent.setAction("com.android.email.intent.action.REPLY_ALL");
            break;
        case 2:
            intent.setAction("com.android.email.intent.action.FORWARD");
            break;
        case 3:
            intent.setAction("com.android.email.intent.action.EDIT_DRAFT");
            break;
        case 4:
            intent.setAction(Intent.ACTION_SENDTO);
            break;

       // Codes 5 and 6 reuse the reply actions and are told apart from codes 0 and 1 only by the
       // "with_attachment" extra.
       case 5:
            intent.setAction("com.android.email.intent.action.REPLY");
            intent.putExtra("with_attachment", true);
            break;
       case 6:
            intent.setAction("com.android.email.intent.action.REPLY_ALL");
            intent.putExtra("with_attachment", true);
            break;
        // Any other code leaves the intent action unset.
        default:
            break;
        }
    }
}
