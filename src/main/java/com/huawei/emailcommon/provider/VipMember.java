/*
 * Maps a VIP sender row to and from a Cursor, ContentValues and a Parcel, and adds VIPs in bulk.
 * addVIPs works on a background thread. It reads the account's existing addresses and checks the
 * new ones against them, ignoring case, and against MAX_VIP_COUNT. It then inserts the accepted
 * rows in one bulkInsert and posts the outcome to the callback on the main thread.
 */
package com.huawei.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** A VIP sender of an account: a row of the VipMember table. */
public class VipMember extends EmailContent implements Parcelable {
    /**
     * Rows live under the vipmember path of the shared email content URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/vipmember");
    /** The most VIPs kept. */
    public static final int MAX_VIP_COUNT = 100;

    /**
     * The id of the account the VIP belongs to; addVIPs queries and inserts by it.
     */
    public long mAccountKey;
    public String mEmailAddress;
    public String mDisplayName;

    /** Told on the main thread when an add goes past the limit or repeats a VIP. */
    public interface AddVipsCallback {
        void addVipOverMax();

        void tryToAddDuplicateVip();
    }

    public VipMember() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Reads columns by position: id, accountKey, emailAddress, displayName. The cursor's
     * projection must list them in that order.
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mAccountKey = cursor.getLong(1);
        mEmailAddress = cursor.getString(2);
        mDisplayName = cursor.getString(3);
    }

    /**
     * mId is not written, so these values suit an insert where the provider assigns the id.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("accountKey", mAccountKey);
        values.put("emailAddress", mEmailAddress);
        values.put("displayName", mDisplayName);
        return values;
    }

    /**
     * Adds the addresses as VIPs of the account, in the background. Addresses that are VIPs
     * already are skipped; past MAX_VIP_COUNT nothing more is added.
     */
    public static void addVIPs(final Context context, final long accountId,
            final List<Address> addresses, final AddVipsCallback callback) {
        final Context appContext = context.getApplicationContext();
        // Created on the caller's thread but bound to the main looper, so callback methods always
        // run on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        EmailAsyncTask.runAsyncParallel(() -> {
            HashSet<String> existing = new HashSet<String>();
            try (Cursor c = appContext.getContentResolver().query(CONTENT_URI,
                    new String[] {"emailAddress"}, "accountKey=?",
                    new String[] {String.valueOf(accountId)}, null)) {
                while (c != null && c.moveToNext()) {
                    if (c.getString(0) != null) {
                        existing.add(c.getString(0).toLowerCase(Locale.ENGLISH));
                    }
                }
            }
            boolean duplicate = false;
            boolean overMax = false;
            ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
            for (Address address : addresses) {
                String email = address.getAddress();
                // HashSet.add returns false for an address already present, including one repeated
                // earlier in the same list. That address is marked duplicate and skipped.
                if (email == null || !existing.add(email.toLowerCase(Locale.ENGLISH))) {
                    duplicate = true;
                    continue;
                }
                // The count includes the address just added. With 99 stored VIPs, the first new
                // address makes 100 and is kept. The next makes 101, sets overMax and stops the
                // loop, so later addresses are never checked.
                if (existing.size() > MAX_VIP_COUNT) {
                    overMax = true;
                    break;
                }
                VipMember member = new VipMember();
                member.mAccountKey = accountId;
                member.mEmailAddress = email;
                member.mDisplayName = address.getPersonal();
                rows.add(member.toContentValues());
            }
            // No insert is made when every address was skipped.
            if (!rows.isEmpty()) {
                appContext.getContentResolver().bulkInsert(CONTENT_URI, rows.toArray(new ContentValues[0]));
            }
            // Copied into final locals so the posted lambda can read them.
            final boolean wasDuplicate = duplicate;
            final boolean wasOverMax = overMax;
            if (callback != null) {
                // Both callbacks can fire for one call, with the over-limit one first.
                main.post(() -> {
                    if (wasOverMax) {
                        callback.addVipOverMax();
                    }
                    if (wasDuplicate) {
                        callback.tryToAddDuplicateVip();
                    }
                });
            }
        });
    }

    /**
     * Reads fields in the order writeToParcel writes them: id, account key, address, display name.
     */
    public static final Parcelable.Creator<VipMember> CREATOR = new Parcelable.Creator<VipMember>() {
        @Override
        public VipMember createFromParcel(Parcel in) {
            VipMember member = new VipMember();
            member.mId = in.readLong();
            member.mAccountKey = in.readLong();
            member.mEmailAddress = in.readString();
            member.mDisplayName = in.readString();
            return member;
        }

        @Override
        public VipMember[] newArray(int size) {
            return new VipMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing this order requires the same change in CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mAccountKey);
        dest.writeString(mEmailAddress);
        dest.writeString(mDisplayName);
    }
}
