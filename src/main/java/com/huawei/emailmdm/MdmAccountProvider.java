/*
 * Exposes per-account MDM policy to other apps through a ContentProvider. query returns one-row
 * cursors for calendar or contacts sync values, for whether an account was added by MDM, and for
 * forced S/MIME or a forced certificate alias. update stores a sync value and switches automatic
 * sync for the matching Exchange account, and delete clears the account's policy store. The
 * address always comes from the "key_email_address" query parameter, and the sync and delete paths
 * use the "eas" protocol store.
 */
package com.huawei.emailmdm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SecureUriUtils;

import java.util.Locale;

public class MdmAccountProvider extends ContentProvider {
    /**
     * Key read from the ContentValues in update; the value must be present as an integer, because
     * it is unboxed into an int.
     */
    private static final String COLUMN_SYNC_VALUE = "syncValue";

    private static final String COLUMN_FORCE_SMIME = "force_smime";

    private static final String COLUMN_FORCE_CERT_ALIAS = "force_alias";

    private static final String AUTHORITY = "com.android.email.huawei.mdm.provider";

    private static final int QUERY_CALENDAR_SYNC = 0;

    private static final int QUERY_CONTACTS_SYNC = 1;

    private static final int QUERY_ACCOUNT_EXIST = 2;

    private static final int DELETE_ACCOUNT = 100;

    private static final int QUERY_FORCE_CERT_ALIAS = 200;

    private static final int QUERY_FORCE_SMIME = 201;

    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "syncCalendar", QUERY_CALENDAR_SYNC);
        mUriMatcher.addURI(AUTHORITY, "syncContacts", QUERY_CONTACTS_SYNC);
        mUriMatcher.addURI(AUTHORITY, "accountAdded", QUERY_ACCOUNT_EXIST);
        mUriMatcher.addURI(AUTHORITY, "etsDelete", DELETE_ACCOUNT);
        // '#' matches one numeric path segment, which getId reads as the flag.
        mUriMatcher.addURI(AUTHORITY, "alias/#", QUERY_FORCE_CERT_ALIAS);
        mUriMatcher.addURI(AUTHORITY, "smime/#", QUERY_FORCE_SMIME);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Inserts are ignored and always answered with Uri.EMPTY.
        return Uri.EMPTY;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        LogUtils.info("MdmAccountProvider", "query");
        int match = mUriMatcher.match(uri);
        String emailAddress = SecureUriUtils.getQueryParameter(uri, "key_email_address");
        // An address and a projection are required for every match, even the alias and S/MIME ones
        // that replace the projection.
        if (TextUtils.isEmpty(emailAddress) || projection == null) {
            return null;
        }
        String accountId;
        switch (match) {
            case QUERY_CALENDAR_SYNC:
            case QUERY_CONTACTS_SYNC:
                return processSyncContacts(match, emailAddress, projection);

            case QUERY_ACCOUNT_EXIST:
                return processAccountAdded(emailAddress, projection);

            case QUERY_FORCE_CERT_ALIAS:
                // The first selection argument, when present, overrides the address as the account
                // key; selectionArgs {"7"} gives "7".
                accountId = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : emailAddress;
                if (TextUtils.isEmpty(accountId)) {
                    return null;
                } else {
                    // The caller's projection is replaced by one fixed column.
                    projection = new String[] {COLUMN_FORCE_CERT_ALIAS};
                    String alias = MdmPolicyManager.getInstance().getForceCertificateAlias(getContext(), accountId,
                            getId(uri));
                    MatrixCursor cursor = new MatrixCursor(projection);
                    cursor.addRow(new String[] {alias});
                    return cursor;
                }
            case QUERY_FORCE_SMIME:
                accountId = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0] : emailAddress;
                if (TextUtils.isEmpty(accountId)) {
                    return null;
                } else {
                    projection = new String[] {COLUMN_FORCE_SMIME};
                    boolean isForce = MdmPolicyManager.getInstance().isForceSmime(getContext(), accountId, getId(uri));
                    MatrixCursor cursor = new MatrixCursor(projection);
                    // The boolean is returned as the string "true" or "false".
                    cursor.addRow(new String[] {Boolean.toString(isForce)});
                    return cursor;
                }
            default:
                return null;
        }
    }

    /**
     * Process for syncCalendar and syncContacts
     */
    public MatrixCursor processSyncContacts(int select, String emailAddress, String [] projection) {
        int type;
        // get creates and caches a store when none exists, so an unknown address still gets a
        // cache entry and the default value 1.
        MdmAccountPolicyPreferences preferences = MdmAccountPolicyPreferences.get(getContext(),
                emailAddress, "eas");
        if (select == QUERY_CALENDAR_SYNC) {
            type = preferences.getCalendarSyncValue();
        } else {
            type = preferences.getContactsSyncValue();
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        // MatrixCursor.addRow needs exactly one value per column, so the projection must name
        // exactly one column.
        cursor.addRow(new String[] { String.valueOf(type) });
        return cursor;
    }

    /**
     * Process for accountAdded
     */
    public MatrixCursor processAccountAdded(String emailAddress, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The "eas" store is checked first, then "imap-pop3"; both lookups cache a store for the
        // address.
        if (MdmAccountPolicyPreferences.get(getContext(), emailAddress, "eas")
                .isAccountAddedByMdm()) {
           cursor.addRow(new String[] { "true" });
       } else if (MdmAccountPolicyPreferences.get(getContext(), emailAddress, "imap-pop3")
                .isAccountAddedByMdm()) {
           cursor.addRow(new String[] { "true" });
        } else {
           cursor.addRow(new String[] { "false" });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        LogUtils.info("MdmAccountProvider", "update");
        int match = mUriMatcher.match(uri);
        // Only the two sync URIs can be updated; every other URI returns 0.
        if (match != QUERY_CALENDAR_SYNC && match != QUERY_CONTACTS_SYNC) {
            return 0;
        }
        String emailAddress = SecureUriUtils.getQueryParameter(uri, "key_email_address");
        if (!TextUtils.isEmpty(emailAddress)) {
            MdmAccountPolicyPreferences preferences = MdmAccountPolicyPreferences.get(getContext(),
                    emailAddress, "eas");
            // Changes apply only to accounts added by MDM; any other account returns 0 and nothing
            // is stored.
            if (preferences.isAccountAddedByMdm()) {
                int syncValue = values.getAsInteger(COLUMN_SYNC_VALUE);
                // The address is matched against Exchange accounts so the Account uses the stored
                // capitalisation.
                Account account = new Account(getRealEmailAddress(emailAddress),
                        "com.android.email.exchange");
                if (match == QUERY_CALENDAR_SYNC) {
                    preferences.setCalendarSyncValue(syncValue);
                    // Values 1 and 2 turn automatic sync on, and any other value turns it off; 0
                    // gives false.
                    ContentResolver.setSyncAutomatically(account, "com.android.calendar",
                            syncValue == 1 || syncValue == 2);
                } else {
                    preferences.setContactsSyncValue(syncValue);
                    ContentResolver.setSyncAutomatically(account, "com.android.contacts",
                            syncValue == 1 || syncValue == 2);
                }

                return 1;
            }
        }

        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        if (match == DELETE_ACCOUNT) {
            String emailAddress = SecureUriUtils.getQueryParameter(uri, "key_email_address");
            if (!TextUtils.isEmpty(emailAddress)) {
                // clear checks on its own whether the account was added by MDM, so 1 is returned
                // whenever an address is given, even if nothing was cleared.
                MdmAccountPolicyPreferences.clear(emailAddress, "eas");
                LogUtils.info("MdmAccountProvider", "delete");
                return 1;
            }
        }
        return 0;
    }

    private String getRealEmailAddress(String emailAddress) {
        // Matching ignores case; when no Exchange account matches, the given address is returned
        // unchanged.
        String lowerAddress = emailAddress.toLowerCase(Locale.ENGLISH);
        for (Account account : AccountManager.get(getContext()).getAccountsByType(
                "com.android.email.exchange")) {
            if (lowerAddress.equals(account.name.toLowerCase(Locale.ENGLISH))) {
                LogUtils.info("MdmAccountProvider", "getRealEmailAddress, account.name=  "
                        + HwUtils.convertAddress(account.name));
                return account.name;
            }
        }
        LogUtils.warn("MdmAccountProvider",
                "the account is not login:" + HwUtils.convertAddress(emailAddress));
        return emailAddress;
    }

    private int getId(Uri contentUri) {
        // The last path segment is the number matched by '#' in the alias and smime URIs.
        String id = contentUri.getLastPathSegment();
        return HwUtils.parseInt(id, 0);
    }
}
