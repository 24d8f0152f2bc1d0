package com.android.exchange.eas;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.android.baseutils.LogUtils;

/**
 * Contacts data of Exchange accounts in the contacts provider. A raw contact keeps the server id
 * of its contacts folder in SYNC1.
 */
public final class EasSyncContacts {
    private static final String ACCOUNT_TYPE = "com.android.email.exchange";

    private EasSyncContacts() {
    }

    /** Deletes the account's contacts that came from the folder with this server id. */
    public static void wipeContactsWithServerId(Context context, String emailAddress, String serverId) {
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        int count = context.getContentResolver().delete(uri,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SYNC1 + "=?",
                new String[] {emailAddress, ACCOUNT_TYPE, serverId});
        LogUtils.info("EasSyncContacts", "Wiped %d contacts of folder %s", count, serverId);
    }
}
