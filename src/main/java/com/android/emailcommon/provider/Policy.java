/*
 * Holds one account's device policy as public fields and converts it between four forms: a
 * database cursor, ContentValues, a Bundle keyed by column name, and a Parcel. The conversions
 * shown all pass through the Bundle. restore() collects cursor columns into a Bundle for
 * fromValues(), while toContentValues() and writeToParcel() start from toBundle(). Fixed positions
 * in COLUMNS tie these methods together, so adding or moving a column means changing fromValues(),
 * toBundle() and restore() together, and keeping the ints, booleans and strings at the indices
 * they assume.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** A row of the Policy table: the device rules an Exchange server sets for an account. */
public final class Policy extends EmailContent implements Parcelable {
    /**
     * Table URI formed by appending "/policy" to the provider's base URI; both the constructor and
     * restore() set it as mBaseUri.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");

    public static final int PASSWORD_MODE_NONE = 0;
    public static final int PASSWORD_MODE_SIMPLE = 1;
    public static final int PASSWORD_MODE_STRONG = 2;

    /** The columns of the table; restore(), toContentValues() and the parcel follow this order. */
    private static final String[] COLUMNS = { "passwordMode", "passwordMinLength",
            "passwordExpirationDays", "passwordHistory", "passwordComplexChars",
            "passwordMaxFails", "maxScreenLockTime", "requireRemoteWipe", "requireEncryption",
            "requireEncryptionExternal", "requireManualSyncRoaming", "dontAllowCamera",
            "dontAllowAttachments", "dontAllowHtml", "maxAttachmentSize",
            "maxTextTruncationSize", "maxHTMLTruncationSize", "maxEmailLookback",
            "maxCalendarLookback", "passwordRecoveryEnabled", "dontAllowSimpleDevicePassword",
            "protocolPoliciesEnforced", "protocolPoliciesUnsupported" };
    /**
     * Row id at position 0, then COLUMNS in order, so COLUMNS[i] is cursor column i + 1, which
     * restore() reads by position.
     */
    private static final String[] CONTENT_PROJECTION;

    static {
        CONTENT_PROJECTION = new String[COLUMNS.length + 1];
        CONTENT_PROJECTION[0] = RECORD_ID;
        System.arraycopy(COLUMNS, 0, CONTENT_PROJECTION, 1, COLUMNS.length);
    }

    /**
     * Reads the id and then the Bundle, the order writeToParcel() writes them; the Bundle reaches
     * the fields through fromValues().
     */
    public static final Creator<Policy> CREATOR = new Creator<Policy>() {
        public Policy createFromParcel(Parcel in) {
            Policy policy = new Policy();
            policy.mId = in.readLong();
            policy.fromValues(in.readBundle(Policy.class.getClassLoader()));
            return policy;
        }

        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordExpirationDays;
    public int mPasswordHistory;
    public int mPasswordComplexChars;
    public int mPasswordMaxFails;
    public int mMaxScreenLockTime;
    public boolean mRequireRemoteWipe;
    public boolean mRequireEncryption;
    public boolean mRequireEncryptionExternal;
    public boolean mRequireManualSyncWhenRoaming;
    public boolean mDontAllowCamera;
    public boolean mDontAllowAttachments;
    public boolean mDontAllowHtml;
    public int mMaxAttachmentSize;
    public int mMaxTextTruncationSize;
    public int mMaxHtmlTruncationSize;
    public int mMaxEmailLookback;
    public int mMaxCalendarLookback;
    public boolean mPasswordRecoveryEnabled;
    public boolean mDontAllowSimpleDevicePassword;
    public String mProtocolPoliciesEnforced;
    public String mProtocolPoliciesUnsupported;

    /**
     * Only the base URI is set; every policy field keeps its Java default of 0, false or null.
     */
    public Policy() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Passes CONTENT_PROJECTION, the column order restore() reads by index.
     */
    public static Policy restorePolicyWithId(Context context, long id) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** A policy from a bundle keyed by the column names, as the Exchange service sends it. */
    public static Policy restoreBundleToPolicy(Bundle bundle) {
        // A null bundle gives null rather than an empty policy; in a non-null bundle, missing keys
        // read as 0, false or null through the Bundle getters.
        if (bundle == null) {
            return null;
        }
        Policy policy = new Policy();
        policy.fromValues(bundle);
        return policy;
    }

    /**
     * The Bundle must be non-null. Absent keys give Bundle defaults, so a partial bundle yields
     * zeros and false rather than an error.
     */
    private void fromValues(Bundle b) {
        mPasswordMode = b.getInt(COLUMNS[0]);
        mPasswordMinLength = b.getInt(COLUMNS[1]);
        mPasswordExpirationDays = b.getInt(COLUMNS[2]);
        mPasswordHistory = b.getInt(COLUMNS[3]);
        mPasswordComplexChars = b.getInt(COLUMNS[4]);
        mPasswordMaxFails = b.getInt(COLUMNS[5]);
        mMaxScreenLockTime = b.getInt(COLUMNS[6]);
        mRequireRemoteWipe = b.getBoolean(COLUMNS[7]);
        mRequireEncryption = b.getBoolean(COLUMNS[8]);
        mRequireEncryptionExternal = b.getBoolean(COLUMNS[9]);
        mRequireManualSyncWhenRoaming = b.getBoolean(COLUMNS[10]);
        mDontAllowCamera = b.getBoolean(COLUMNS[11]);
        mDontAllowAttachments = b.getBoolean(COLUMNS[12]);
        mDontAllowHtml = b.getBoolean(COLUMNS[13]);
        mMaxAttachmentSize = b.getInt(COLUMNS[14]);
        mMaxTextTruncationSize = b.getInt(COLUMNS[15]);
        mMaxHtmlTruncationSize = b.getInt(COLUMNS[16]);
        mMaxEmailLookback = b.getInt(COLUMNS[17]);
        mMaxCalendarLookback = b.getInt(COLUMNS[18]);
        mPasswordRecoveryEnabled = b.getBoolean(COLUMNS[19]);
        mDontAllowSimpleDevicePassword = b.getBoolean(COLUMNS[20]);
        mProtocolPoliciesEnforced = b.getString(COLUMNS[21]);
        mProtocolPoliciesUnsupported = b.getString(COLUMNS[22]);
    }

    /**
     * Three loops whose start offsets must match COLUMNS: seven ints at 0 to 6, seven flags from
     * 7, five sizes from 14, then indices 19 to 22 one by one. For example flags[0] lands at
     * COLUMNS[7], "requireRemoteWipe", and sizes[4] at COLUMNS[18], "maxCalendarLookback". All 23
     * keys are written, with null strings kept.
     */
    private Bundle toBundle() {
        Bundle b = new Bundle();
        int[] ints = { mPasswordMode, mPasswordMinLength, mPasswordExpirationDays,
                mPasswordHistory, mPasswordComplexChars, mPasswordMaxFails, mMaxScreenLockTime };
        for (int i = 0; i < ints.length; i++) {
            b.putInt(COLUMNS[i], ints[i]);
        }
        boolean[] flags = { mRequireRemoteWipe, mRequireEncryption, mRequireEncryptionExternal,
                mRequireManualSyncWhenRoaming, mDontAllowCamera, mDontAllowAttachments,
                mDontAllowHtml };
        for (int i = 0; i < flags.length; i++) {
            b.putBoolean(COLUMNS[7 + i], flags[i]);
        }
        int[] sizes = { mMaxAttachmentSize, mMaxTextTruncationSize, mMaxHtmlTruncationSize,
                mMaxEmailLookback, mMaxCalendarLookback };
        for (int i = 0; i < sizes.length; i++) {
            b.putInt(COLUMNS[14 + i], sizes[i]);
        }
        b.putBoolean(COLUMNS[19], mPasswordRecoveryEnabled);
        b.putBoolean(COLUMNS[20], mDontAllowSimpleDevicePassword);
        b.putString(COLUMNS[21], mProtocolPoliciesEnforced);
        b.putString(COLUMNS[22], mProtocolPoliciesUnsupported);
        return b;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        Bundle b = new Bundle();
        for (int i = 0; i < COLUMNS.length; i++) {
            int col = i + 1;
            // Picks the reader by COLUMNS index, using cursor column i + 1 past the id: 21 and 22
            // are strings, 7 to 13 and 19 are integer flags where only 1 is true, 20 is text, the
            // rest ints. For example i = 8 reads cursor column 9, and a stored 2 gives false.
            if (i >= 21) {
                b.putString(COLUMNS[i], c.getString(col));
            } else if ((i >= 7 && i <= 13) || i == 19) {
                b.putBoolean(COLUMNS[i], c.getInt(col) == 1);
            } else if (i == 20) {
                // Stored as text by the schema.
                b.putBoolean(COLUMNS[i], "1".equals(c.getString(col)));
            } else {
                b.putInt(COLUMNS[i], c.getInt(col));
            }
        }
        // Cursor, Bundle and Parcel input all reach the fields through this one mapping.
        fromValues(b);
    }

    @Override
    public ContentValues toContentValues() {
        // Converts by runtime type: booleans become 1 or 0, ints stay ints, and anything else goes
        // in as a String. A null string fails both instanceof tests, so it reaches the last branch
        // and is stored as null.
        Bundle b = toBundle();
        ContentValues v = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            Object o = b.get(COLUMNS[i]);
            if (o instanceof Boolean) {
                v.put(COLUMNS[i], ((Boolean) o) ? 1 : 0);
            } else if (o instanceof Integer) {
                v.put(COLUMNS[i], (Integer) o);
            } else {
                v.put(COLUMNS[i], (String) o);
            }
        }
        return v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id first, then the Bundle; CREATOR reads them back in that order.
        dest.writeLong(mId);
        dest.writeBundle(toBundle());
    }
}
