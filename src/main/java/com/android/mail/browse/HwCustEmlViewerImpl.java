/*
 * Adds reply, reply-all and forward actions to the EML viewer when
 * HwCustMessageComposeImpl.IS_SUPPORT_EML_SETTINGS is set. setMenuOption inflates the extra menu.
 * processItemSelection maps the chosen item to a send intent built by setSubjectAndBody, prefixes
 * the subject, marks the action with a boolean extra and starts the app's MessageCompose activity.
 * Forward also gathers the message's attachment URIs and, when there are any, turns the intent
 * into a multi-item send.
 */
package com.android.mail.browse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;

import com.android.mail.providers.Account;
import com.android.mail.providers.UIProvider.AttachmentColumns;
import com.android.mail.utils.Utils;
import com.huawei.email.AppBundleBuildConfig;
import com.huawei.email.R;
import com.huawei.email.activity.HwCustMessageComposeImpl;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;

public class HwCustEmlViewerImpl extends HwCustEmlViewer {
    private static final String EMPTY_STRING = "";

    @Override
    public void setMenuOption(Menu menu, EmlViewerActivity activity) {
        // The same flag is checked again in processItemSelection, so both hooks stay inert when it
        // is off.
        if (HwCustMessageComposeImpl.IS_SUPPORT_EML_SETTINGS) {
            activity.getMenuInflater().inflate(R.menu.eml_options, menu);
        }
    }

    @Override
    public void processItemSelection(int id, Account account, ConversationMessage msg, Context context) {
        // account is dereferenced without a null check, so callers must pass a non-null account
        // whenever msg is non-null.
        if (HwCustMessageComposeImpl.IS_SUPPORT_EML_SETTINGS && msg != null) {
            long accountId = HwUtils.getIdFromUiAccount(account.uri);
            Intent intent;
            switch (id) {
                case R.id.eml_forward:
                    intent = setSubjectAndBody(msg, accountId);
                    StringBuilder sb = new StringBuilder();
                    sb.append(context.getResources().getString(R.string.message_forward_ex));
                    // A null or empty subject leaves only the prefix in EXTRA_SUBJECT, while
                    // eml_actual_subject still carries the raw value.
                    sb.append(TextUtils.isEmpty(msg.subject) ? EMPTY_STRING : msg.subject);
                    intent.putExtra("android.intent.extra.SUBJECT", sb.toString());
                    intent.putExtra("eml_forward", true);
                    // A forward carries the .eml's own attachments, each a file shared by its address.
                    ArrayList<Uri> attachments = new ArrayList<>();
                    // Only the content URI column is requested and read as column 0. A null cursor
                    // yields an empty list, and try-with-resources closes the cursor only when it
                    // is non-null.
                    try (Cursor c = context.getContentResolver().query(msg.attachmentListUri,
                            new String[] { AttachmentColumns.CONTENT_URI }, null, null, null)) {
                        while (c != null && c.moveToNext()) {
                            attachments.add(Uri.parse(c.getString(0)));
                        }
                    }
                    // With no attachments the action stays the SEND set by setSubjectAndBody, and
                    // EXTRA_STREAM is left unset.
                    if (!attachments.isEmpty()) {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                    }
                    Utils.safeStartActivity(context, intent);
                    return;
                case R.id.eml_reply:
                    intent = setSubjectAndBody(msg, accountId);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(context.getResources().getString(R.string.message_reply_ex));
                    sb2.append(TextUtils.isEmpty(msg.subject) ? EMPTY_STRING : msg.subject);
                    intent.putExtra("android.intent.extra.SUBJECT", sb2.toString());
                    intent.putExtra("eml_reply", true);
                    Utils.safeStartActivity(context, intent);
                    return;
                // Reply-all uses the same reply prefix as reply, so only the eml_reply_all extra
                // tells the composer which one was chosen.
                case R.id.eml_reply_all:
                    intent = setSubjectAndBody(msg, accountId);
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(context.getResources().getString(R.string.message_reply_ex));
                    sb3.append(TextUtils.isEmpty(msg.subject) ? EMPTY_STRING : msg.subject);
                    intent.putExtra("android.intent.extra.SUBJECT", sb3.toString());
                    intent.putExtra("eml_reply_all", true);
                    Utils.safeStartActivity(context, intent);
                    return;
                // Any other menu id does nothing.
                default:
                    return;
            }
        }
    }

    /**
     * Builds the shared SEND intent, aimed explicitly at MessageCompose inside this app's package.
     * A non-empty HTML body takes precedence over bodyText, and eml_is_html records which one was
     * used. The raw subject, To and Cc addresses, sender, received time and account id are added
     * so the composer can quote the original.
     */
    private Intent setSubjectAndBody(ConversationMessage msg, long accountId) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setClassName(AppBundleBuildConfig.APPLICATION_ID, "com.huawei.email.activity.MessageCompose");
        intent.setPackage(AppBundleBuildConfig.APPLICATION_ID);
        // The composer passes text/html text on as it is (sanitized); the EML quote escapes a text body.
        intent.setType("text/html");
        String body = msg.bodyText;
        boolean isHtml = false;
        if (!TextUtils.isEmpty(msg.bodyHtml)) {
            body = msg.bodyHtml;
            isHtml = true;
        }
        intent.putExtra("eml_is_html", isHtml);
        intent.putExtra("android.intent.extra.TEXT", body);
        intent.putExtra("eml_actual_subject", msg.subject);
        intent.putExtra("eml_to", msg.getToAddresses());
        intent.putExtra("eml_cc", msg.getCcAddresses());
        intent.putExtra("eml_from", msg.getFrom());
        intent.putExtra("eml_time", msg.dateReceivedMs);
        intent.putExtra("account_id", accountId);
        return intent;
    }
}
