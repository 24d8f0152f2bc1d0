/*
 * Models one VIP address row of an email content provider. Static helpers query, count, insert and
 * delete those rows through the ContentResolver. Addresses are lower-cased with Locale.ENGLISH
 * before each lookup, delete and insert, so matches ignore case for rows saved through
 * saveUiVipMember. Saving checks a member cap and a duplicate lookup before inserting under one
 * fixed account key. Instances come either from a cursor row holding the projection's columns or
 * from a Parcel, read in the order writeToParcel writes.
 */
package com.huawei.mail.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UiVipMember implements Parcelable {

    /**
     * Both createFromParcel variants call the same constructor, which does not use the class
     * loader.
     */
    public static final Parcelable.ClassLoaderCreator<UiVipMember> CREATOR =
            new Parcelable.ClassLoaderCreator<UiVipMember>() {

                public UiVipMember createFromParcel(Parcel in, ClassLoader loader) {
                    return new UiVipMember(in, loader);
                }

                public UiVipMember createFromParcel(Parcel in) {
                    return new UiVipMember(in, null);
                }

                public UiVipMember[] newArray(int size) {
                    return new UiVipMember[size];
                }
            };

    public static final Uri UI_CONTENT_URI =
            Uri.parse("content://com.android.email.provider/uivipmember");
    /**
     * findUiVipMemberByAddress queries with this projection, and the cursor constructor looks up
     * each of these column names.
     */
    static final String[] UI_VIP_MEMBER_PROJECTIONS = new String[]{"_id", "accountKey",
            "emailAddress", "displayName", "uri",
            "notify_uri"};
    private long mId;
    private long mAccountKey;
    private String mAddress;
    private String mDisplayName;
    private Uri mUri;
    private Uri mNotifyUri;

    /**
     * Columns are found by name, so their order in the projection does not matter. Both URI
     * columns go through Utils.getValidUri rather than Uri.parse.
     */
    public UiVipMember(Cursor cursor) {
        this.mId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.mAccountKey = cursor.getLong(cursor.getColumnIndex("accountKey"));
        this.mAddress = cursor.getString(cursor.getColumnIndex("emailAddress"));
        this.mDisplayName = cursor.getString(cursor.getColumnIndex("displayName"));
        this.mUri = Utils.getValidUri(cursor.getString(cursor.getColumnIndex("uri")));
        this.mNotifyUri = Utils.getValidUri(cursor.getString(cursor.getColumnIndex("notify_uri")));
    }

    /**
     * Must read in exactly the order writeToParcel writes: two longs, two strings, then two Uris.
     * Passing null to readParcelable uses the default class loader.
     */
    public UiVipMember(Parcel in, ClassLoader loader) {
        this.mId = in.readLong();
        this.mAccountKey = in.readLong();
        this.mAddress = in.readString();
        this.mDisplayName = in.readString();
        this.mUri = ((Uri) in.readParcelable(null));
        this.mNotifyUri = ((Uri) in.readParcelable(null));
    }

    public static UiVipMember findUiVipMemberByAddress(Context context, String address) {
        Cursor cursor = null;
        if ((context == null) || (TextUtils.isEmpty(address))) {
            LogUtils.warn("UiVipMember", "findUiVipMemberByAddress->param is null");
            return null;
        }
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, for example the
        // Turkish dotted and dotless i.
        address = address.toLowerCase(Locale.ENGLISH);
        try {
            cursor = context.getContentResolver()
                    .query(UI_CONTENT_URI, UI_VIP_MEMBER_PROJECTIONS,
                            "emailAddress = ?", new String[]{address}, null);
            // When several rows share the address, only the first row returned is used.
            if ((cursor != null) && (cursor.moveToFirst())) {
                return new UiVipMember(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int deleteUiVipMemberByAddress(Context context, String address) {
        if ((context == null) || (TextUtils.isEmpty(address))) {
            LogUtils.warn("UiVipMember", "deleteUiVipMemberByAddress->param is null");
            return 0;
        }
        address = address.toLowerCase(Locale.ENGLISH);
        LogUtils.debug("UiVipMember", "deleteUiVipMemberByAddress->uivipmember delete, address:" + HwUtils.convertAddress(address));
        // Returns the number of rows deleted. This is 0 when nothing matched, and also when the
        // parameters were rejected above.
        return context.getContentResolver().delete(UI_CONTENT_URI, "emailAddress = ?", new String[]{address});
    }

    public static Uri saveUiVipMember(Context context, String address, String displayName) {
        if ((context == null) || (TextUtils.isEmpty(address))) {
            LogUtils.warn("UiVipMember", "saveUiVipMember->param is null");
            return null;
        }
        address = address.toLowerCase(Locale.ENGLISH);
        // VIP members are stored under a single shared account key
        if (getMembersCountByAccountId(context, 1152921504606846976L) >= 50) {
            HwUtils.showToastShort(context, R.string.can_not_add_vip_over_100_toast);
            return null;
        }
        // A duplicate also returns null, but shows no toast. So the toast is the only sign that
        // tells the cap apart from a duplicate.
        if (findUiVipMemberByAddress(context, address) != null) {
            LogUtils.warn("UiVipMember", "saveUiVipMember->vip member already has");
            return null;
        }
        ContentValues cv = new ContentValues();
        // Uses the same key that the cap check counts by, so every saved member counts toward the
        // limit.
        cv.put("accountKey", Long.valueOf(1152921504606846976L));
        cv.put("emailAddress", address);
        cv.put("displayName", displayName);
        LogUtils.debug("UiVipMember", "saveUiVipMember->vipmember insert, cv.size:" + cv.size());
        return context.getContentResolver().insert(UI_CONTENT_URI, cv);
    }

    /**
     * Counts by fetching only _id and taking the cursor's row count. Unlike the other helpers it
     * does not check context, so callers must pass a non-null one. A null cursor and an empty
     * result both return 0.
     */
    public static int getMembersCountByAccountId(Context context,long accountKey) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UI_CONTENT_URI,
                    new String[]{"_id"},
                    "accountKey=?", new String[]{String.valueOf(accountKey)},null);
            if ((cursor == null) || (cursor.getCount() == 0)) {
                LogUtils.warn("UiVipMember", "getMembersCountByAccountId->no count");
                return 0;
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null context makes findUiVipMemberByAddress return null, so this returns false.
     */
    public static boolean isVipContact(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        UiVipMember vipMember = findUiVipMemberByAddress(context, address);
        LogUtils.debug("UiVipMember", "addVipSetting->isVipContact->vipMember:" + vipMember);
        return vipMember != null;
    }

    /**
     * Has no selection, so it lists addresses from every account key. It never returns null: a
     * null context or a null cursor gives an empty list.
     */
    public static List<String> getVipList(Context context) {
        List<String> vipList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (context != null) {
                cursor = context.getContentResolver()
                        .query(UI_CONTENT_URI,
                                new String[]{"emailAddress"}, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Index 0 is emailAddress, the only projected column.
                        String address = cursor.getString(0);
                        vipList.add(address);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vipList;
    }

    public Uri getUri() {
        return mUri;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeLong(this.mAccountKey);
        dest.writeString(this.mAddress);
        dest.writeString(this.mDisplayName);
        dest.writeParcelable(this.mUri, 0);
        dest.writeParcelable(this.mNotifyUri, 0);
    }
}
