/*
 * Static helpers used while composing mail: they build reply and forward subjects, assemble a
 * draft or outgoing message into ContentValues and hand it to the email provider through
 * ContentResolver.call, and decide whether a reply or forward must carry a flag bit that turns off
 * smart sending. Before the provider call, attachment content URIs are opened as read-only
 * descriptors; they are closed once the call returns or throws. Other helpers launch a contacts
 * picker, turn its URI results into parenthesised ID lists, quote address lists as SQL literals,
 * and build the quoted intro block for replies. The class holds only constant fields, so calls
 * share no mutable state.
 */
package com.huawei.email.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.android.baseutils.LogUtils;
import com.android.email.HwCustUtility;
import com.android.email.Preferences;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.TextUtilities;
import com.android.emailcommon.utility.Utility;
import com.android.mail.FormattedDateBuilder;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.HwCustMessageModification;
import com.android.mail.providers.MessageModification;
import com.huawei.cust.HwCustUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.QuotedTextOperations;
import com.huawei.emailcommon.utility.SecureStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeUtil {
    /**
     * Matches a single character from any of the four listed code-point ranges; callers use
     * find(), so one such character anywhere in the text is enough for a match.
     */
    private static final Pattern RTL_CHARACTERS = Pattern.compile("[\u0600-\u06ff\u0750-\u077f\u0590-\u05ff\ufe70-\ufeff]");

    /**
     * Computed once when the class loads. isFileAtDataDirectory uses it as the prefix that a
     * canonical file path is tested against.
     */
    private static final String DATA_DIRECTORY_ROOT = Environment.getDataDirectory().toString();

    /**
     * Server host names compared with a lowercased server address in isNotSupportSmartSendServer.
     * Only an exact match of a whole name counts.
     */
    private static final String[] UNSUPPORTED_SMART_SEND_FOR_SERVER = new String[]{
            "ex.qq.com", "ex.exmail.qq.com"};

    /**
     * Not instantiable; every member is static.
     */
    private ComposeUtil() {
    }

    /**
     * Plain text takes priority: when text is non-null, htmlText is ignored even if it is present.
     * The result is never null, because the case with both inputs null yields an empty string.
     */
    public static String makeMessageSnippet(String text, String htmlText) {
        String result;
        if (text != null) {
            result = TextUtilities.makeSnippetFromPlainText(text);
        } else if (htmlText != null) {
            result = TextUtilities.makeSnippetFromHtmlText(htmlText);
        } else {
            result = "";
            LogUtils.info("ComposeUtil", "makeMessageSnippet->result is null");
        }

        return result;
    }

    /**
     * Returns what follows the last '/', for example "a/b/c.txt" gives "c.txt". Input with no
     * slash comes back unchanged, input ending in '/' gives "", and null or empty input gives "".
     */
    public static String getFileName(String contensUri) {
        if (TextUtils.isEmpty(contensUri) || TextUtils.isEmpty("/")) {
            return "";
        }
        int b = contensUri.lastIndexOf("/");
        if (b != -1) {
            contensUri = contensUri.substring(b + 1);
        }

        return contensUri;
    }

    /**
     * Construct the Reply or Forward subject with proper "Re:" or "Fwd:" and original subject
     */
    public static String constructReplyForwardSubject(String origSubject, String prefix) {
        // If the parsing below throws, the prefix is still added to the unmodified subject; a null
        // or empty prefix is replaced by "" in this fallback only.
        try {
            return constructReplyForwardSubjectInternal(origSubject, prefix);
        } catch (Exception e) {
            LogUtils.warn("ComposeUtil", "constructReplyForwardSubject->", e);
            return (TextUtils.isEmpty(prefix) ? "" : prefix) + origSubject;
        }
    }

    /**
     * Strips one leading header word ending in ": " from the first four characters, then removes
     * any further chained reply tags through HwUtils. For "Re: Hello": 'R' and 'e' are letters,
     * and at index 2 ':' is followed by a space, so lastHeaderEndAt becomes 2, then 4, and the
     * result is prefix + "Hello". A subject with no such header, such as "Meeting", passes through
     * unchanged. A null or empty subject returns just the prefix.
     */
    private static String constructReplyForwardSubjectInternal(String origSubject, String prefix) {
        if (origSubject != null && origSubject.length() != 0) {
            int subject1Length = origSubject.length();
            int lastHeaderEndAt = -1;
            // Limits the scan to four characters, so a header word can have at most three letters
            // before the colon; "Fwd:" fits because its colon is at index 3.
            int headerHunkSize = 4;

            // For short subjects the scan stops at the string's end. With "Re:" (length 3), the
            // colon has no following character, so it is treated as a non-letter and nothing is
            // stripped.
            if (subject1Length < 4) {
                headerHunkSize = subject1Length;
            }

            for (int i = 0; i < headerHunkSize; ++i) {
                char c = origSubject.charAt(i);
                if (c == ':') {     // only ": " ends a header, any other ':' is treated as a non-letter
                    int nextIndex = i + 1;
                    if (nextIndex < subject1Length && origSubject.charAt(nextIndex) == 32) {
                        lastHeaderEndAt = i;
                        break;
                    }
                }
                // Letters keep the scan going. Any other character, including a colon not followed
                // by a space, cancels header detection, so "1: x" and "R-: x" stay whole.
                if (Character.isLetter(c)) {
                    LogUtils.debug("ComposeUtil", "constructReplyForwardSubjectInternal-> do nothing");
                } else {
                    LogUtils.warn("ComposeUtil", "constructReplyForwardSubjectInternal->not letter char:" + origSubject.charAt(i));
                    lastHeaderEndAt = -1;
                    break;
                }
            }

            if (lastHeaderEndAt != -1) {
                // Skips the colon and the space after it. For "Re: " (length 4) the end index
                // becomes 4, which is not less than the length, so the remaining subject becomes
                // "".
                lastHeaderEndAt += 2;
                if (subject1Length > lastHeaderEndAt) {
                    origSubject = origSubject.substring(lastHeaderEndAt);
                } else {
                    origSubject = "";
                }
            }

            // it is safe to remove "Re:" or "Fwd:" followed by "Re:" or "Fwd:" here
            origSubject = HwUtils.filterSubjectHeadContinuousReplyTag(origSubject);
            return prefix + origSubject;
        } else {
            LogUtils.warn("ComposeUtil", "constructReplyForwardSubjectInternal->oldSubject is null or length==0");
            return prefix;
        }
    }


    /**
     * add safe to get String , just for exception;
     *
     * @param context,resId,params
     * @return String
     */
    public static String safeGetString(Context context, int resId, int number,
            Object... params) {
        // Returns "" when the context is null or the lookup throws. Otherwise getQuantityString
        // picks the plural form of resId that matches number and formats it with params.
        String result = "";

        if (context == null) {
            return result;
        }

        try {
            result = context.getResources().getQuantityString(resId, number, params);
        } catch (Resources.NotFoundException e) {
            LogUtils.warn("ComposeUtil", "safeGetString->ex:" + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.warn("ComposeUtil", "safeGetString Unknown exception");
        }

        return result;
    }

    /**
     * Converts a message into the provider's send/save format and runs the matching provider
     * method for the message's account. When the provider returns a message URI whose last segment
     * is numeric, msg.mId is replaced by that ID, so a newly saved draft learns its row ID. A null
     * msg or context, or an account key of -1, returns without any provider call.
     */
    public static void sendOrSaveMessage(Context context, EmailContent.Message msg,
                                         String action, boolean sending,
                                         ArrayList<EmailContent.Attachment> attachments) {

        if (msg == null || context == null) {
            return;
        }
        long start = System.currentTimeMillis();

        long accountId = msg.mAccountKey;
        long messageId = msg.mId;
        if (accountId == -1L) {
            LogUtils.debug("ComposeUtil", "sendMessage->no account found for message " + messageId);
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();

        // Each recipient list is turned into an array of RFC 822 name-and-address strings; a null
        // or empty list becomes an empty array.
        MessageModification.putToAddresses(contentValues,
                tokenizeAddresses(msg.mToAddress));
        MessageModification.putCcAddresses(contentValues,
                tokenizeAddresses(msg.mCcAddress));
        MessageModification.putBccAddresses(contentValues,
                tokenizeAddresses(msg.mBccAddress));
        MessageModification.putCustomFromAddress(contentValues, msg.mFrom);
        MessageModification.putSubject(contentValues, msg.mSubject);
        if (!TextUtils.isEmpty(msg.mMessageId)) {
            contentValues.put("messageId", msg.mMessageId);
        }

        if (!TextUtils.isEmpty(msg.mReferences)) {
            MessageModification.putMIMEReferencesInfo(contentValues, msg.mReferences);
        }
        if (!TextUtils.isEmpty(msg.mAggregationId)) {
            MessageModification.putAggregationId(contentValues, msg.mAggregationId);
        }
        if (!TextUtils.isEmpty(msg.chatId)) {
            MessageModification.putChatId(contentValues, msg.chatId);
        }

        // The HTML body takes priority, and only it sets the rich-format flag. Plain text is
        // converted to HTML through QuotedTextOperations, and a message with neither yields "".
        boolean hasRichFormatTextFlag = false;
        String bodyText;
        if (!TextUtils.isEmpty(msg.mHtml)) {
            bodyText = msg.mHtml;
            hasRichFormatTextFlag = true;
        } else if (!TextUtils.isEmpty(msg.mText)) {
            bodyText = QuotedTextOperations.toHtml(msg.mText);
        } else {
            bodyText = "";
        }

        // An empty body becomes a single space, so the stored body is never empty even when only
        // quoted text follows.
        bodyText = TextUtils.isEmpty(bodyText) ? " " : bodyText;

        StringBuilder result = new StringBuilder(bodyText);
        String htmlRef = msg.mHtmlReply;
        boolean hasRefText = !TextUtils.isEmpty(htmlRef);
        // The action may carry the "::emlaction::" marker. HwCustUtility reports whether it does
        // and yields the action string used to pick the compose mode.
        boolean actionContainsEmlString = HwCustUtility.getInstance().isActionContainsEmlString(action, "::emlaction::");
        String actualAction = HwCustUtility.getInstance()
                .getActualActionString(action, "::emlaction::", actionContainsEmlString);
        int composeMode = getComposeMode(actualAction);

        // append the referenced conversation for reply and forward messages
        if (hasRefText) {
            // The quote starts where the user's body ends. For a body "<p>Hi</p>" (9 chars),
            // quoted HTML is appended at index 9 and 9 is stored as the quote start. Without
            // quoted text the start is stored as -1.
            int refStartPos = result.length();
            result.append(htmlRef);
            MessageModification.putQuoteStartPos(contentValues, refStartPos);
            MessageModification.putForward(contentValues, composeMode == 2);
        } else {
            MessageModification.putQuoteStartPos(contentValues, -1);
        }

        // Stored as true when flag bit 0x20000 is clear. The same bit, when set, makes
        // isMessageWithoutRef true.
        MessageModification.putAppendRefMessageContent(contentValues,
                (msg.mFlags & 0x20000) == 0);
        // Reply, reply all and forward map to draft types 2, 3 and 4, an unrecognised action to 1,
        // and edit draft (mode 3) to -1.
        MessageModification.putDraftType(contentValues, getDraftType(composeMode));
        // Picks the body column. A message with a source key always stores HTML plus a URI that
        // points at the referenced message. Otherwise HTML is used for eml actions, when rich
        // format is supported, or when the body came from mHtml. It is also used when draft sync
        // is enabled and there is no plain text. Every other case stores the assembled string
        // through putBody.
        if (msg.mSourceKey > 0) {
            MessageModification.putBodyHtml(contentValues, result.toString());
            Uri refMessageUri = EmailProvider.uiUri("uimessage", msg.mSourceKey);
            MessageModification.putRefMessageId(contentValues, refMessageUri.toString());
        } else if (actionContainsEmlString ||
                HwCustUtility.getInstance().checkRichFormatTextFlagSupported() ||
                hasRichFormatTextFlag) {
            MessageModification.putBodyHtml(contentValues, result.toString());
        } else if (HwUtility.isEnableSyncDraft() && msg.mText == null) {
            MessageModification.putBodyHtml(contentValues, result.toString());
        } else {
            MessageModification.putBody(contentValues, result.toString());
        }

        if (HwUtility.isCalendarFwdEnabled(context)) {
            if (!TextUtils.isEmpty(msg.mMeetingInfo)) {
                MessageModification.putMeetingInfo(contentValues, msg.mMeetingInfo);
            }
        }

        // Meeting info also goes through the object built by HwCustUtils, whatever the
        // calendar-forward check above decided.
        HwCustMessageModification hcMM = (HwCustMessageModification) HwCustUtils.createObj(
                HwCustMessageModification.class, new Object[]{});
        hcMM.putMeetingInfo(contentValues, msg.mMeetingInfo);

        MessageModification.putPriorityInfo(contentValues, msg.mEmailPriority);

        // The attachment list is stored as JSON, while their open descriptors travel separately in
        // messageFds. messageFds is null when there are no attachments.
        contentValues.put(
                "attachments",
                EmailContent.Attachment.toJSONArray(attachments));

        Bundle messageFds = initializeAttachmentFds(context, attachments);
        MessageModification.putMessageFlags(contentValues, msg.mFlags);

        // Only a message that has already been saved sends its row ID, so the provider can tell an
        // update from a new row.
        if (msg.isSaved()) {
            contentValues.put("_id", msg.mId);
        }

        if (HwUtility.isEnableSmime()) {
            contentValues.put("security", msg.mSecurity);
        }

        Bundle result1;
        // The descriptors are closed in finally, so they are released whether the provider call
        // returns or throws.
        try {
            result1 = callAccountSendSaveMethod(resolver, EmailProvider.uiUri("uiaccount", accountId), sending, contentValues, messageFds);
        } finally {
            closeAttachmentFds(messageFds);
        }
        // A missing result or one without "messageUri" leaves msg.mId as it was and only logs the
        // elapsed time.
        if (result1 == null || !result1.containsKey("messageUri")) {
            long spent = System.currentTimeMillis() - start;
            LogUtils.debug("ComposeUtil", "sendOrSaveMessage->consuming:" + spent + "ms;");
            return;
        }

        Uri messageUri = result1.getParcelable("messageUri");
        if (messageUri != null) {
            try {
                // A last path segment that is not numeric resets the ID to -1 instead of keeping
                // the old value.
                msg.mId = Long.parseLong(messageUri.getLastPathSegment());
            } catch (NumberFormatException e) {
                LogUtils.error("ComposeUtil", "messageUri = " + messageUri.toString());
                msg.mId = -1;
            }
        }

        long spent = System.currentTimeMillis() - start;
        LogUtils.debug("ComposeUtil", "sendOrSaveMessage->consuming:" + spent + "ms;");
    }

    /**
     * Maps the four compose actions to 0 (reply), 1 (reply all), 2 (forward) and 3 (edit draft).
     * Any other action, including null, gives -1.
     */
    private static int getComposeMode(String action) {
        int composeMode = -1;
        if ("com.android.email.intent.action.REPLY".equals(action)) {
            composeMode = 0;
        } else if ("com.android.email.intent.action.REPLY_ALL".equals(action)) {
            composeMode = 1;
        } else if ("com.android.email.intent.action.FORWARD".equals(action)) {
            composeMode = 2;
        } else if ("com.android.email.intent.action.EDIT_DRAFT".equals(action)) {
            composeMode = 3;
        }
        return composeMode;
    }

    /**
     * Returns false whenever RTL support is off or the text is empty, even if it contains matching
     * characters.
     */
    public static boolean isMirrorLanguage(String subject) {
        if (!HwUtility.IS_SUPPORT_RTL || TextUtils.isEmpty(subject)) {
            return false;
        }
        Matcher matcher = RTL_CHARACTERS.matcher(subject);
        return matcher.find();
    }

    /**
     * Same character test as isMirrorLanguage, but it ignores the RTL support switch.
     */
    public static boolean isSignatureMirrorLanguage(String subject) {
        if (TextUtils.isEmpty(subject)) {
            return false;
        }
        Matcher matcher = RTL_CHARACTERS.matcher(subject);
        return matcher.find();
    }

    /**
     * Wrap with div tag with "direction: rtl" style
     * @param text - input html string
     * @return - html string Wrapped with div tag
     */
    public static String wrapRightToLeftTags(String text) {
        // Null or empty text is returned as is, without a wrapper.
        if (!TextUtils.isEmpty(text)) {
            text = "<div style=\"direction: rtl\">" + text + "</div>";
        }
        return text;
    }

    /**
     * Wrap with div tag with dir="auto" attribute
     */
    public static String wrapAutoTags(String text) {
        // Null or empty text is returned as is, without a wrapper.
        if (!TextUtils.isEmpty(text)) {
            text = "<div dir=\"auto\">" + text + "</div>";
        }
        return text;
    }

    /**
     * Copies the ContentValues into a Bundle, because ContentResolver.call takes a Bundle. The
     * provider method is "send_message" or "save_message", chosen by sending, with the account URI
     * string as the argument.
     */
    private static Bundle callAccountSendSaveMethod(ContentResolver resolver, Uri uri, boolean sending, ContentValues cv, Bundle extras) {
        Bundle bundle = new Bundle(cv.size());
        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            Object valueObj = entry.getValue();
            final String key = entry.getKey();
            if (valueObj instanceof String) {
                bundle.putString(key, (String) valueObj);
            } else if (valueObj instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) valueObj);
            } else if (valueObj instanceof Integer) {
                bundle.putInt(key, (Integer) valueObj);
            } else if (valueObj instanceof Long) {
                bundle.putLong(key, (Long) valueObj);
            } else {
                // Values of any other type are logged and left out of the Bundle.
                LogUtils.error("ComposeUtil", "Unexpected object type: %s", valueObj.getClass().getName());
            }
        }
        if (extras != null) {
            // The descriptor Bundle is nested under one key, so the provider can read the
            // descriptors by content URI.
            bundle.putParcelable("opened_fds", extras);
        }
        return resolver.call(uri, sending ? "send_message" : "save_message", uri.toString(), bundle);
    }


    /**
     * Asks the provider, through a custom call on the message's UI URI, to record whether the
     * message has attachments. The message ID is passed as a string argument. A null context is
     * logged and the method returns without a call.
     */
    public static void callUpdateAttachmentFlagMethod(Context context, long messageId, boolean hasAttachment) {
        if (context == null) {
            LogUtils.warn("ComposeUtil", "callUpdateAttachmentFlagMethod->context is null and return");
            return;
        }
        Uri messageUri = EmailProvider.uiUri("uimessage", messageId);
        ContentResolver resolver = context.getContentResolver();
        Bundle extras = new Bundle();
        extras.putBoolean("hasAttachment", hasAttachment);
        resolver.call(messageUri, "updateAttachmentFlagMethod", String.valueOf(messageId), extras);
    }

    /**
     * Sets flagRead to 1 on the synced-message URI of the draft. The update is skipped for a null
     * context or message, or for an unsaved message (ID -1).
     */
    public static void callUpdateDraft(Context context, EmailContent.Message msg) {
        if (context == null || msg == null || msg.mId == -1L) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("flagRead", 1);
        Uri messageUri = EmailProvider.uiUri("syncedMessage", msg.mId);
        ContentResolver resolver = context.getContentResolver();
        resolver.update(messageUri, values, null, null);
    }

    /**
     * Opens each attachment's UI content URI read-only and stores the descriptor under the URI
     * string. Attachments that are null, have no URI, or fail to open are skipped. Returns null
     * for a null or empty list, otherwise a Bundle that may be empty.
     */
    private static Bundle initializeAttachmentFds(Context mContext, List<EmailContent.Attachment> attachments) {
        if (attachments == null || attachments.size() == 0) {
            return null;
        }
        Bundle extras = new Bundle(attachments.size());
        ContentResolver resolver = mContext.getContentResolver();
        int attachmentSize = attachments.size();
        for (int i = 0; i < attachmentSize; i++) {
            EmailContent.Attachment attachment = attachments.get(i);
            if (attachment != null) {
                String contentUri = attachment.getUIContentUri();
                if (!TextUtils.isEmpty(contentUri)) {
                    ParcelFileDescriptor fd = null;
                    try {
                        fd = resolver.openFileDescriptor(Uri.parse(contentUri), "r");
                    } catch (FileNotFoundException e) {
                        LogUtils.error("ComposeUtil", "initializeAttachmentFds->Exception attempting to open attachment" + e.getMessage());
                        fd = null;
                    } catch (IllegalStateException e) {
                        LogUtils.error("ComposeUtil", "initializeAttachmentFds->IllegalStateException: Only owner is able to interact" + "with pending media.");
                    } catch (SecurityException e) {
                        LogUtils.error("ComposeUtil", "initializeAttachmentFds->Security Exception attempting to open attachment" + e.getMessage());
                    }

                    if (fd != null) {
                        extras.putParcelable(contentUri, fd);
                    }
                }


            }
        }

        return extras;
    }

    /**
     * Closes every descriptor in the Bundle. A close failure is logged and the loop moves on to
     * the remaining descriptors. A null Bundle does nothing.
     */
    private static void closeAttachmentFds(Bundle fds) {
        if (fds == null) {
            return;
        }
        for (String key : fds.keySet()) {
            ParcelFileDescriptor fd = fds.getParcelable(key);
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    LogUtils.warn("ComposeUtil", "closeAttachmentFds->IOException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Formats each Address as an Rfc822Token built from its personal name and address, with an
     * empty comment. The output array has the same length and order as the input list.
     */
    private static String[] tokenizeAddresses(ArrayList<Address> list) {
        if (list == null || list.size() == 0) {
            return new String[0];
        }
        int addrNum = list.size();
        String[] arrayOfAddresss = new String[addrNum];
        for (int i = 0; i < addrNum; i++) {
            Address address = list.get(i);
            String personal = address.getPersonal();
            String email = address.getAddress();
            arrayOfAddresss[i] = (new Rfc822Token(personal, email, "")).toString();
        }

        LogUtils.debug("ComposeUtil", "tokenizeAddresses start size is %d, last size is %d", addrNum, list.size());
        return arrayOfAddresss;
    }

    /**
     * Deletes the message through its UI message URI and logs any exception instead of throwing
     * it. The return value is -1 on every path, including the early return for an ID of -1.
     */
    public static long deleteMessage(Context mContext, long id) {
        if (id == -1L) {
            return -1L;
        }

        ContentValues values = new ContentValues();
        values.put("_id", id);
        try {
            Uri draftUri = EmailProvider.uiUri("uimessage", id);
            LogUtils.debug("ComposeUtil", "deleteMessage->uimessage delete draft.mId:" + id);
            mContext.getContentResolver().delete(draftUri, null, null);

        } catch (IllegalStateException e) {
            LogUtils.warn("ComposeUtil", "deleteMessage->", e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("ComposeUtil", "deleteMessage->", e);
        } catch (SQLException e) {
            LogUtils.warn("ComposeUtil", "deleteMessage->", e);
        } catch (Exception e) {
            LogUtils.warn("ComposeUtil", "deleteMessage Unknown exception");
        }

        return -1L;
    }

    /**
     * Deletes every attachment row matched by the where clause that SearchUtil builds from the
     * IDs, with no selection arguments. Exceptions are logged and not thrown.
     */
    public static void deleteAttachments(List<Long> attachmentIds, Context mContext) {
        if (mContext == null) {
            LogUtils.warn("ComposeUtil", "deleteAttachments return, context is null.");
            return;
        }

        try {
            ContentResolver RESOLVER = mContext.getContentResolver();
            String where = SearchUtil.constructInWhereClause(attachmentIds, true);
            LogUtils.debug("ComposeUtil", "deleteAttachments->attachment delete, where:" + where);
            RESOLVER.delete(EmailContent.Attachment.ATT_CONTENT_URI, where, null);
        } catch (IllegalStateException e) {
            LogUtils.warn("ComposeUtil", "deleteAttachments->", e);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("ComposeUtil", "deleteAttachments->", e);
        } catch (SQLException e) {
            LogUtils.warn("ComposeUtil", "deleteAttachments->", e);
        } catch (Exception e) {
            LogUtils.warn("ComposeUtil", "deleteAttachments Unknown exception");
        }
    }


    /**
     * for some condition (server's restriction or contains e-mail-address  or some insert image  or contains repeat attachs),
     * it will not support smartly send, to clean to ref attachment list
     *
     * @param emailAddress
     * @param context
     * @param msg
     * @param attachments
     */
    public static void addMessageRefDirtyFlagIfNeeded(String emailAddress, Context context, EmailContent.Message msg,
                                                      List<Attachment> attachments) {
        // Checks run in a fixed order, and the first one that hits sets flag bit 0x2000000 on msg
        // and returns. emailAddress must be non-null, because the server check lowercases it
        // first, and this check runs before any other. Chat mode sets the bit just as a listed
        // server does.
        if (isNotSupportSmartSendServer(emailAddress) || Preferences.getPreferences(context).isChatMode()) {
            msg.mFlags |= 0x2000000;
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->isNotSupportSmartSendServer(serverAddress)");
            return;
        }
        // only forward and reply need to check
        if ((msg.mFlags & 2) == 0
                && (msg.mFlags & 0x8000000) == 0
                && (msg.mFlags & 1) == 0) {
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->msg.mFlags & Message.FLAG_TYPE_FORWARD == 0 and 0 == (msg.mFlags & Message.FLAG_TYPE_FORWARD)  and 0 == (msg.mFlags & Message.FLAG_TYPE_REPLY)");
            return;
        }
        // Bit 0x20000 set means there is no reference to keep, so the bit is added without looking
        // at the source message.
        if (isMessageWithoutRef(msg.mFlags)) {
            msg.mFlags |= 0x2000000;
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->isMessageWithoutRef --> msg.mFlags |= Message.FLAGS_NO_SUPPORTS_SMART_FORWARD; ");
            return;
        }
        // At this point bit 0x20000 is known to be clear, so only the dirty marker in the HTML
        // body decides this check.
        if (isRefMessageBodyIsDirty(msg)) {
            msg.mFlags |= 0x2000000;
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->isRefMessageBodyIsDirty --> msg.mFlags |= Message.FLAGS_NO_SUPPORTS_SMART_FORWARD; ");
            return;
        }

        // A source message with neither a sync server ID nor a mailbox server ID cannot be
        // referenced on the server.
        if (!isSourceMessageFromSynced(context, msg.mSourceKey)) {
            msg.mFlags |= 0x2000000;
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->isSourceMessageFromSynced --> msg.mFlags |= Message.FLAGS_NO_SUPPORTS_SMART_FORWARD; ");
            return;
        }
        // Inline attachments of the source are included in the comparison only when bit 0x8000000
        // is clear and bit 1 is set.
        boolean checkInline = (msg.mFlags & 0x8000000) == 0
                && (msg.mFlags & 1) != 0;
        if (isRefAttachmentDirty(context, attachments, msg.mSourceKey, checkInline)) {
            msg.mFlags |= 0x2000000;
            LogUtils.warn("ComposeUtil", "addMessageRefDirtyFlagIfNeeded-->isRefAttachmentDirty --> msg.mFlags |= Message.FLAGS_NO_SUPPORTS_SMART_FORWARD; ");
        }
    }

    /**
     * Lowercases with the English locale, so a match ignores case and does not depend on the
     * device locale.
     */
    private static boolean isNotSupportSmartSendServer(String serverAddress) {
        serverAddress = serverAddress.toLowerCase(Locale.ENGLISH);
        for (String address : UNSUPPORTED_SMART_SEND_FOR_SERVER) {
            if (address.equals(serverAddress)) {
                return true;
            }
        }
        return false;
    }


    /**
     * The referenced body is dirty when the flag bit 0x20000 is not set
     * and the html body carries the dirty flag.
     */
    private static boolean isRefMessageBodyIsDirty(EmailContent.Message msg) {
        return ((msg.mFlags & 0x20000) == 0)
                && QuotedTextOperations.hasDirtyFlag(msg.mHtml);
    }

    /**
     * Reads the referenced message's sync ID and mailbox key, then the mailbox's server ID. A
     * mailbox key that cannot be parsed becomes -1 before the second lookup.
     */
    private static boolean isSourceMessageFromSynced(Context context, long refMessageId) {
        String[] params = Utility.getRowColumns(context, EmailContent.Message.MESSAGE_CONTENT_URI,
                refMessageId, "syncServerId", "mailboxKey");
        String recordSyncId = null;
        String mailboxServerId = null;
        boolean result = true;

        if (params != null) {
            recordSyncId = params[0];
            long mailboxId = HwUtils.parseLong(params[1], -1L);
            params = Utility.getRowColumns(context, Mailbox.CONTENT_URI, mailboxId, "serverId");
            if (params != null) {
                mailboxServerId = params[0];
            }
        }

        // Returns false only when both values are null. That includes the case where the message
        // row is not found, since neither value is then read; either value being present gives
        // true.
        if (recordSyncId == null && mailboxServerId == null) {
            result = false;
        }

        return result;
    }

    /**
     * Returns true when an attachment of the referenced message is not among the given attachments,
     * compared by location.
     *
     * @param context
     * @param attachments
     * @param refMessageId
     * @param checkInline
     * @return
     */
    private static boolean isRefAttachmentDirty(Context context, List<Attachment> attachments,
                                                long refMessageId, boolean checkInline) {
        // Each attachment of the referenced message must appear in the current list, matched by
        // location. One missing attachment makes the reference dirty, while extra current
        // attachments do not. A source with no attachments gives false.
        Attachment[] collectAttachments = new Attachment[attachments.size()];
        attachments.toArray(collectAttachments);
        EmailContent.Attachment[] refAttachments = EmailContent.Attachment.restoreAttachmentsWithMessageId(
                context, refMessageId, checkInline);

        for (EmailContent.Attachment rAtt : refAttachments) {
            if (!amongAttachments(rAtt, collectAttachments)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A referenced attachment with a null location never counts as present, so it always makes
     * isRefAttachmentDirty return true.
     */
    private static boolean amongAttachments(EmailContent.Attachment refAtt, Attachment[] attachments) {
        String refUri = refAtt.mLocation;
        if (refUri == null) {
            return false;
        }

        for (Attachment att : attachments) {
            if (refUri.equals(att.mLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses only the first URI. When its last segment is numeric, that segment and its slash are
     * removed, for example ".../image/12" gives ".../image". Without a numeric ID the whole URI
     * string is returned; a null or empty list or a null first element gives null.
     */
    public static String getUriWithoutId(ArrayList<Uri> uriList) {
        if (uriList == null || uriList.isEmpty()) {
            LogUtils.warn("ComposeUtil", "getUriWithoutId->uriList is null");
            return null;
        }

        Uri firstUri = uriList.get(0);
        if (firstUri == null) {
            LogUtils.warn("ComposeUtil", "getUriWithoutId->uri is null");
            return null;
        }

        String uriString = firstUri.toString();
        String lastPathSegment = getValidateIdFromUri(firstUri);
        if (TextUtils.isEmpty(lastPathSegment)) {
            LogUtils.warn("ComposeUtil", "getUriWithoutId->uri without id in " + firstUri.toString());
            return firstUri.toString();
        }
        // Searching from the end finds the trailing "/12" even if the same digits appear earlier
        // in the URI.
        int index = uriString.lastIndexOf("/" + lastPathSegment);
        return uriString.substring(0, index);
    }

    /**
     * uri = "content://com.huawei.hwdpi/image/1"---> return "1"
     * uri = "content://com.huawei.email.emailprovider/account/1" --->return "1"
     *
     * @param uri
     * @return
     */
    private static String getValidateIdFromUri(Uri uri) {
        if (uri == null) {
            LogUtils.warn("ComposeUtil", "getValidateIdFromUri->uri is null!");
            return null;
        }

        // The segment is returned only if Long.parseLong accepts it; a null segment also throws
        // NumberFormatException and so gives null.
        String lastPathSegment = uri.getLastPathSegment();
        try {
            Long.parseLong(lastPathSegment);
        } catch (NumberFormatException e) {
            LogUtils.error("ComposeUtil", "getValidateIdFromUri->ex: id is invalidate in " + uri.toString(), e);
            return null;
        }
        return lastPathSegment;
    }

    /**
     * Builds a parenthesised, comma-separated list of numeric IDs from URIs that contain path. For
     * example, ".../data/3" and ".../data/7" give "(3,7)". URIs whose string lacks path, or whose
     * last segment is not numeric, are skipped. Returns null when no ID is found.
     */
    private static String getIdsFromUriList(String path, ArrayList<Uri> uriList) {
        if (uriList == null || uriList.size() == 0) {
            LogUtils.warn("ComposeUtil", "getIdsFromUriList-> list is null");
            return null;
        }

        // ArrayList.remove(Object) removes only the first null, and it does so on the caller's
        // list in place.
        uriList.remove(null);
        if (uriList.size() == 0) {
            LogUtils.warn("ComposeUtil", "getIdsFromUriList-> list is zero");
            return null;
        }

        StringBuilder sb = new StringBuilder("(");
        int size1 = uriList.size();
        boolean idFound = false;
        for (int i = 0; i < size1; i++) {
            Uri uri = uriList.get(i);
            if (!uri.toString().contains(path)) {// assume all the uri is same
                LogUtils.error("ComposeUtil", "getPathWithoutId->has different path " + uri.toString());
                continue;
            }
            String tempString = getValidateIdFromUri(uri);
            if (TextUtils.isEmpty(tempString)) {
                LogUtils.warn("ComposeUtil", "getPathWithoutId->path without id in " + uri.toString());
                continue;
            }
            idFound = true;
            sb.append(tempString);
            sb.append(",");
        }
        if (!idFound) {
            LogUtils.warn("ComposeUtil", "getIdsFromUriList-> has no id found");
            return null;
        }
        // Drops the trailing comma before closing the parenthesis.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    /**
     * Quotes each address as a single-quoted literal and doubles any quote inside it. ["a'b", "c"]
     * gives "('a''b','c')". Returns null for a null or empty list.
     */
    public static String getSelectionAddresses(ArrayList<String> uriList) {
        if (uriList == null || uriList.size() == 0) {
            LogUtils.warn("ComposeUtil", "getSelectionAddresses->list is empty");
            return null;
        }

        StringBuilder sb = new StringBuilder("(");
        int size1 = uriList.size();
        boolean idFound = false;
        for (int i = 0; i < size1; i++) {
            String address = uriList.get(i);
            idFound = true;
            sb.append("'");
            // escape quotes so the address stays a single SQL literal
            sb.append(address == null ? null : address.replace("'", "''"));
            sb.append("',");
        }
        if (!idFound) {
            LogUtils.warn("ComposeUtil", "getIdsFromUriList-> has no id found");
            return null;
        }
        // Drops the trailing comma before closing the parenthesis.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    /**
     * Returns true only when the picker was launched. It returns false for a null activity, when
     * no activity handles the intent, or when permission is refused. The error resource ID is not
     * used.
     */
    public static boolean startContactsActivityForResult(Activity act, int RESULT_CODE, int errorID) {
        if (act == null) {
            LogUtils.warn("ComposeUtil", "startContactsActivityForResult->activity is null");
            return false;
        }

        Intent intent = createContactsPickIntent();
        try {
            act.startActivityForResult(intent, RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("ComposeUtil", "startContactsActivityForResult->Email address not found! e:" + e.getMessage(), e);
            return false;
        } catch (SecurityException e) {
            LogUtils.error("ComposeUtil", "startContactsActivityForResult->Permission forbidden" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Same launch as the Activity overload, through the fragment, so the result comes back to the
     * fragment. Failures are only logged because the method returns nothing.
     */
    public static void startContactsActivityForResult(Fragment frag, int RESULT_CODE, int errorID) {
        if (frag == null) {
            LogUtils.warn("ComposeUtil", "startContactsActivityForResult->activity is null");
            return;
        }

        Intent intent = createContactsPickIntent();
        try {
            frag.startActivityForResult(intent, RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            LogUtils.error("ComposeUtil", "startContactsActivityForResult->Email address not found! e:" + e.getMessage(), e);
        } catch (SecurityException e) {
            LogUtils.error("ComposeUtil", "startContactsActivityForResult->Permission forbidden" + e.getMessage());
        }
    }

    /**
     * Builds a pick intent for the email data type, with an extra asking the picker to allow more
     * than one selection.
     */
    private static Intent createContactsPickIntent() {
        Intent it = new Intent();
        it.setAction(Intent.ACTION_PICK);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setType("vnd.android.cursor.dir/email_v2");
        it.putExtra("com.huawei.community.action.MULTIPLE_PICK", true);
        return it;
    }

    /**
     * Returns the "(id,...)" list from getIdsFromUriList for URIs containing path. Returns null
     * when an argument is missing or no ID is found.
     */
    public static String getContactsResultIds(ArrayList<Uri> uriList, String path) {
        if (uriList == null || uriList.isEmpty() || TextUtils.isEmpty(path)) {
            LogUtils.warn("ComposeUtil", "getContactsResultIds->param is null");
            return null;
        }

        LogUtils.debug("ComposeUtil", "getContactsResultIds->collecting contacts");
        String ids = getIdsFromUriList(path, uriList);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(ids)) {
            LogUtils.warn("ComposeUtil", "getEmailAddressFromContacts->uri or ids is error,dataUri is "
                    + (TextUtils.isEmpty(path) ? " empty " : path)
                    + "ids is "
                    + (TextUtils.isEmpty(ids) ? " empty " : ids));
            return null;
        }

        return ids;
    }

    /**
     * Prefers the multi-select list extra and falls back to the single data URI. All null entries
     * are removed, which also changes the list taken from the intent. Returns null when nothing is
     * left.
     */
    public static ArrayList<Uri> getContactsResultUriList(Intent data) {
        if (data == null) {
            LogUtils.warn("ComposeUtil", "getUriWithoutId->collects is empty");
            return null;
        }

        ArrayList<Uri> result = data.getParcelableArrayListExtra("SelItemData_KeyValue");
        if (result == null) {
            result = new ArrayList<Uri>();
            Uri choosedUri = data.getData();
            if (choosedUri != null) {
                result.add(choosedUri);
            }
        }

        while (result.contains(null)) {
            result.remove(null);
        }

        if (result.size() == 0) {
            LogUtils.warn("ComposeUtil", "getUriWithoutId->collects is empty after remove null");
            return null;
        }

        return result;
    }

    /**
     * The intro text is converted to HTML, while the quoted text is inserted as given inside a
     * blockquote. Both sit in a div with 1.5 line height.
     */
    public static String getQuotedText(String introText, String mQuotedText) {
        String quoteText;
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append("div style=\"line-height:1.5\">");
        sb.append(QuotedTextOperations.toHtml(introText));
        sb.append("<");
        sb.append("blockquote>");
        sb.append(mQuotedText);
        sb.append("<");
        sb.append("/blockquote>");
        sb.append("<");
        sb.append("/div>");
        quoteText = sb.toString();

        return quoteText;
    }

    /**
     * Only file-scheme URIs qualify. The canonical path resolves ".." and symbolic links before
     * the prefix test; if resolving fails, the empty string is tested instead.
     */
    public static boolean isFileAtDataDirectory(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                LogUtils.warn("ComposeUtil", "isFileAtDataDirectory->IOException: " + e.toString());
                canonicalPath = "";
            }
            return canonicalPath.startsWith(DATA_DIRECTORY_ROOT);
        }

        return false;
    }

    /**
     * The htmlContent may contains the file:///data/data ..so the webKit may load failure the image;
     * replace the file:///data/data  by cid:10 types
     *
     * @param htmlContent body txt
     * @param result      attachment list
     * @return htmlContent body context
     */
    public static String reconvertHtmlContent(String htmlContent, ArrayList<EmailContent.Attachment> result) {
        // For each attachment, replaces src="<filtered content URI>" with src="cid:<content ID>".
        // The replacement starts with a space. result must be non-null whenever htmlContent is
        // non-empty.
        if (TextUtils.isEmpty(htmlContent)) {
            LogUtils.warn("ComposeUtil", "reconvertHtmlContent-->htmlContent is empty");
            return htmlContent;
        }
        int size = result.size();
        for (int i = 0; i < size; i++) {
            EmailContent.Attachment att = result.get(i);
            String contentUri = att.filterContentUri();
            final String contentIdRe = "src=\"" + contentUri + "\"";
            LogUtils.debug("ComposeUtil", "reconvertHtmlContent->contentIdRe: " + contentIdRe);
            htmlContent = SecureStringUtils.replaceAll(htmlContent, contentIdRe, " src=\"cid:" + att.mContentId + "\"");
        }
        return htmlContent;
    }

    /**
     * Builds the plain-text intro for quoted mail: two line breaks, a header line, then one
     * formatted line per field. The resource format string takes the label and the value as its
     * two arguments and is applied with the English locale. From and Subject always appear, with
     * "" for missing values. Date appears only for a positive timestamp, and To and Cc only when
     * their header string is non-null. Null context or message gives "".
     */
    public static String getIntroText(Context context, EmailContent.Message msg) {

        String introText = "";
        if (context == null || msg == null) {
            LogUtils.warn("ComposeUtil", "getIntroText-> context or message is null");
            return introText;
        }

        StringBuilder intro = new StringBuilder();

        intro.append(System.lineSeparator());
        intro.append(System.lineSeparator());

        intro.append("-------- ");
        intro.append(context.getString(R.string.quoted_message_info));
        intro.append(" --------");

        String formatString = context.getString(R.string.quoted_message_format_string);
        final String fromString = Address.fromHeaderToString(msg.mFrom);
        final String from = (fromString == null) ? "" : fromString;

        intro.append(System.lineSeparator());
        intro.append(String.format(Locale.ENGLISH, formatString,
                context.getString(R.string.quoted_message_from), from));

        if (msg.mTimeStamp > 0) {
            final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(context);
            final CharSequence date = dateBuilder.formatLongDateAndTime(msg.mTimeStamp);
            intro.append(System.lineSeparator());
            intro.append(String.format(Locale.ENGLISH, formatString,
                    context.getString(R.string.quoted_message_date), date));
        }

        final String toString = Address.fromHeaderToString(msg.mTo);
        if (toString != null) {
            intro.append(System.lineSeparator());
            intro.append(String.format(Locale.ENGLISH, formatString,
                    context.getString(R.string.quoted_message_to), toString));
        }

        final String ccString = Address.fromHeaderToString(msg.mCc);
        if (ccString != null) {
            intro.append(System.lineSeparator());
            intro.append(String.format(Locale.ENGLISH, formatString,
                    context.getString(R.string.quoted_message_cc), ccString));
        }

        final String subjectString = msg.mSubject;
        final String subject = (subjectString == null) ? "" : subjectString;
        intro.append(System.lineSeparator());
        intro.append(String.format(Locale.ENGLISH, formatString,
                context.getString(R.string.quoted_message_subject), subject));
        intro.append(System.lineSeparator());
        introText = intro.toString();
        return introText;
    }

    /**
     * The default branch covers compose mode 3 (edit draft) and any other unknown value, giving -1
     * rather than the user type.
     */
    private static int getDraftType(int composeMode) {
        //USER define
        final int DRAFT_TYPE_USER = 1;
        //由“回复”操作引起的草稿
        final int DRAFT_TYPE_REPLY = 2;
        //由 “回复全部”操作引起的草稿
        final int DRAFT_TYPE_REPLY_ALL = 3;
        //由“转发”操作引起的草稿
        final int DRAFT_TYPE_FORWARD = 4;
        int draftType = DRAFT_TYPE_USER;

        switch (composeMode) {
            case -1:
                draftType = DRAFT_TYPE_USER;
                break;
            case 0:
                draftType = DRAFT_TYPE_REPLY;
                break;
            case 1:
                draftType = DRAFT_TYPE_REPLY_ALL;
                break;
            case 2:
                draftType = DRAFT_TYPE_FORWARD;
                break;
            default:
                draftType = -1;
                break;
        }
        return draftType;
    }

    /**
     * True when bit 0x20000 is set. sendOrSaveMessage tests the same bit to decide whether the
     * referenced message's content is appended.
     */
    private static boolean isMessageWithoutRef(int msgFlags) {
        return ((msgFlags & 0x20000) != 0);
    }
}
