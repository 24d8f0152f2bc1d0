/*
 * Acts as a launcher screen for card events: onCreate reads an event id from the incoming intent
 * and either opens a blank compose screen, opens one message (or its draft for editing), or opens
 * a mailbox view, then always finishes itself without animation. For message clicks,
 * parseConversationFromIntent must run first, because it fills the three id fields that
 * handleFaMessageClickEvent reads. The message case looks up the account and conversation with
 * content-provider queries (getAccount, getConversation). For mailbox opens,
 * createFaContainerIntent turns the JSON params into a folder URI and falls back to the all-in-one
 * screen when it cannot.
 */
package com.huawei.email.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.BaseActionbarActivity;
import com.android.mail.utils.Utils;
import com.huawei.email.utils.SearchUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.pluginresources.LanguageInstallHelper;
import com.huawei.work.activity.AllInOneActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fa detail activity
 *
 * 聚焦卡的detail页面
 */
public class FormItemDetail extends BaseActionbarActivity {

    public static final String TAG = "FormItemDetail";

    /**
     * Sentinel for ids that are unset or could not be parsed; a click event proceeds only when all
     * three ids differ from it.
     */
    private static final int DEFAULT_NUM_NEGATIVE_ONE = -1;

    /**
     * Values compared against HwUtils.parseFaEventId's result; the invalid id makes onCreate
     * finish at once.
     */
    private static final int EVENT_ID_INVALID = -1;
    private static final int EVENT_ID_COMPOSE = 1;
    private static final int EVENT_ID_CLICK = 2;
    private static final int EVENT_ID_OPEN_FOLDER = 3;

    // account id used for the combined view
    private static final long COMBINED_ACCOUNT_ID = 0x10000000L;

    /**
     * Written only by parseConversationFromIntent and read by handleFaMessageClickEvent, so they
     * stay at -1 for the compose and folder events.
     */
    private long mAccountId = DEFAULT_NUM_NEGATIVE_ONE;
    private long mMailboxId = DEFAULT_NUM_NEGATIVE_ONE;
    private long mMessageId = DEFAULT_NUM_NEGATIVE_ONE;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate->start");
        Intent mIntent = getIntent();
        // This return happens before the try, so the finally block's no-animation override is not
        // applied on this path.
        if (mIntent == null) {
            LogUtils.warn(TAG, "intent is null. onCreate call finish and return.");
            finish();
            return;
        }
        try {
            int eventId = HwUtils.parseFaEventId(mIntent);
            // The finally block still runs after this return, so the zero-duration transition
            // applies here too.
            if (eventId == EVENT_ID_INVALID) {
                LogUtils.warn(TAG, "onCreate->eventId invalid.;-fadetail-");
                finish();
                return;
            }
            switch (eventId) {
            case EVENT_ID_COMPOSE: // write Email
                handleFaComposeEvent();
                break;
            case EVENT_ID_CLICK: // click list
                // A click is handled only when the params JSON yields all three ids; otherwise no
                // screen is opened.
                if (parseConversationFromIntent(mIntent)) {
                    handleFaMessageClickEvent();
                } else {
                    LogUtils.warn(TAG, "onCreate->parse conversation failed.;-fadetail-");
                    finish();
                }
                break;
            case EVENT_ID_OPEN_FOLDER: // open mailbox
                // The returned intent is either a folder view or the all-in-one fallback,
                // depending on whether the params resolve to an account and a mailbox.
                Intent intent = createFaContainerIntent(mIntent);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                Utils.setIsEnterFromFa(true);
                break;
            default:
                LogUtils.warn(TAG, "onCreate->unknown eventId");
            }
        } catch (BadParcelableException ex) {
            LogUtils.error(TAG, "onCreate, BadParcelableException ", ex);
        } finally {
            // Each path through the try ends here, so this activity never stays on screen; passing
            // 0, 0 removes the close animation.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens a new message screen with ACTION_SEND and a "fromemail" extra, launched through
     * Utils.safeStartActivity.
     */
    private void handleFaComposeEvent() {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("fromemail", true);
        Utils.safeStartActivity(this, intent);
        Utils.setIsEnterFromFa(true);
    }

    /**
     * Chooses the target from two lookups: both found opens the draft editor or the conversation
     * view, only the account found opens a blank compose, and no account only logs.
     */
    private void handleFaMessageClickEvent() {
        Uri mailboxUri = Uri.parse("content://com.android.email.provider/uifolder/"
                + mMailboxId);
        Account account = getAccount(mAccountId);
        Conversation conversation = getConversation(mMessageId, mMailboxId);
        if (conversation != null && account != null) {
            // 1.draft
            Mailbox mailbox = Mailbox.restoreMailboxWithId(FormItemDetail.this,
                    mMailboxId);
            // The mailbox type decides the target: a drafts mailbox reopens the message in the
            // editor by conversation id instead of showing it read-only.
            if (mailbox != null && mailbox.mType == Mailbox.TYPE_DRAFTS) {
                ComposeActivity.editDraft(this, account, conversation.id);
                LogUtils.debug(TAG, "onCreate->start jump to draft messageCompose.;-fadetail-");
            } else { // 2.normal
                Intent intent = Utils.createViewConversationIntent(
                        FormItemDetail.this, conversation, mailboxUri,
                        account);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                LogUtils.debug(TAG, "onCreate->start jump to mailactivity.;-fadetail-");
            }
            Utils.setIsEnterFromFa(true);
        } else if (conversation == null && account != null) {
            // A combined account is not handed to compose; null is passed in its place.
            Account acc = account.isCombinedAccount() ? null : account;
            ComposeActivity.compose(this, acc);
            LogUtils.debug(TAG, "onCreate->start jump to MessageCompose.;-fadetail-");
        } else {
            LogUtils.warn(TAG, "onCreate->account is null.;-fadetail-");
        }
    }

    /**
     * Expects params such as {"messageId":"5","mailboxId":"3","accountId":"1"}, which fills the
     * fields and returns true. A missing key makes getString throw JSONException, which gives
     * false. Fields parsed before a failure keep their new values.
     */
    private boolean parseConversationFromIntent(Intent intent) {
        String params = SafeIntent.getStringExtra(intent, "params");
        if (TextUtils.isEmpty(params)) {
            LogUtils.warn(TAG, "parseConversationFromIntent -> params null");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            String keyMessageId = jsonObject.getString("messageId");
            String keyMailBoxId = jsonObject.getString("mailboxId");
            String keyAccountId = jsonObject.getString("accountId");
            mMessageId = HwUtils.parseLong(keyMessageId, DEFAULT_NUM_NEGATIVE_ONE);
            mMailboxId = HwUtils.parseLong(keyMailBoxId, DEFAULT_NUM_NEGATIVE_ONE);
            mAccountId = HwUtils.parseLong(keyAccountId, DEFAULT_NUM_NEGATIVE_ONE);
            LogUtils.info(TAG, "parseConversationFromIntent -> "
                    + "mAccountId = " + mAccountId
                    + ", mMailboxId = " + mMailboxId
                    + ", mMessageId = " + mMessageId);
            if (mMessageId != DEFAULT_NUM_NEGATIVE_ONE
                    && mMailboxId != DEFAULT_NUM_NEGATIVE_ONE
                    && mAccountId != DEFAULT_NUM_NEGATIVE_ONE) {
                LogUtils.debug(TAG, "parseConversationFromIntent->:success");
                return true;
            }
        } catch (JSONException ex) {
            LogUtils.warn(TAG, "parseConversationFromIntent -> JSONException");
        }
        return false;
    }

    /**
     * Builds the intent for opening a mailbox from params holding accountId, mailboxId and
     * mailboxType. Missing params, a JSON error, or an id left at -1 each lead to the all-in-one
     * intent.
     */
    private Intent createFaContainerIntent(Intent intent) {
        String params = SafeIntent.getStringExtra(intent, "params");
        if (TextUtils.isEmpty(params)) {
            LogUtils.warn(TAG, "createFaContainerIntent -> params null");
            return createAllInOneIntent();
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            LogUtils.info(TAG, "message is " + params);
            String keyAccountId = jsonObject.getString("accountId");
            String keyMailBoxId = jsonObject.getString("mailboxId");
            String keyMailBoxType = jsonObject.getString("mailboxType");
            long accountId = HwUtils.parseLong(keyAccountId, DEFAULT_NUM_NEGATIVE_ONE);
            long mailboxId = HwUtils.parseLong(keyMailBoxId, DEFAULT_NUM_NEGATIVE_ONE);
            int mailboxType = HwUtils.parseInt(keyMailBoxType, DEFAULT_NUM_NEGATIVE_ONE);
            // mailbox types 11, 10 and 9 map to virtual mailboxes of the account
            if (accountId == COMBINED_ACCOUNT_ID) {
                mailboxId = HwUtils.parseLong(
                        EmailProvider.combinedMailboxId(mailboxType), DEFAULT_NUM_NEGATIVE_ONE);
            } else if (mailboxType == 11) {
                mailboxId = EmailProvider.getVirtualMailboxId(
                        accountId, 11);
            } else if (mailboxType == 10) {
                mailboxId = EmailProvider.getVirtualMailboxId(
                        accountId, 10);
            } else if (mailboxType == 9) {
                mailboxId = EmailProvider.getVirtualMailboxId(
                        accountId, 9);
            } else {
                LogUtils.debug(TAG, "createFaContainerIntent -> normal account and mailbox");
            }
            LogUtils.info(TAG, "createFaContainerIntent -> "
                    + "accountId = " + accountId
                    + ", mailboxType = " + mailboxType
                    + ", mailboxId = " + mailboxId);
            // Any other type, including -1, keeps the parsed mailboxId, so a valid folder intent
            // needs both ids resolved.
            if (mailboxId != DEFAULT_NUM_NEGATIVE_ONE && accountId != DEFAULT_NUM_NEGATIVE_ONE) {
                Uri folderUri = Uri.parse("content://com.android.email.provider/uifolder/"
                        + mailboxId);
                return Utils.createViewFolderIntent(this, folderUri, getAccount(accountId));
            }
        } catch (JSONException ex) {
            LogUtils.warn(TAG, "createFaContainerIntent -> JSONException");
            return createAllInOneIntent();
        }
        return createAllInOneIntent();
    }

    /**
     * Fallback target. It adds FLAG_ACTIVITY_NEW_TASK on top of the no-animation flag.
     */
    private Intent createAllInOneIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setComponent(new ComponentName(this, AllInOneActivity.class));
        return intent;
    }

    /**
     * Queries uiaccount/<id> and builds an Account from the first row only; an empty cursor gives
     * null. A RuntimeException, including a NullPointerException from a null cursor, is logged and
     * also gives null. The cursor is closed in every case.
     */
    private Account getAccount(long id) {
        Account account = null;
        String accountUriString = "content://com.android.email.provider/uiaccount/" + id;
        Uri accountUri = Uri.parse(accountUriString);
        Cursor cursor = null;
        try {
            cursor = getContentResolver()
                    .query(accountUri, UIProvider.ACCOUNTS_PROJECTION_NO_CAPABILITIES, null, null,
                            null);
            if (cursor.moveToFirst()) {
                account = new Account(cursor);
            }
        } catch (RuntimeException ex) {
            LogUtils.error(TAG, "getAccount->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return account;
    }

    /**
     * Same pattern as getAccount, but the URI comes from SearchUtil.constructGlobalSearchDetailUri
     * for the message and mailbox pair; null means no row or a failed query.
     */
    private Conversation getConversation(long messageId, long mailboxId) {
        Conversation conversation = null;
        Cursor cursor = null;
        try {
            Uri selectedUri = SearchUtil.constructGlobalSearchDetailUri(messageId, mailboxId);
            cursor = this.getContentResolver().query(selectedUri,
                    UIProvider.CONVERSATION_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                conversation = new Conversation(cursor);
            }
        } catch (RuntimeException ex) {
            LogUtils.error(TAG, "getConversation->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes the plugin language resources before the framework applies the new
        // configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
