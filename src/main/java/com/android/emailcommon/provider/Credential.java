/*
 * Maps one row of the Credential table to fields and back. restore finds each column by name in
 * the cursor, and toContentValues writes the same four columns without the id. EmailContent's save
 * and update then use CONTENT_URI as the table address.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** A row of the Credential table: the OAuth tokens of a HostAuth. */
public class Credential extends EmailContent {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/credential");

    public String mProviderId;
    public String mAccessToken;
    public String mRefreshToken;
    public long mExpiration;

    public Credential() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        // Columns are looked up by name, so unlike the positional restore methods of the other row
        // classes, any projection order works here. A missing column throws
        // IllegalArgumentException from getColumnIndexOrThrow.
        mId = c.getLong(c.getColumnIndexOrThrow(RECORD_ID));
        mProviderId = c.getString(c.getColumnIndexOrThrow("provider"));
        mAccessToken = c.getString(c.getColumnIndexOrThrow("accessToken"));
        mRefreshToken = c.getString(c.getColumnIndexOrThrow("refreshToken"));
        mExpiration = c.getLong(c.getColumnIndexOrThrow("expiration"));
    }

    @Override
    public ContentValues toContentValues() {
        // The id is left out so the same values serve both an insert, where the provider assigns
        // the id, and an update addressed by the row URI.
        ContentValues v = new ContentValues();
        v.put("provider", mProviderId);
        v.put("accessToken", mAccessToken);
        v.put("refreshToken", mRefreshToken);
        v.put("expiration", mExpiration);
        return v;
    }
}
