// Stands in for the AOSP common library (com.android.common.contacts) contact-usage updater: tells
// the contacts provider that the given email addresses were just used (for ranking suggestions).
package com.android.common.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataUsageStatUpdater {
    private final Context context;

    public DataUsageStatUpdater(Context context) {
        this.context = context;
    }

    /** Returns true when at least one contact data row was updated. */
    public boolean updateWithAddress(Collection<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }
        List<String> args = new ArrayList<>(addresses);
        String where = Email.ADDRESS + " IN (" + TextUtils.join(",", java.util.Collections.nCopies(args.size(), "?")) + ")";
        List<String> dataIds = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                new String[] {Email._ID}, where, args.toArray(new String[0]), null)) {
            while (cursor != null && cursor.moveToNext()) {
                dataIds.add(cursor.getString(0));
            }
        }
        if (dataIds.isEmpty()) {
            return false;
        }
        Uri uri = ContactsContract.DataUsageFeedback.FEEDBACK_URI.buildUpon()
                .appendPath(TextUtils.join(",", dataIds))
                .appendQueryParameter(ContactsContract.DataUsageFeedback.USAGE_TYPE,
                        ContactsContract.DataUsageFeedback.USAGE_TYPE_LONG_TEXT)
                .build();
        return context.getContentResolver().update(uri, new ContentValues(), null, null) > 0;
    }
}
