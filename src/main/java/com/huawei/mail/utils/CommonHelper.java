/*
 * Builds and shows the tap dialogs for an email address, a phone number or a web link, and
 * launches the compose, contact, browser, dialer and clipboard actions those dialogs offer; it
 * also holds small helpers for account URIs carried in intents, VIP checks and reading a
 * conversation's first message. createContactDialog and createCommonDialog inflate a title view,
 * then hand an options object that is both the item list and the click listener to
 * AlertDialog.Builder. Each options object keeps labels and action codes in two parallel lists, so
 * the clicked row index maps straight to an action code. Both create methods share the static
 * sAlertDialog, so only one dialog is shown at a time, and dismissContactDialog clears that
 * reference.
 */
package com.huawei.mail.utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.mail.browse.MessageCursor;
import com.android.mail.photomanager.PhotoManager;
import com.android.mail.providers.Account;
import com.android.mail.providers.Address;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Message;
import com.android.mail.providers.MessageInfo;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.providers.VipMemberCache;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.providers.UiVipMember;
import com.huawei.mail.ui.UiVipMemberAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;

/**
 * the helper class uses to deal with the operations of create contact dialogue and accounts in conversation list.
 *
 */
public class CommonHelper {
    private static final String TAG = "CommonHelper";

    /**
     * Intent action used with both mailto: and tel: data URIs to show an existing contact or offer
     * to create one; it is used only when some activity resolves it, otherwise a plain insert
     * intent is built.
     */
    private static final String FIRST_DASH = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";

    /**
     * Extra key put with the value true next to the show-or-create action in both the email and
     * the phone paths.
     */
    private static final String CUST_FIRST_DASH = "com.android.contacts.action.FORCE_CREATE";

    /**
     * constructAccountUri appends the numeric id, so id 5 becomes this prefix followed by "5";
     * isExistNewAccountId compares that exact string with each Account.uri.
     */
    private static final String VALUE = "content://com.android.email.provider/uiaccount/";

    private static final String BROWSER_EXTRA_APPLICATION_ID = "com.android.browser.application_id";

    /**
     * Action codes stored in each dialog's click list beside the matching label; the listeners
     * switch on them. Compose uses the bare code 0, and ADD_VIP_OF_CONVERSATION is the code the
     * common dialog uses to open a web link.
     */
    private static final int ADD_CONTACT = 1;

    private static final int CHECK_CONTACT = 2;

    private static final int SAVE_CONTACT = 3;

    private static final int ADD_VIP_OF_HEADER = 4;

    private static final int REM_VIP_OF_HEADER = 5;

    private static final int ADD_VIP_OF_CONVERSATION = 6;

    private static final int CALL_NUMBER = 7;

    private static final int COPY_TEXT = 8;

    /**
     * Shared by both dialog builders and by dismissContactDialog; a new dialog is built only while
     * this is null or not showing, so a second request made while one is open is logged and
     * dropped.
     */
    private static AlertDialog sAlertDialog = null;

    /**
     * the methods construct a uri for account
     *
     * @param accountId id of the account
     * @return string of URI
     */
    public static String constructAccountUri(long accountId) {
        return VALUE + accountId;
    }

    /**
     * Check that the account represented by the target intent actually exists
     *
     * @param targetIntent The intent containing the account id and data
     * @param sAccounts The list of known accounts
     * @return true or false
     */
    public static boolean isExistNewAccountId(Intent targetIntent, Account[] sAccounts) {
        // Comes back as -1 when the intent, its data or the parameter is missing or cannot be
        // parsed; the account loop is then skipped and false is returned.
        long newAccountId = getAccountIdFromIntent(targetIntent);
        boolean existingAccount = false;
        if (newAccountId != -1) {
            String newAccountUri = constructAccountUri(newAccountId);
            // Matching is a plain string comparison of full URIs, so an account is found only if
            // its uri has exactly the prefix-plus-id form.
            for (Account acct : sAccounts) {
                if (newAccountUri.equals(acct.uri.toString())) {
                    existingAccount = true;
                    break;
                }
            }
            LogUtils.debug(TAG, "isExistNewAccountId->enterinbox->newAccountId " + newAccountId + " doesn't exist:");
        }
        return existingAccount;
    }

    /**
     * Unlike isExistNewAccountId this does not check for -1, so an intent without an id yields the
     * prefix followed by "-1".
     */
    public static String constructNewAccountUri(Intent intent) {
        return constructAccountUri(getAccountIdFromIntent(intent));
    }

    /**
     * Used to get the account id from the input intent
     *
     * @param intent the intent to use to get the account id
     * @return long, The value can be -1 if the accountId is not specified
     */
    public static long getAccountIdFromIntent(Intent intent) {
        long accountId = -1;

        // Any exception thrown while reading the parameter is swallowed and logged, and the
        // default of -1 is returned.
        try {
            accountId = getLongFromIntent(intent, "ACCOUNT_ID");
        } catch (Exception ee) {
            LogUtils.warn(TAG, "getAccountIdFromIntent Unknown exception");
        }

        return accountId;
    }

    private static long getLongFromIntent(final Intent intent, final String key) {
        // A null intent or null data short-circuits to -1; otherwise the ACCOUNT_ID parameter is
        // read from the data Uri through IntentUtilities, with -1 as the default.
        return (intent == null) || (intent.getData() == null) ? -1
                : IntentUtilities.getLongParamFromUri(intent.getData(), key, -1);
    }

    /**
     * find the index of '@' and display the later sub-string as display name
     */
    public static String getStringAfterMailPrefix(String address) {
        // Null and empty input both give an empty string.
        if (TextUtils.isEmpty(address)) {
            return "";
        }

        int mailPrefixIndex = address.indexOf("@");
        // Strips up to and including the first '@' only when it is present and not the last
        // character: "a@b" gives "b", while "a@" and "a" come back unchanged.
        if (mailPrefixIndex >= 0 && mailPrefixIndex < address.length() - 1) {
            address = address.substring(mailPrefixIndex + 1);
        }

        return address;
    }

    /**
     * get the first message of the conversation
     *
     * @param context a context of the host component
     * @param conversation the conversation
     * @return the message
     */
    public static Message getMessageByConversation(Context context, Conversation conversation) {
        Message message = null;

        // query the messages of the conversation
        Cursor cursor = null;
        MessageCursor messageCursor = null;
        try {
            // Any failure, including a null conversation or message list Uri, lands in the catch
            // below and makes the method return null.
            Uri.Builder uriBuilder = conversation.messageListUri.buildUpon();
            // The sort order is null, so "first" means the first row in whatever order the
            // provider returns.
            cursor = context.getContentResolver().query(uriBuilder.build(), UIProvider.MESSAGE_PROJECTION, null,
                    null, null);
            if (cursor != null) {
                // Wrapped so getMessage can build a Message from the current row; only the first
                // row is read.
                messageCursor = new MessageCursor(cursor);

                if (messageCursor.moveToFirst() == true) {
                    message = messageCursor.getMessage();
                }
            }
        } catch (Exception ex) {
            LogUtils.warn(TAG, "getMessageByConversation->ex:", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (messageCursor != null) {
                messageCursor.close();
            }
        }

        return message;
    }

    public static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and so
        // counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * True when arrayIndex finds a match, so it follows the same equals-based comparison.
     */
    public static final boolean arrayContains(final Object[] a, final Object o) {
        return arrayIndex(a, o) >= 0;
    }

    /**
     * Linear scan that calls each element's equals and returns the first matching index, or -1
     * when none matches; for {"a","b","a"} and "a" it returns 0.
     */
    public static final int arrayIndex(final Object[] a, final Object o) {
        for (int i = 0, size = a.length; i < size; i++) {
            if (a[i].equals(o)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * purpose: Generate new email to
     * param: context: the context of current application
     *  address: the email address the user clicked
     *  accountUri: the current account uri, user is in which account
     * return: none
     */
    private static void dialogToComposeMessage(Context context, String address, Uri accountUri) {
        if ((context == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "dialogToComposeMessage->error params");
            return;
        }

        // Uri.fromParts encodes the address as the scheme-specific part, giving a mailto: Uri for
        // ACTION_SENDTO.
        final Uri outboundMessage = Uri.fromParts("mailto", address, null);

        final Intent intent = new Intent(Intent.ACTION_SENDTO, outboundMessage);
        if (accountUri != null) {
            // Only the last path segment of the account Uri is passed, as a string extra: a Uri
            // ending in "/uiaccount/5" sends "5".
            intent.putExtra("account_id", accountUri.getLastPathSegment());
        }

        Utils.safeStartActivity(context, intent);
    }

    private static Intent getActionShowOrCreateContactIntent(String address, String displayName) {
        // Address.toString combines name and address into the description the contacts screen
        // shows.
        final Address contactAddress = new Address(displayName, address);
        final Uri personUri = Uri.fromParts("mailto", address, null);
        final Intent intent = new Intent(FIRST_DASH, personUri);
        intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", contactAddress.toString());
        intent.putExtra(CUST_FIRST_DASH, true);
        return intent;
    }

    /**
     * Standard contacts insert intent prefilled with name and email; getAddContactIntent falls
     * back to it when the show-or-create action has no handler.
     */
    private static Intent getActionInsertContactIntent(String address, String displayName) {
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        return intent;
    }

    private static Intent getAddContactIntent(Context context, String address, String displayName) {
        Intent intent = getActionShowOrCreateContactIntent(address, displayName);
        // If there's no Contacts application installed, use the
        // basic contact creation intent instead.
        if (!Utils.isIntentAvailable(context, intent)) {
            intent = getActionInsertContactIntent(address, displayName);
        }
        return intent;
    }

    /**
     * purpose: Add a contact
     * param: context: the context of current application
     *  address: the email address the user clicked
     *  displayName: the email display name
     * return: none
     */
    public static void dialogToAddContact(Context context, String address, String displayName) {
        if ((context == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "dialogToAddContact->error params");
            return;
        }

        Intent intent = getAddContactIntent(context, address, displayName);

        // setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_DOCUMENT rather than adding
        // to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        Utils.safeStartActivity(context, intent);
        // Invalidates PhotoManager's cached contact entry for this address once the contact screen
        // has been launched.
        PhotoManager.invalidateCachedContactHolder(address);
    }

    private static void startContactDetailActivityForEmail(Context context, String address) {
        // With a null context or empty address nothing runs and nothing is started.
        if ((context != null) && !TextUtils.isEmpty(address)) {
            // The contact lookup runs on THREAD_POOL_EXECUTOR, and onPostExecute starts the
            // activity on the main thread; the anonymous task keeps the context until it finishes.
            new AsyncTask<String, Void, Optional<Intent>>() {
                @Override
                protected Optional<Intent> doInBackground(String... address) {
                    // The Email filter Uri with the encoded address matches contact rows by email;
                    // the projection asks for contact_id and the lookup key, read below by index 0
                    // and 1.
                    final Uri personUri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(address[0]));
                    Cursor contactCursor = context.getContentResolver().query(personUri,
                            new String[] {
                                "contact_id", Contacts.LOOKUP_KEY
                            }, null, null, null);
                    if (contactCursor == null) {
                        return Optional.empty();
                    }

                    Intent intent = null;
                    try {
                        // The first row whose contact id is not -1 wins, and the loop stops there.
                        while (contactCursor.moveToNext()) {
                            final long id = contactCursor.getLong(0);
                            if (id != -1) {
                                final String key = contactCursor.getString(1);
                                final Uri contactUri = Contacts.getLookupUri(id, key);
                                intent = new Intent(Intent.ACTION_VIEW, contactUri);
                                break;
                            }
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading a column
                        // throws.
                        if (!contactCursor.isClosed()) {
                            contactCursor.close();
                        }
                    }
                    // Empty when no row matched, so onPostExecute starts nothing.
                    return Optional.ofNullable(intent);
                }

                @Override
                protected void onPostExecute(Optional<Intent> intent) {
                    super.onPostExecute(intent);
                    if (intent.isPresent()) {
                        Intent resultIntent = intent.get();
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        Utils.safeStartActivity(context, resultIntent);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
        }
    }

    /**
     * Returns the show-or-create intent when it resolves; otherwise it returns empty and starts
     * the background detail lookup as a side effect, so callers see empty even though a contact
     * screen may still open later.
     */
    private static Optional<Intent> getCheckContactIntent(Context context, String address, String displayName) {
        Optional<Intent> intent;
        Intent tempIntent = getActionShowOrCreateContactIntent(address, displayName);
        if (Utils.isIntentAvailable(context, tempIntent)) {
            intent = Optional.of(tempIntent);
        } else {
            intent = Optional.empty();
            startContactDetailActivityForEmail(context, address);
        }
        return intent;
    }

    /**
     * purpose: open edit contact view
     * param: context: the context of current application
     * address: the email address the user clicked
     * displayName: the email display name
     * return: none
     */
    public static void dialogToCheckContact(Context context, String address, String displayName) {
        if ((context == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "dialogToCheckContact->error params");
            return;
        }

        // An empty result needs no further work here, because getCheckContactIntent has already
        // started the background fallback.
        Optional<Intent> intent = getCheckContactIntent(context, address, displayName);

        if (intent.isPresent()) {
            Intent resultIntent = intent.get();
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            Utils.safeStartActivity(context, resultIntent);
            PhotoManager.invalidateCachedContactHolder(address);
        }
    }

    /**
     * Same flow as dialogToCheckContact, but the intent is started for a result through the
     * fragment with request code 9, so the fragment's onActivityResult gets the outcome; the
     * background fallback path starts its activity without a result.
     */
    public static void dialogToChangeContact(final Fragment fragment, final Context context, final String address,
            final String displayName) {
        if ((context == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "dialogToChangeContact->error params");
            return;
        }

        Optional<Intent> intent = getCheckContactIntent(context, address, displayName);

        if (intent.isPresent()) {
            Intent resultIntent = intent.get();
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            Utils.safeStartActivityForResult(fragment, resultIntent, 9);
            PhotoManager.invalidateCachedContactHolder(address);
        }
    }

    /**
     * Passes -1 as createType, which makes the dialog's click handler skip the data report.
     */
    public static void createContactDialog(final Context context, final ViewGroup testView, final String address,
        final String displayName, final Uri accountUri, boolean needsVipOptions) {
        createContactDialog(context, testView, address, displayName, accountUri, needsVipOptions, -1);
    }

    public static void createContactDialog(final Context context, final ViewGroup testView, final String address,
            final String displayName, final Uri accountUri, boolean needsVipOptions, final int createType) {
        if ((context == null) || (testView == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "createContactDialog same parameters are null");
            return;
        }
        // Builds a new dialog only when none is showing, so repeated taps cannot stack dialogs.
        if (sAlertDialog == null || !sAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // testView supplies layout parameters for inflation but is not attached, since
            // attachToRoot is false.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.message_account, testView,
                    false);
            TextView accountAddressView = (TextView) viewGroup.findViewById(R.id.account_address);
            setDisplayString(accountAddressView, address, displayName);
            builder.setCustomTitle(viewGroup);
            // The accessibility description swaps angle brackets for spaces, so "Name <a@b>" is
            // read as "Name  a@b ".
            String desTitleContact = accountAddressView.getText().toString().replace("<", " ").replace(">", " ");
            accountAddressView.setContentDescription(desTitleContact);

            // A non-null contact Uri makes the dialog offer "check contact"; null makes it offer
            // add and save instead.
            Uri contactUri = HwUtils.queryContactAddress(context, address.trim());
            ContactDialogOptions options = new ContactDialogOptions(context, address, displayName, accountUri,
                    contactUri, needsVipOptions, createType);

            // The options object supplies both the labels and the listener, and its label order
            // matches its click-code order.
            builder.setItems(options.getOptionsAsArray(), options);
            sAlertDialog = builder.create();
            // On e-ink displays the list's vertical scroll bar is turned off.
            if (HwUtils.isEink()) {
                sAlertDialog.getListView().setVerticalScrollBarEnabled(false);
            }
            sAlertDialog.show();
        } else {
            LogUtils.info(TAG, "createContactDialog sAlertDialog is showing");
        }
    }

    /**
     * Synchronized, unlike createContactDialog, but both share sAlertDialog and the same
     * single-dialog check.
     */
    public static synchronized void createCommonDialog(final Context context, final ViewGroup testView,
            final String extraString, final int createType) {
        if ((context == null) || (testView == null) || TextUtils.isEmpty(extraString)) {
            LogUtils.warn(TAG, "createDialog same parameters are null");
            return;
        }
        if (sAlertDialog != null && sAlertDialog.isShowing()) {
            LogUtils.info(TAG, "createDialog sAlertDialog is showing");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View titleView = LayoutInflater.from(context).inflate(R.layout.message_account, testView, false);
            TextView numberView = (TextView) titleView.findViewById(R.id.account_address);
            // No display name is passed, so the title shows the number or link text alone.
            setDisplayString(numberView, extraString, null);
            builder.setCustomTitle(titleView);
            String desTitleNumber = numberView.getText().toString().replace("<", " ").replace(">", " ");
            numberView.setContentDescription(desTitleNumber);

            CommonDialogOptions options = new CommonDialogOptions(context, extraString, createType);

            builder.setItems(options.getOptionsAsArray(), options);
            sAlertDialog = builder.create();
            sAlertDialog.show();
        }
    }

    /**
     * Instance accessor for the static dialog; it is null before the first dialog and after
     * dismissContactDialog.
     */
    public AlertDialog getAlertDialog() {
        return sAlertDialog;
    }

    /**
     * The reference is cleared only when the dialog is showing; a dialog the user closed stays
     * referenced until the next create call replaces it.
     */
    public static void dismissContactDialog() {
        if (sAlertDialog != null && sAlertDialog.isShowing()) {
            sAlertDialog.dismiss();
            sAlertDialog = null;
        }
    }

    private static void setDisplayString(TextView view, String address, String displayName) {
        // Sets the combined name and address first; if the text then takes more than one line, it
        // is rewritten as the name on one line and "<address>" on the next, or as the address
        // alone when there is no distinct name.
        Address addressContact = new Address(displayName, address);
        view.setText(addressContact.toString());
        if (view.getLineCount() > 1) {
            if (displayName != null && !displayName.equals(address)) {
                view.setText(displayName + "\r\n<" + address + ">");
            } else {
                view.setText(address);
            }
        }
    }

    /**
     * check the email of conversation is Vip address or not
     *
     * @param conversationInfo
     * @return true: the email of conversation is Vip or false
     */
    public static boolean isVip(ConversationInfo conversationInfo) {
        // Only the first MessageInfo's senderEmail decides the result; null info, an empty list or
        // a null first entry all give false.
        if (conversationInfo == null) {
            LogUtils.error(TAG, "isVip->conversationInfo is null.");
            return false;
        }

        if (conversationInfo.messageInfos == null || conversationInfo.messageInfos.size() == 0) {
            return false;
        }

        MessageInfo messageInfo = conversationInfo.messageInfos.get(0);
        if (messageInfo == null) {
            return false;
        }

        return isVip(messageInfo.senderEmail);
    }

    /**
     * check the address is Vip address or not
     *
     * @param address
     * @return true: the email is Vip or false
     */
    public static boolean isVip(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // VipMemberCache.isContained returns an int, and only the value 1 counts as VIP.
        return (1 == VipMemberCache.isContained(address));
    }

    /**
     * check the email of conversation is Vip address or not
     *
     * @param conversationInfo
     * @param vipSet
     * @return true: the email of conversation is Vip or false
     */
    public static boolean isVip(ConversationInfo conversationInfo, HashSet<String> vipSet) {
        // Checks against a caller-supplied set instead of the cache; the sender is lower-cased
        // with Locale.US first, so the set must hold lower-case addresses ("Bob@X" matches
        // "bob@x").
        if (conversationInfo == null) {
            LogUtils.error(TAG, "isVip->conversationInfo(info, set) is null.");
            return false;
        }

        if (vipSet == null) {
            LogUtils.error(TAG, "isVip->vipSet is null.");
            return false;
        }

        if (conversationInfo.messageInfos == null || conversationInfo.messageInfos.size() == 0) {
            return false;
        }

        MessageInfo messageInfo = conversationInfo.messageInfos.get(0);
        if (messageInfo == null) {
            return false;
        }

        String senderEmail = messageInfo.senderEmail;
        if (senderEmail == null) {
            LogUtils.error(TAG, "isVip->senderEmail is null.");
            return false;
        }

        return vipSet.contains(senderEmail.toLowerCase(Locale.US));
    }

    private static void copyText(Context context, String extraString) {
        // Copies only when the service is a ClipboardManager; otherwise nothing is copied and
        // nothing is announced.
        Object object = context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (object instanceof ClipboardManager) {
            ClipboardManager cm = (ClipboardManager) object;
            ClipData clip = ClipData.newPlainText((CharSequence) null, extraString);
            cm.setPrimaryClip(clip);
            // After the clip is set, the copied tip is announced for TalkBack users.
            AccessibilityUtils.sendTalkBackEvent(context, context.getString(R.string.conversation_view_copied_tips));
        }
    }

    /**
     * Used both for web links and for tel: Uris built by the common dialog's call option.
     */
    private static void dialogToSkip(Context context, String urlString) {
        if (urlString == null) {
            LogUtils.warn(TAG, "dialogToSkip -> url is null");
            return;
        }
        // Passes the parsed Uri through HwUtils.convertFileUriToContentUri before the VIEW intent
        // is built.
        Uri uri = HwUtils.convertFileUriToContentUri(context, Uri.parse(urlString));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        HwUtils.setCustBrowserPackageIfNeeded(context, intent);
        // Tags the VIEW intent with this app's package name under the browser's application-id
        // extra.
        intent.putExtra(BROWSER_EXTRA_APPLICATION_ID, context.getPackageName());
        Utils.safeStartActivity(context, intent);
    }

    private static void dialogToTelAddContact(Context context, String number) {
        if ((context == null) || TextUtils.isEmpty(number)) {
            LogUtils.warn(TAG, "dialogToTelAddContact->error params");
            return;
        }

        // Phone counterpart of getAddContactIntent, done inline: the description extra is the tel:
        // Uri string, for example "tel:123".
        final Uri outboundMessage = Uri.fromParts("tel", number, null);
        Intent intent = new Intent(FIRST_DASH, outboundMessage);
        intent.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", outboundMessage.toString());
        intent.putExtra(CUST_FIRST_DASH, true);
        // Falls back to a plain insert intent prefilled only with the phone number when no
        // activity resolves the show-or-create action.
        if (!Utils.isIntentAvailable(context, intent)) {
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        Utils.safeStartActivity(context, intent);

    }

    /**
     * Email variant: the address is put under the Insert.EMAIL key.
     */
    public static void dialogToSaveContact(Context context, String address) {
        dialogToSaveContact(context, address, ContactsContract.Intents.Insert.EMAIL);
    }

    private static void dialogToTelSaveContact(Context context, String number) {
        dialogToSaveContact(context, number, ContactsContract.Intents.Insert.PHONE);
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact or
     * create one; the value goes under whichever Insert key the caller chose, EMAIL or PHONE.
     */
    private static void dialogToSaveContact(Context context, String address, String type) {
        if ((context == null) || TextUtils.isEmpty(address)) {
            LogUtils.warn(TAG, "dialogToSaveContact->error params");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(type, address);
        intent.putExtra("handle_create_new_contact", false);

        Utils.safeStartActivity(context, intent);
    }

    public static HashSet<String> getVipAddreses(Context context) {
        return VipMemberCache.getVipAddressesFromDB(context);
    }

    public static boolean isDeviceUsingRtlLanguage(Context context) {
        if (context == null) {
            LogUtils.warn(TAG, "isDeviceUsingRtlLanguage-> context is null, return false");
            return false;
        }
        return context.getResources().getBoolean(R.bool.device_using_ldrtl);
    }

    /**
     * Lists the actions for one email address and serves as the dialog's click listener; labels
     * and action codes are added in step, so row index i in the dialog is index i in both lists.
     */
    private static class ContactDialogOptions implements DialogInterface.OnClickListener {
        private Context mContext;

        private ArrayList<String> mOptions = new ArrayList<String>();

        /**
         * Action codes parallel to mOptions; the entry at each index is the code for the label at
         * that index.
         */
        private ArrayList<Integer> mCilcks = new ArrayList<Integer>();

        private String mAccountAddress;

        private String mAccountDisplayName;

        private Uri mAccountUri;

        private Uri mContactUri;

        private boolean mNeedsVipOptions;

        private int mCreateType;

        public ContactDialogOptions(Context context, String address, String displayName, Uri accountUri,
                Uri contactUri, boolean needVipOptions, final int createType) {
            mContext = context;
            mAccountAddress = address;
            mAccountDisplayName = displayName;
            mAccountUri = accountUri;
            mContactUri = contactUri;
            mNeedsVipOptions = needVipOptions;
            mCreateType = createType;
            initOptionsAndClicks();
        }

        /**
         * Order is compose, copy, then, except on e-ink, check or add-plus-save, then the VIP
         * option; an unknown, non-VIP address with VIP options gives codes [0, 8, 1, 3, 4].
         */
        private void initOptionsAndClicks() {
            // mOptions and clicks are added in the order
            mOptions.add(mContext.getString(R.string.body_hint_contact));
            mCilcks.add(0);

            mOptions.add(mContext.getString(R.string.contextmenu_copy));
            mCilcks.add(COPY_TEXT);

            // add for einkscreen
            if (HwUtils.isEink()) {
                addVipOptionsIfNeeded();
                return;
            }

            if (mContactUri != null) {
                // set check contact option
                mOptions.add(mContext.getString(R.string.message_check_to_contacts));
                mCilcks.add(CHECK_CONTACT);
            } else {
                // set add to contact option
                mOptions.add(mContext.getString(R.string.message_add_to_contacts));
                mOptions.add(mContext.getString(R.string.message_save_to_contacts));
                mCilcks.add(ADD_CONTACT);
                mCilcks.add(SAVE_CONTACT);
            }

            addVipOptionsIfNeeded();
        }

        private void addVipOptionsIfNeeded() {
            // The VIP lookup runs even when mNeedsVipOptions is false, though its result is used
            // only when it is true.
            boolean isVip = UiVipMember.isVipContact(mContext, mAccountAddress);
            if (mNeedsVipOptions) {
                // set remove or add from VIP option
                if (isVip) {
                    mOptions.add(mContext.getString(R.string.conversation_view_remove_vip_options));
                    mCilcks.add(REM_VIP_OF_HEADER);
                } else {
                    mOptions.add(mContext.getString(R.string.conversation_view_add_vip_options));
                    mCilcks.add(ADD_VIP_OF_HEADER);
                }
            }
        }

        public String[] getOptionsAsArray() {
            return mOptions.toArray(new String[mOptions.size()]);
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            // The clicked row index is turned into an action code through the parallel list.
            final int which = mCilcks.get(i);
            switch (which) {
                case 0:
                    CommonHelper.dialogToComposeMessage(mContext, mAccountAddress, mAccountUri);
                    break;
                case COPY_TEXT:
                    CommonHelper.copyText(mContext, mAccountAddress);
                    break;
                case ADD_CONTACT:
                    CommonHelper.dialogToAddContact(mContext, mAccountAddress, mAccountDisplayName);
                    break;
                case CHECK_CONTACT:
                    CommonHelper.dialogToCheckContact(mContext, mAccountAddress, mAccountDisplayName);
                    break;
                case SAVE_CONTACT:
                    CommonHelper.dialogToSaveContact(mContext, mAccountAddress);
                    break;
                case ADD_VIP_OF_HEADER:
                    // action 1: add the address to the VIP list
                    new UiVipMemberAsyncTask(mContext, null, 1, mAccountAddress,
                            mAccountDisplayName).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    break;
                case REM_VIP_OF_HEADER:
                    // action 2: remove the address from the VIP list
                    new UiVipMemberAsyncTask(mContext, null, 2, mAccountAddress,
                            mAccountDisplayName).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    break;
                default:
                    LogUtils.error(TAG, "ContactDialogOptions->onClick do nothing");
                    break;
            }

            // When the caller supplied a create type, it is reported together with the chosen
            // action code; the default -1 reports nothing.
            if (mCreateType != -1) {
                EmailBigDataReport.reportData(1032, "{CREATE_TYPE:%d,OPTION:%d}", mCreateType, which);
            }
        }
    }

    /**
     * Lists the actions for a web link (type 4) or a phone number (type 3); any other type logs an
     * error and offers only copy.
     */
    private static class CommonDialogOptions implements DialogInterface.OnClickListener {
        private Context mContext;

        private ArrayList<String> mOptions = new ArrayList<String>();

        private ArrayList<Integer> mClicks = new ArrayList<Integer>();

        private String mExtraString;

        private int mCreateType;

        private CommonDialogOptions(Context context, String extraString, final int createType) {
            mContext = context;
            mExtraString = extraString;
            mCreateType = createType;
            initOptionsAndClicks();
        }

        /**
         * Type 3 gives labels call, add, save, copy with codes [7, 1, 3, 8]; type 4 gives open
         * link, copy with codes [6, 8].
         */
        private void initOptionsAndClicks() {
            // mOptions and clicks are added in the order
            if (mCreateType == 4) {
                // web address
                mOptions.add(mContext.getString(R.string.conversation_dialog_open_link));
                mClicks.add(ADD_VIP_OF_CONVERSATION);
            } else if (mCreateType == 3) {
                // telephone number
                mOptions.add(mContext.getString(R.string.conversation_dialog_call));
                mClicks.add(CALL_NUMBER);

                mOptions.add(mContext.getString(R.string.message_add_to_contacts));
                mOptions.add(mContext.getString(R.string.message_save_to_contacts));
                mClicks.add(ADD_CONTACT);
                mClicks.add(SAVE_CONTACT);
            } else {
                LogUtils.error(TAG, "commonDialogOptions->no type add");
            }

            mOptions.add(mContext.getString(R.string.contextmenu_copy));
            mClicks.add(COPY_TEXT);
        }

        private String[] getOptionsAsArray() {
            return mOptions.toArray(new String[mOptions.size()]);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // if the click is null or the which is out of boundary, just return
            if (mClicks == null || which < 0 || which >= mClicks.size()) {
                return;
            }

            int option = mClicks.get(which);
            if (option == COPY_TEXT) {
                copyText(mContext, mExtraString);
            } else if (option == ADD_VIP_OF_CONVERSATION) {
                // The extra string itself is treated as the URL to open.
                dialogToSkip(mContext, mExtraString);
            } else if ((option == CALL_NUMBER) && (mExtraString != null)) {
                // Calling builds a tel: Uri and sends it through the same VIEW path as links, so
                // the system opens its tel: handler rather than placing a call directly.
                Uri numberUri = Uri.fromParts("tel", mExtraString, null);
                dialogToSkip(mContext, numberUri.toString());
            } else if (option == ADD_CONTACT) {
                // Add and save go to the phone variants, since only the phone dialog adds these
                // codes.
                dialogToTelAddContact(mContext, mExtraString);
            } else if (option == SAVE_CONTACT) {
                dialogToTelSaveContact(mContext, mExtraString);
            } else {
                LogUtils.error(TAG, "commonDialogOptions->onClick do nothing");
            }
        }
    }
}
