/*
 * Models one row of the email provider's account table and converts it between three forms. A
 * Cursor row is read through CONTENT_PROJECTION by restore(), toContentValues() builds
 * ContentValues for inserts and updates, and a Parcel is written and read in one fixed field
 * order. Linked HostAuth and Policy rows are held as key fields plus transient objects, which the
 * getOrCreate methods and getAccountPolicy() load lazily. save() inserts any new HostAuth rows and
 * the account in one provider batch, so the account row receives the new keys. Static helpers
 * query the provider for the default account, addresses, message owners, outboxes and security
 * holds, and several settings are packed as bits in mFlags.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.provider.AccountHelper;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class Account extends EmailContent implements EmailContent.AccountColumns, Parcelable {
    /**
     * Same value that both constructors' paths give mSyncInterval by default and that
     * getActualSyncInterval() returns when the manual-in-roaming rule applies.
     */
    public static final int CHECK_INTERVAL_NEVER = -1;
    /**
     * Bit tested by isSecurityHold() and cleared by clearSecurityHoldOnAllAccounts(); both of
     * those methods use the literal 0x20 rather than this constant.
     */
    public static final int FLAGS_SECURITY_HOLD = 0x20;
    public static final int FLAGS_BACKGROUND_ATTACHMENTS = 0x100;
    /** Index of hostAuthKeyRecv in CONTENT_PROJECTION. */
    public static final int CONTENT_HOST_AUTH_KEY_RECV_COLUMN = 6;
    /**
     * Read by position in getDefaultAccountIdEx(): column 0 must stay _id and column 1 must stay
     * isDefault.
     */
    private static final String[] ID_ISDEFAULT_PROJECTION = { "_id", "isDefault" };
    /**
     * Read by position: isSecurityHold() takes column 1 (flags), and
     * clearSecurityHoldOnAllAccounts() takes columns 0, 1 and 2.
     */
    static final String[] ACCOUNT_FLAGS_PROJECTION = new String[] { "_id", "flags",
            "emailAddress" };

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");
    /**
     * Parcelable factory. Every account is rebuilt through the Account(Parcel) constructor, which
     * must read fields in the order writeToParcel() writes them.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * The order is a contract with restore(), which reads each column by a fixed index from 0 to
     * 35, and with CONTENT_HOST_AUTH_KEY_RECV_COLUMN. Inserting a column anywhere but the end
     * shifts every later index.
     */
    public static final String[] CONTENT_PROJECTION = { "_id", "displayName", "emailAddress",
            "syncKey", "syncLookback", "syncInterval", "hostAuthKeyRecv", "hostAuthKeySend",
            "flags", "compatibilityUuid", "senderName", "ringtoneUri", "protocolVersion",
            "newMessageCount", "securitySyncKey", "signature", "policyKey", "pingDuration", "isDefault",
            "calendarLookback", "peakSyncInterval", "peakSyncStartTimeHour", "peakSyncStartTimeMinute",
            "peakSyncEndTimeHour", "peakSyncEndTimeMinute", "peakSyncDays", "peakSyncEnabled",
            "isPeakDuration", "downloadLimit", "syncLimit", "isManualSyncInRoaming",
            "signCertAlias", "signingAlgorithm", "encryptCertAlias", "encryptionAlgorithm", "isValidated" };

    /**
     * Returned by getNotifierUri(). It is built on CONTENT_NOTIFIER_URI, not on CONTENT_URI, so it
     * differs from the URI used for queries.
     */
    private static final Uri NOTIFIER_URI = Uri.parse(CONTENT_NOTIFIER_URI + "/account");
    public String mCompatibilityUuid;
    public String mDisplayName;
    public String mEmailAddress;
    public int mFlags;
    public int mNewMessageCount;
    public boolean mIsDefault;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    /**
     * Not a column. Only mHostAuthKeyRecv links the stored row to its HostAuth. save() inserts
     * this object when it is non-null, and writeToParcel() sends it after a presence byte.
     */
    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;
    public String mSignature;
    public String mProtocolVersion;
    public String mSecuritySyncKey;
    public long mPingDuration;
    public String mSyncKey;
    public int mSyncLookback;
    public int mCalendarLookBack;
    /**
     * Starts at -1, the value of CHECK_INTERVAL_NEVER. It is read directly only by
     * getSyncInterval(); getActualSyncInterval() may replace it.
     */
    private int mSyncInterval;
    /**
     * Evaluated once, when the class loads. Only a property value equal to "true", ignoring case,
     * turns on the roaming check in getActualSyncInterval(). "false" is passed as the fallback
     * value.
     */
    private static final boolean SUPPORT_MANUAL_IN_ROAMING_POLICY = "true"
            .equalsIgnoreCase((String) HwUtility.operateSystemPropertiesString(
            "ro.config.email_manual_roam", "false", "get"));
    private boolean mIsManualSyncInRoaming;
    public String mSenderName;
    private boolean mIsValidated;
    private int mPeakSyncInterval;
    private int mPeakSyncStartTimeHour;
    private int mPeakSyncStartTimeMinute;
    private int mPeakSyncEndTimeHour;
    private int mPeakSyncEndTimeMinute;
    private String mPeakSyncDays;
    private int mPeakSyncEnabled;
    /**
     * Persisted under the column name isPeakDuration. getActualSyncInterval() treats a value of 1
     * as the switch that selects mPeakSyncInterval.
     */
    private int mPeakSyncDuration;
    private int mSyncLimit;
    private long mDownloadLimit;
    private String mSignCertAlias;
    private String mSigningAlgorithm;
    /**
     * Persisted under the column name encryptCertAlias and exposed through getEncryptKeyAlias().
     */
    private String mEncCertAlias;
    private String mEncryptionAlgorithm;
    @Deprecated
    private String mRingtoneUri;
    public long mPolicyKey;
    /**
     * Cached by getAccountPolicy() and never written by toContentValues(). save() inspects it when
     * deciding whether to take the single-insert path.
     */
    public transient Policy mPolicy;

    public int describeContents() {
        return 0;
    }

    /**
     * Fresh, unsaved account with default settings. The peak window defaults to 8:00 through 17:00
     * with a 30 peak interval, mSyncLimit to 25, and mDownloadLimit to 52428800, which is 50 ×
     * 1024 × 1024.
     */
    public Account() {
        mCalendarLookBack = 1;
        mIsManualSyncInRoaming = false;
        mIsValidated = true;
        mPeakSyncInterval = 30;
        mPeakSyncStartTimeHour = 8;
        mPeakSyncStartTimeMinute = 0;
        mPeakSyncEndTimeHour = 17;
        mPeakSyncEndTimeMinute = 0;
        mPeakSyncDays = "0111110";
        mPeakSyncEnabled = 1;
        mPeakSyncDuration = 0;
        mSyncLimit = 25;
        mDownloadLimit = 52428800L;

        mBaseUri = CONTENT_URI;
        // Asks RingtoneManager for its default URI of type 2. mRingtoneUri stays null when none is
        // returned.
        Uri uri = RingtoneManager.getDefaultUri(2);
        if (uri != null) {
            mRingtoneUri = uri.toString();
        }
        mSyncInterval = -1;
        mSyncLookback = -1;
        mFlags = 0;

        // Generates the per-account UUID that toContentValues() stores as compatibilityUuid. The
        // time taken is measured and logged at debug level only when it exceeds 5 ms.
        long startTime = System.currentTimeMillis();
        mCompatibilityUuid = UUID.randomUUID().toString();
        long duration = System.currentTimeMillis() - startTime;
        if (duration > 5L) {
            LogUtils.debug("Account", "Account: consuming:" + duration + "->-startupperformance-");
        }
    }

    /**
     * Must mirror writeToParcel() field for field, because a Parcel has no names, only order. The
     * defaults set first are each overwritten by a read below.
     */
    public Account(Parcel in) {
        mCalendarLookBack = 1;
        mIsManualSyncInRoaming = false;
        mIsValidated = true;
        mPeakSyncInterval = 30;
        mPeakSyncStartTimeHour = 8;
        mPeakSyncStartTimeMinute = 0;
        mPeakSyncEndTimeHour = 17;
        mPeakSyncEndTimeMinute = 0;
        mPeakSyncDays = "0111110";
        mPeakSyncEnabled = 1;
        mPeakSyncDuration = 0;
        mSyncLimit = 25;
        mDownloadLimit = 52428800L;
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mEmailAddress = in.readString();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncInterval = in.readInt();
        mHostAuthKeyRecv = in.readLong();
        mHostAuthKeySend = in.readLong();
        mFlags = in.readInt();
        mIsDefault = in.readByte() == 1;
        mCompatibilityUuid = in.readString();
        mSenderName = in.readString();
        mRingtoneUri = in.readString();
        mProtocolVersion = in.readString();
        mNewMessageCount = in.readInt();
        mSecuritySyncKey = in.readString();
        mSignature = in.readString();
        mPolicyKey = in.readLong();

        // A presence byte of 1 means a full HostAuth follows in the same parcel. Any other value
        // leaves the field null, matching the 0 that writeToParcel() writes for a null HostAuth.
        mHostAuthRecv = null;
        if (in.readByte() == 1) {
            mHostAuthRecv = new HostAuth(in);
        }

        mHostAuthSend = null;
        if (in.readByte() == 1) {
            mHostAuthSend = new HostAuth(in);
        }

        // These fields follow the optional HostAuth blocks, so a HostAuth whose own read and write
        // order disagree would shift every value from here on.
        mCalendarLookBack = in.readInt();
        mPeakSyncInterval = in.readInt();
        mPeakSyncStartTimeHour = in.readInt();
        mPeakSyncStartTimeMinute = in.readInt();
        mPeakSyncEndTimeHour = in.readInt();
        mPeakSyncEndTimeMinute = in.readInt();
        mPeakSyncDays = in.readString();
        mPeakSyncEnabled = in.readInt();
        mPeakSyncDuration = in.readInt();
        mDownloadLimit = in.readLong();
        mSyncLimit = in.readInt();
        mIsManualSyncInRoaming = in.readByte() == 1;
        mSignCertAlias = in.readString();
        mSigningAlgorithm = in.readString();
        mEncCertAlias = in.readString();
        mEncryptionAlgorithm = in.readString();
        mIsValidated = in.readByte() == 1;
    }

    public static Account restoreAccountWithId(Context context, long accountId) {
        return restoreAccountWithId(context, accountId, null);
    }

    /**
     * Fetches the row at accountId with the full CONTENT_PROJECTION. A non-null observer is passed
     * through to EmailContent.restoreContentWithId().
     */
    public static Account restoreAccountWithId(Context context, long accountId,
            ContentObserver observer) {
        return EmailContent.restoreContentWithId(context, Account.class, CONTENT_URI, CONTENT_PROJECTION,
                accountId, observer);
    }

    public static Account restoreAccountWithAddress(Context context, String address) {
        return restoreAccountWithAddress(context, address, null);
    }

    public static Uri getNotifierUri() {
        return NOTIFIER_URI;
    }

    /**
     * Two steps: finds the _id of the first row whose emailAddress equals address, then reloads
     * that row by id through restoreAccountWithId(). A null context, no matching row, a null
     * cursor, or an IllegalArgumentException or SQLiteException during the first query all give
     * null.
     */
    public static Account restoreAccountWithAddress(Context context, String address,
            ContentObserver observer) {
        if (context == null) {
            LogUtils.warn("Account", "restoreAccountWithAddress->context is null and return");
            return null;
        }
        Cursor cursor = null;
        long accountId;

        try {
            cursor = context.getContentResolver().query(CONTENT_URI, new String[] { "_id" },
                    "emailAddress=?", new String[] { address }, null);

            // Only the first matching row is used. If several accounts share the address, the
            // provider's row order decides which one is returned.
            if ((cursor != null) && (cursor.moveToFirst())) {
                accountId = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                LogUtils.warn("Account", "restoreAccountWithAddress->cursor is null ");
                return null;
            }
        } catch (IllegalArgumentException ex) {
            LogUtils.warn("Account", "restoreAccountWithAddress IllegalArgumentException: ",
                    ex);
            return null;
        } catch (SQLiteException ex) {
            LogUtils.warn("Account", "restoreAccountWithAddress SQLiteException: ", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return restoreAccountWithId(context, accountId, observer);
    }

    /**
     * Replaces every restored field with the current row at getUri(), when that row exists.
     */
    public void refresh(Context context) {
        Cursor cursor = context.getContentResolver().query(getUri(), CONTENT_PROJECTION, null, null,
                null);

        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                restore(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills every field from a row shaped by CONTENT_PROJECTION, using fixed indexes. The cursor
     * must already be positioned on a row; this method does not move or close it.
     */
    public void restore(Cursor cursor) {
        this.mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
        mSyncKey = cursor.getString(3);
        mSyncLookback = cursor.getInt(4);
        mSyncInterval = cursor.getInt(5);
        mHostAuthKeyRecv = cursor.getLong(6);
        mHostAuthKeySend = cursor.getLong(7);
        mFlags = cursor.getInt(8);
        mCompatibilityUuid = cursor.getString(9);
        mSenderName = cursor.getString(10);
        mRingtoneUri = cursor.getString(11);
        mProtocolVersion = cursor.getString(12);
        mNewMessageCount = cursor.getInt(13);
        mSecuritySyncKey = cursor.getString(14);
        mSignature = cursor.getString(15);
        mPolicyKey = cursor.getLong(16);
        mPingDuration = cursor.getLong(17);
        // Only the stored value 1 counts as default. Any other number, including one from a
        // Boolean write, reads as false.
        mIsDefault = (cursor.getInt(18) == 1);
        mCalendarLookBack = cursor.getInt(19);
        mPeakSyncInterval = cursor.getInt(20);
        mPeakSyncStartTimeHour = cursor.getInt(21);
        mPeakSyncStartTimeMinute = cursor.getInt(22);
        mPeakSyncEndTimeHour = cursor.getInt(23);
        mPeakSyncEndTimeMinute = cursor.getInt(24);
        mPeakSyncDays = cursor.getString(25);
        mPeakSyncEnabled = cursor.getInt(26);
        mPeakSyncDuration = cursor.getInt(27);
        mDownloadLimit = cursor.getLong(28);
        mSyncLimit = cursor.getInt(29);
        mIsManualSyncInRoaming = (cursor.getInt(30) == 1);
        // The four certificate and algorithm columns are read only when isEnableSmime() is true.
        // Otherwise those fields keep their earlier values (null on a new Account), and
        // toContentValues() still writes them back.
        if (HwUtility.isEnableSmime()) {
            mSignCertAlias = cursor.getString(31);
            mSigningAlgorithm = cursor.getString(32);
            mEncCertAlias = cursor.getString(33);
            mEncryptionAlgorithm = cursor.getString(34);
        }
        mIsValidated = cursor.getInt(35) == 1;
    }

    /**
     * Copies settings from ContentValues keyed by column name. mId and the two HostAuth keys are
     * not read and keep their current values. Every numeric key must be present: a missing key
     * makes getAsInteger() or getAsLong() return null, and the unboxing then throws
     * NullPointerException.
     */
    public void restoreContentValuesToAccount(ContentValues cv) {
        if (cv == null) {
            LogUtils.warn("Account", "restoreContentValuesToAccount input is null!");
            return;
        }
        mBaseUri = CONTENT_URI;
        mDisplayName = cv.getAsString("displayName");
        mEmailAddress = cv.getAsString("emailAddress");
        mSyncKey = cv.getAsString("syncKey");
        mSyncLookback = cv.getAsInteger("syncLookback").intValue();
        mSyncInterval = cv.getAsInteger("syncInterval").intValue();
        mFlags = cv.getAsInteger("flags").intValue();
        mCompatibilityUuid = cv.getAsString("compatibilityUuid");
        mSenderName = cv.getAsString("senderName");
        mRingtoneUri = cv.getAsString("ringtoneUri");
        mProtocolVersion = cv.getAsString("protocolVersion");
        mNewMessageCount = cv.getAsInteger("newMessageCount").intValue();
        mSecuritySyncKey = cv.getAsString("securitySyncKey");
        mSignature = cv.getAsString("signature");
        mPolicyKey = cv.getAsLong("policyKey").longValue();
        mPingDuration = cv.getAsLong("pingDuration").longValue();
        mIsDefault = (cv.getAsInteger("isDefault").intValue() == 1);
        // Auto-unboxed with no explicit intValue(), so a missing calendarLookback fails here with
        // the same NullPointerException.
        mCalendarLookBack = cv.getAsInteger("calendarLookback");
        mPeakSyncInterval = cv.getAsInteger("peakSyncInterval").intValue();
        mPeakSyncStartTimeHour = cv.getAsInteger("peakSyncStartTimeHour").intValue();
        mPeakSyncStartTimeMinute = cv.getAsInteger("peakSyncStartTimeMinute").intValue();
        mPeakSyncEndTimeHour = cv.getAsInteger("peakSyncEndTimeHour").intValue();
        mPeakSyncEndTimeMinute = cv.getAsInteger("peakSyncEndTimeMinute").intValue();
        mPeakSyncDays = cv.getAsString("peakSyncDays");
        mPeakSyncEnabled = cv.getAsInteger("peakSyncEnabled").intValue();
        mPeakSyncDuration = cv.getAsInteger("isPeakDuration").intValue();
        mDownloadLimit = cv.getAsLong("downloadLimit").longValue();
        mSyncLimit = cv.getAsInteger("syncLimit").intValue();
        mIsManualSyncInRoaming = (cv.getAsInteger("isManualSyncInRoaming").intValue() == 1);
        if (HwUtility.isEnableSmime()) {
            mSignCertAlias = cv.getAsString("signCertAlias");
            mSigningAlgorithm = cv.getAsString("signingAlgorithm");
            mEncCertAlias = cv.getAsString("encryptCertAlias");
            mEncryptionAlgorithm = cv.getAsString("encryptionAlgorithm");
        }
        mIsValidated = cv.getAsInteger("isValidated").intValue() == 1;
    }

    /**
     * Takes path segment 1, parsed as a long, with -1L passed as the fallback. A URI whose path is
     * /account/42 has the segments "account" and "42", so this returns 42. save() uses it to turn
     * each insert result URI into a row id.
     */
    private static long getId(Uri u) {
        return HwUtils.parseLong(u.getPathSegments().get(1), -1L);
    }

    public long getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String address) {
        mEmailAddress = address;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String name) {
        mSenderName = name;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    /**
     * Chooses the interval in priority order. The manual roaming rule wins with -1, the peak
     * schedule comes next with mPeakSyncInterval, then the Wi-Fi rule gives -2, and otherwise the
     * result is mSyncInterval. Example: isWifiSync is true, mFlags has 0x4000, the active network
     * is Wi-Fi and neither later rule applies, so the result is -2. If peak sync is on with
     * mPeakSyncDuration 1, the same call returns mPeakSyncInterval instead.
     */
    public int getActualSyncInterval(Context context, boolean isWifiSync) {
        int actualSyncInterval = mSyncInterval;

        if ((isWifiSync) && (isAutoSyncInWifi(context, mFlags))) {
            actualSyncInterval = -2;
        }
        // The active network is read only when the class-level property switch is on and context
        // is non-null. A null NetworkInfo, meaning no active network, skips the roaming rule.
        if ((SUPPORT_MANUAL_IN_ROAMING_POLICY) && (context != null)) {
            NetworkInfo currentNetwork = ((ConnectivityManager) context
                    .getSystemService("connectivity")).getActiveNetworkInfo();
            if ((currentNetwork != null) && (currentNetwork.isRoaming()) &&
                    (getIsManualSyncInRoaming())) {
                LogUtils.info("Account", "getActualSyncInterval: returning manual in roaming");
                return -1;
            }
        }
        // All three conditions must hold: the peak schedule must be enabled globally, and both
        // mPeakSyncEnabled and mPeakSyncDuration must equal 1. This return also overrides the -2
        // chosen by the Wi-Fi rule above.
        if ((HwUtility.isPeakScheduleEnabled()) && (mPeakSyncEnabled == 1) &&
                (mPeakSyncDuration == 1)) {
            return mPeakSyncInterval;
        }
        return actualSyncInterval;
    }

    /**
     * True only when the account has bit 0x4000 set in its flags and the active network type is
     * Wi-Fi.
     */
    private static boolean isAutoSyncInWifi(Context context, int accountFlag) {
        boolean isAutoSyncInWifiInAcct = (accountFlag & 0x4000) != 0;
        boolean isConnectInWifi = HwUtils.isActiveNetworkTypeWifi(context);
        return (isAutoSyncInWifiInAcct) && (isConnectInWifi);
    }

    public void setSyncInterval(int mins) {
        mSyncInterval = mins;
    }

    public int getSyncLookback() {
        return mSyncLookback;
    }

    public void setSyncLookback(int days) {
        mSyncLookback = days;
    }

    public int getCalendarLookback() {
        return mCalendarLookBack;
    }

    public void setCalendarLookback(int days) {
        mCalendarLookBack = days;
    }

    public boolean getIsManualSyncInRoaming() {
        return mIsManualSyncInRoaming;
    }

    public void setIsValidated(boolean mIsValidated) {
        this.mIsValidated = mIsValidated;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int newFlags) {
        mFlags = newFlags;
    }

    @Deprecated
    public String getRingtone() {
        return mRingtoneUri;
    }

    /**
     * Stores newPolicy in bits 2–3 of mFlags. -13 is ~0xC, which clears those two bits and leaves
     * the rest. Example: with mFlags 0x25 and newPolicy 2, clearing gives 0x21, and (2 << 2) & 0xC
     * is 0x8, so the result is 0x29. Values above 3 lose their high bits.
     */
    public void setDeletePolicy(int newPolicy) {
        mFlags &= -13;
        mFlags |= (newPolicy << 2 & 0xC);
    }

    /**
     * Reverses setDeletePolicy(), giving a value from 0 to 3. For mFlags 0x29: 0x29 & 0xC is 0x8,
     * and shifting right by 2 gives 2.
     */
    public int getDeletePolicy() {
        return (mFlags & 0xC) >> 2;
    }

    public void setLocalSyncDelete(boolean mIsLocalSyncDelete) {
        if (mIsLocalSyncDelete) {
            mFlags |= 0x8000;
        } else {
            // 0xFFFF7FFF is ~0x8000, so only the local-sync-delete bit is cleared.
            mFlags &= 0xFFFF7FFF;
        }
    }

    public boolean isLocalSyncDelete() {
        return (mFlags & 0x8000) != 0;
    }

    /**
     * Loads the outgoing HostAuth at most once and then returns the cached object. A key of 0
     * means no stored row, so an empty HostAuth is created, and save() will insert it. Later
     * changes to mHostAuthKeySend are not seen once the field is set.
     */
    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (mHostAuthSend == null) {
            if (mHostAuthKeySend != 0L) {
                mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
            } else {
                mHostAuthSend = new HostAuth();
            }
        }
        return mHostAuthSend;
    }

    /**
     * Same lazy rule as getOrCreateHostAuthSend(), applied to the incoming key and field.
     */
    public HostAuth getOrCreateHostAuthRecv(Context context) {
        if (mHostAuthRecv == null) {
            if (mHostAuthKeyRecv != 0L) {
                mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
            } else {
                mHostAuthRecv = new HostAuth();
            }
        }
        return mHostAuthRecv;
    }

    /**
     * Cached after the first load. If restorePolicyWithId() yields null, the field stays null and
     * the next call queries again.
     */
    public Policy getAccountPolicy(Context context) {
        if (mPolicy == null) {
            mPolicy = Policy.restorePolicyWithId(context, mPolicyKey);
        }
        return mPolicy;
    }

    public int getPeakSyncInterval() {
        return mPeakSyncInterval;
    }

    public int getPeakSyncStartTimeHour() {
        return mPeakSyncStartTimeHour;
    }

    public int getPeakSyncEndTimeHour() {
        return mPeakSyncEndTimeHour;
    }

    public int getPeakSyncStartTimeMinute() {
        return mPeakSyncStartTimeMinute;
    }

    public int getPeakSyncEndTimeMinute() {
        return mPeakSyncEndTimeMinute;
    }

    public String getPeakSyncDays() {
        return mPeakSyncDays;
    }

    public int getPeakSyncEnabled() {
        return mPeakSyncEnabled;
    }

    public int getPeakSyncDuration() {
        return mPeakSyncDuration;
    }

    public void setDownloadLimit(long value) {
        mDownloadLimit = value;
    }

    public long getDownloadLimit() {
        return mDownloadLimit;
    }

    public int getSyncLimit() {
        return mSyncLimit;
    }

    public void setSyncLimit(int value) {
        mSyncLimit = value;
    }

    /**
     * Passes -1 as the preferred id. The result is therefore the default row's id, otherwise the
     * first row's id, otherwise -1 when there are no accounts, unless some row actually has _id
     * -1.
     */
    public static long getDefaultAccountId(Context context) {
        return getDefaultAccountIdInternal(context, -1L);
    }

    /**
     * Reads every account's _id and isDefault. A query that throws IllegalArgumentException or
     * SQLiteException is logged and gives -1.
     */
    private static long getDefaultAccountIdInternal(Context context, long accountId) {
        long result = -1L;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, ID_ISDEFAULT_PROJECTION,
                    null, null, null);
            result = getDefaultAccountIdEx(cursor, accountId);
        } catch (IllegalArgumentException ex) {
            LogUtils.warn("Account", "getDefaultAccountIdInternal->IllegalArgumentException "
                    + "ex:" + ex.getMessage(), ex);
        } catch (SQLiteException ex) {
            LogUtils.warn("Account", "getDefaultAccountIdInternal->SQLiteException ex:" + ex.getMessage(),
                    ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Scans from the cursor's current position and returns the first row whose isDefault is 1.
     * Without such a row, it returns accountId if that id was seen, else the first row's id, else
     * -1. Example: rows (3,0), (5,0), (7,1) with accountId 5 give 7; rows (3,0), (5,0) give 5 for
     * accountId 5 and 3 for accountId 9. A null or empty cursor gives -1.
     */
    public static long getDefaultAccountIdEx(Cursor cursor, long accountId) {
        long defaultAccountId = -1L;

        boolean isAccountInDb = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long tmpAccountId = cursor.getLong(0);
                boolean isDefault = cursor.getInt(1) == 1;
                if (defaultAccountId == -1L) {
                    defaultAccountId = tmpAccountId;
                }
                if (accountId == tmpAccountId) {
                    isAccountInDb = true;
                }
                if (isDefault) {
                    return tmpAccountId;
                }
            }
        }
        return isAccountInDb ? accountId : defaultAccountId;
    }

    public static String getProtocol(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        if (account != null) {
            return account.getProtocol(context);
        }
        LogUtils.warn("Account", "getProtocol->protocol is null.");
        return null;
    }

    /**
     * Always queries the HostAuth row at mHostAuthKeyRecv, ignoring any cached mHostAuthRecv. It
     * returns null when that row cannot be restored.
     */
    public String getProtocol(Context context) {
        HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
        if (hostAuth != null) {
            return hostAuth.mProtocol;
        }
        LogUtils.warn("Account", "getProtocol->protocol is null.");
        return null;
    }

    /**
     * Uses the in-memory incoming HostAuth when present, which also covers unsaved accounts.
     * Otherwise it falls back to the provider query in getProtocol().
     */
    public String getProtocolEx(Context context) {
        if (mHostAuthRecv != null) {
            return mHostAuthRecv.mProtocol;
        }
        return getProtocol(context);
    }

    /**
     * getProtocol() may run twice here, so a non-IMAP account can cost two HostAuth queries.
     */
    public boolean isImapOrPop3Account(Context context) {
        return (HwUtils.isImapAccount(getProtocol(context))) ||
                (HwUtils.isPop3Account(getProtocol(context)));
    }

    public boolean isEasAccount(Context context) {
        return HwUtils.isEasAccount(getProtocol(context));
    }

    public android.accounts.Account getAccountManagerAccount(String accountManagerType) {
        return new android.accounts.Account(mEmailAddress, accountManagerType);
    }

    public static long getAccountIdForMessageId(Context context, long messageId) {
        return EmailContent.Message.getKeyColumnLong(context, messageId, "accountKey");
    }

    /**
     * An id of -1 from the message lookup is treated as "no such message", and null is returned
     * without a further query.
     */
    public static Account getAccountForMessageId(Context context, long messageId) {
        long accountId = getAccountIdForMessageId(context, messageId);
        if (accountId != -1L) {
            return restoreAccountWithId(context, accountId);
        }
        return null;
    }

    /**
     * The account exists when getFirstRowLong() returns a non-null value for a row with that _id.
     */
    public static boolean isValidId(Context context, long accountId) {
        return Utility.getFirstRowLong(context, CONTENT_URI, ID_PROJECTION, "_id =?",
                new String[] { Long.toString(accountId) }, null, 0) != null;
    }

    /**
     * Reads the flags column (index 1) of the account's row, with 0 passed as the default, and
     * tests bit 0x20. Example: flags 0x24 give 0x24 & 0x20 = 0x20, so the result is true.
     */
    public static boolean isSecurityHold(Context context, long accountId) {
        return (Utility.getFirstRowLong(context,
                ContentUris.withAppendedId(CONTENT_URI, accountId), ACCOUNT_FLAGS_PROJECTION, null,
                null, null, 1, Long.valueOf(0L)).longValue() & 0x20) != 0L;
    }

    /**
     * Looks for a mailbox row with type 4 belonging to the account and returns its _id, or the -1
     * passed as the default when there is none.
     */
    public static long getOutboxId(Context context, long accountId) {
        return Utility.getFirstRowLong(context, Mailbox.CONTENT_URI, ID_PROJECTION,
                "type = 4 AND accountKey =?", new String[] { Long.toString(accountId) }, null, 0,
                Long.valueOf(-1L)).longValue();
    }

    /**
     * Only accounts with a non-null, non-zero policyKey are examined. Each one that has bit 0x20
     * set is updated with a separate resolver call, not a batch, so an exception part-way leaves
     * earlier accounts already cleared.
     */
    public static void clearSecurityHoldOnAllAccounts(Context context,
            boolean needRequestSync) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(CONTENT_URI, ACCOUNT_FLAGS_PROJECTION,
                "policyKey IS NOT NULL AND policyKey!=0", null, null);
        try {
            while (c.moveToNext()) {
                int flags = c.getInt(1);
                if ((flags & 0x20) != 0) {
                    ContentValues cv = new ContentValues();
                    // 0xFFFFFFDF is ~0x20, so only the hold bit drops. Example: flags 0x25 become
                    // 0x05.
                    cv.put("flags", Integer.valueOf(flags & 0xFFFFFFDF));
                    long accountId = c.getLong(0);
                    Uri uri = ContentUris.withAppendedId(CONTENT_URI, accountId);
                    LogUtils.debug("Account",
                            "clearSecurityHoldOnAllAccounts->account update, "
                                    + "uri:" + uri
                                    + "; cv.size:"
                                    + cv.size());
                    resolver.update(uri, cv, null, null);
                    if (needRequestSync) {
                        // The sync request uses the row's emailAddress (column 2) as the account
                        // name, with the fixed type string shown.
                        String email = c.getString(2);
                        android.accounts.Account account = new android.accounts.Account(email,
                                "com.android.email.exchange");
                        AccountHelper.requestSync(account);
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Inserts a new account. It throws UnsupportedOperationException when isSaved() is already
     * true, and returns null when the batch fails with RemoteException or
     * OperationApplicationException. On success it returns the new account URI, having set mId
     * and, for each HostAuth it inserted, both the key field and that HostAuth's mId.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        // The plain single-row insert of the parent class is taken only when neither HostAuth
        // object is set, the account is not default, and mPolicy is non-null. Every other
        // combination goes through the batch below.
        if ((mHostAuthRecv == null) && (mHostAuthSend == null) && (!mIsDefault) &&
                (mPolicy != null)) {
            return super.save(context);
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList();

        int recvIndex = -1;
        int sendIndex = -1;
        // Position of the account insert in the batch, after any preceding operations
        int acctIndex = 0;
        if (mHostAuthRecv != null) {
            ops.add(ContentProviderOperation
                    .newInsert(
                            mHostAuthRecv.mBaseUri)
                    .withValues(mHostAuthRecv.toContentValues()).build());
            // The batch builds up as [recv insert][send insert][clear-default update][account
            // insert], each part present only when needed. Example: both HostAuths and mIsDefault
            // give recvIndex 0, sendIndex 1 and acctIndex 3. With the send HostAuth alone,
            // sendIndex is 0 and acctIndex is 1.
            recvIndex = 0;
            acctIndex = 1;
        }
        if (mHostAuthSend != null) {
            ops.add(ContentProviderOperation
                    .newInsert(
                            mHostAuthSend.mBaseUri)
                    .withValues(mHostAuthSend.toContentValues()).build());
            sendIndex = acctIndex;
            acctIndex++;
        }
        // This update clears isDefault on every account row. Placing it before the account insert
        // keeps the new row's own isDefault, which comes from toContentValues(), as the only one
        // set.
        if (mIsDefault) {
            acctIndex++;
            ContentValues cv = new ContentValues();
            cv.put("isDefault", Integer.valueOf(0));
            ops.add(ContentProviderOperation.newUpdate(CONTENT_URI).withValues(cv).build());
        }
        ContentValues cv = null;
        // The values in cv are batch positions, not row ids. withValueBackReferences() makes the
        // provider replace each one with the id from the result at that position, so the account
        // row stores the keys of the HostAuth rows inserted in this same batch.
        if ((recvIndex >= 0) || (sendIndex >= 0)) {
            cv = new ContentValues();
            if (recvIndex >= 0) {
                cv.put("hostAuthKeyRecv", Integer.valueOf(recvIndex));
            }
            if (sendIndex >= 0) {
                cv.put("hostAuthKeySend", Integer.valueOf(sendIndex));
            }
        }
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(
                mBaseUri);

        // toContentValues() includes the current, still unsaved HostAuth keys. Any back reference
        // added next overwrites them.
        b.withValues(toContentValues());
        if (cv != null) {
            b.withValueBackReferences(cv);
        }
        ops.add(b.build());
        Uri acctUri;
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    "com.android.email.provider", ops);
            if (recvIndex >= 0) {
                mHostAuthKeyRecv = getId(results[recvIndex].uri);
                mHostAuthRecv.mId = mHostAuthKeyRecv;
            }
            if (sendIndex >= 0) {
                mHostAuthKeySend = getId(results[sendIndex].uri);
                mHostAuthSend.mId = mHostAuthKeySend;
            }
            // Results come back in operation order, so these indexes find the HostAuth inserts and
            // the account insert, skipping the clear-default update.
            acctUri = results[acctIndex].uri;
            mId = getId(acctUri);
        } catch (RemoteException e) {
            LogUtils.error("Account", "save " + e.toString());
            return null;
        } catch (OperationApplicationException e) {
            LogUtils.error("Account", "save " + e.toString());
            return null;
        } finally {
            ops.clear();
        }

        return acctUri;
    }

    /**
     * Writes every stored column except _id. Booleans go in as Boolean objects, and restore()
     * reads them back as integers compared with 1. The S/MIME fields are written whether or not
     * isEnableSmime() is true.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("displayName", mDisplayName);
        values.put("emailAddress", mEmailAddress);
        values.put("syncKey", mSyncKey);
        values.put("syncLookback", Integer.valueOf(mSyncLookback));
        values.put("syncInterval", Integer.valueOf(mSyncInterval));
        values.put("hostAuthKeyRecv", Long.valueOf(mHostAuthKeyRecv));
        values.put("hostAuthKeySend", Long.valueOf(mHostAuthKeySend));
        values.put("flags", Integer.valueOf(mFlags));
        values.put("compatibilityUuid", mCompatibilityUuid);
        values.put("senderName", mSenderName);
        values.put("ringtoneUri", mRingtoneUri);
        values.put("protocolVersion", mProtocolVersion);
        values.put("newMessageCount", Integer.valueOf(mNewMessageCount));
        values.put("securitySyncKey", mSecuritySyncKey);
        values.put("signature", mSignature);
        values.put("policyKey", Long.valueOf(mPolicyKey));
        values.put("pingDuration", Long.valueOf(mPingDuration));
        values.put("isDefault", Boolean.valueOf(mIsDefault));
        values.put("calendarLookback", Integer.valueOf(mCalendarLookBack));
        values.put("peakSyncInterval", Integer.valueOf(mPeakSyncInterval));
        values.put("peakSyncStartTimeHour", Integer.valueOf(mPeakSyncStartTimeHour));
        values.put("peakSyncStartTimeMinute", Integer.valueOf(mPeakSyncStartTimeMinute));
        values.put("peakSyncEndTimeHour", Integer.valueOf(mPeakSyncEndTimeHour));
        values.put("peakSyncEndTimeMinute", Integer.valueOf(mPeakSyncEndTimeMinute));
        values.put("peakSyncDays", mPeakSyncDays);
        values.put("peakSyncEnabled", Integer.valueOf(mPeakSyncEnabled));
        values.put("isPeakDuration", Integer.valueOf(mPeakSyncDuration));
        values.put("downloadLimit", Long.valueOf(mDownloadLimit));
        values.put("syncLimit", Integer.valueOf(mSyncLimit));
        values.put("isManualSyncInRoaming", Boolean.valueOf(mIsManualSyncInRoaming));
        values.put("signCertAlias", mSignCertAlias);
        values.put("signingAlgorithm", mSigningAlgorithm);
        values.put("encryptCertAlias", mEncCertAlias);
        values.put("encryptionAlgorithm", mEncryptionAlgorithm);
        values.put("isValidated", Boolean.valueOf(mIsValidated));
        return values;
    }

    /**
     * Write order is the wire format that Account(Parcel) reads. Each HostAuth is preceded by a
     * byte, 1 for present and 0 for absent, so the reader knows whether to build one.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmailAddress);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mHostAuthKeyRecv);
        dest.writeLong(mHostAuthKeySend);
        dest.writeInt(mFlags);
        dest.writeByte(mIsDefault ? (byte) 1 : 0);
        dest.writeString(mCompatibilityUuid);
        dest.writeString(mSenderName);
        dest.writeString(mRingtoneUri);
        dest.writeString(mProtocolVersion);
        dest.writeInt(mNewMessageCount);
        dest.writeString(mSecuritySyncKey);
        dest.writeString(mSignature);
        dest.writeLong(mPolicyKey);
        if (mHostAuthRecv != null) {
            dest.writeByte((byte) 1);
            mHostAuthRecv.writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        if (mHostAuthSend != null) {
            dest.writeByte((byte) 1);
            mHostAuthSend.writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeInt(mCalendarLookBack);
        dest.writeInt(mPeakSyncInterval);
        dest.writeInt(mPeakSyncStartTimeHour);
        dest.writeInt(mPeakSyncStartTimeMinute);
        dest.writeInt(mPeakSyncEndTimeHour);
        dest.writeInt(mPeakSyncEndTimeMinute);
        dest.writeString(mPeakSyncDays);
        dest.writeInt(mPeakSyncEnabled);
        dest.writeInt(mPeakSyncDuration);
        dest.writeLong(mDownloadLimit);
        dest.writeInt(mSyncLimit);
        dest.writeByte(mIsManualSyncInRoaming ? (byte) 1 : 0);
        dest.writeString(mSignCertAlias);
        dest.writeString(mSigningAlgorithm);
        dest.writeString(mEncCertAlias);
        dest.writeString(mEncryptionAlgorithm);
        dest.writeByte(mIsValidated ? (byte) 1 : 0);
    }

    public void setDefaultAccount(boolean isDefault) {
        mIsDefault = isDefault;
    }

    /**
     * When cv sets isDefault to true, one batch first clears isDefault on all accounts and then
     * applies cv to this row. The order matters: reversed, the clear would also wipe this
     * account's new flag. The batch path returns 1 on success and 0 on failure, not a row count.
     * Any other cv goes to the parent update().
     */
    public int update(Context context, ContentValues cv) {
        if ((cv.containsKey("isDefault")) && (cv.getAsBoolean("isDefault").booleanValue())) {
            LogUtils.debug("Account",
                    "defaultaccount->start update: accountId:" + mId
                            + "; start reset other accounts' isdefault to 0.");

            ArrayList<ContentProviderOperation> ops = new ArrayList();

            ContentValues clearOtherAccountDefaultValue = new ContentValues();
            clearOtherAccountDefaultValue.put("isDefault", Boolean.valueOf(false));
            ops.add(ContentProviderOperation.newUpdate(CONTENT_URI).withValues(
                    clearOtherAccountDefaultValue).build());
            Uri modifyThisAccountUri = ContentUris.withAppendedId(CONTENT_URI, mId);
            ops.add(ContentProviderOperation.newUpdate(modifyThisAccountUri).withValues(cv)
                    .build());
            try {
                context.getContentResolver().applyBatch("com.android.email.provider", ops);
                return 1;
            } catch (RemoteException e) {
                LogUtils.warn("Account", "update->RemoteException:" + e.getMessage());
            } catch (OperationApplicationException e) {
                LogUtils.warn("Account",
                        "update->OperationApplicationException:" + e.getMessage());
            }
            return 0;
        }
        return super.update(context, cv);
    }

    /**
     * Returns the first account whose address matches the AccountManager account's name and whose
     * incoming protocol is "eas". It returns null for a null context, a null account or a
     * non-Exchange type, when no row matches, or on IllegalArgumentException or SQLiteException.
     */
    public static Account getExchangeAccount(Context context,
            android.accounts.Account amAccount) {
        if ((context == null) || (amAccount == null) ||
                (!"com.android.email.exchange".equalsIgnoreCase(amAccount.type))) {
            LogUtils.warn("Account",
                    "getExchangeAccount->account is null or account type is not an exchange.");
            return null;
        }
        Cursor cursor = null;
        Account exchangeAccount = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    "emailAddress=?", new String[] { amAccount.name }, null);

            while ((cursor != null) && (cursor.moveToNext())) {
                exchangeAccount = new Account();
                exchangeAccount.restore(cursor);

                // restore() never fills mHostAuthRecv, so getProtocolEx() falls back to a HostAuth
                // query for each candidate row.
                String accountProtocol = exchangeAccount.getProtocolEx(context);
                if ("eas".equalsIgnoreCase(accountProtocol)) {
                    LogUtils.debug(
                            "Account",
                            "getExchangeAccount->we find match account:"
                                    + HwUtils.convertAndroidAccountAddress(amAccount));
                    return exchangeAccount;
                }
                LogUtils.debug("Account",
                        "getExchangeAccount->account is not an exchange account:"
                                + HwUtils.convertAndroidAccountAddress(amAccount));
            }
        } catch (IllegalArgumentException ex) {
            LogUtils.warn("Account", "getExchangeAccount->IllegalArgumentException ex:", ex);
            return null;
        } catch (SQLiteException ex) {
            LogUtils.warn("Account", "getExchangeAccount->SQLiteException ex:", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String toString() {
        return "[Account mId:" + mId + ": mDisplayName:" +
                HwUtils.convertAddress(mDisplayName) + ";mEmailAddress:" +
                HwUtils.convertAddress(mEmailAddress) + "]";
    }

    /**
     * Builds a partial update. The identity, signature, flags and securitySyncKey values are
     * always included, while syncInterval and syncLookback are added only when their matching
     * argument is true, so the stored values stay unchanged otherwise.
     */
    public ContentValues getAccountContentValues(boolean isEmailSyncInterval,
            boolean isEmailSyncLookBack) {
        ContentValues cv = new ContentValues();
        cv.put("isDefault", Boolean.valueOf(mIsDefault));
        cv.put("displayName", mDisplayName);
        cv.put("senderName", mSenderName);
        cv.put("signature", mSignature);
        if (isEmailSyncInterval) {
            cv.put("syncInterval", Integer.valueOf(mSyncInterval));
        }
        cv.put("flags", Integer.valueOf(mFlags));
        if (isEmailSyncLookBack) {
            cv.put("syncLookback", Integer.valueOf(mSyncLookback));
        }
        cv.put("securitySyncKey", mSecuritySyncKey);
        return cv;
    }

    /**
     * The sync interval and lookback are always included. calendarLookback is added only when
     * HwUtility.enableCalendarLookback(context) is true.
     */
    public ContentValues getMdmEasSyncParamsContentValues(Context context) {
        ContentValues cv = new ContentValues();

        cv.put("syncInterval", Integer.valueOf(mSyncInterval));
        cv.put("syncLookback", Integer.valueOf(mSyncLookback));
        if (HwUtility.enableCalendarLookback(context)) {
            LogUtils.info("Account", "getMdmEasSyncParamsContentValues->update Calendar LookBack");
            cv.put("calendarLookback", Integer.valueOf(mCalendarLookBack));
        }
        return cv;
    }

    /**
     * Never returns null: a null context or a query error gives an empty list. Accounts restored
     * before an exception thrown while iterating the cursor stay in the returned list.
     */
    public static ArrayList<Account> getAllAccounts(Context context) {
        ArrayList<Account> accountList = new ArrayList();
        if (context == null) {
            LogUtils.warn("Account", "getAllAccounts->context is null and return");
            return accountList;
        }
        Cursor accountCursor = null;
        // Puts default accounts first, then sorts by _id, so a single default account is element
        // 0.
        String orderbyClause = "isDefault desc, _id";
        try {
            accountCursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    null, null, orderbyClause);

            while ((accountCursor != null) && (accountCursor.moveToNext())) {
                Account email = new Account();
                email.restore(accountCursor);
                accountList.add(email);
            }
        } catch (IllegalArgumentException ex) {
            LogUtils.warn("Account", "getAllAccounts->IllegalArgumentException ex:" +
                    ex.getMessage());
        } catch (SQLiteException ex) {
            LogUtils.warn("Account", "getAllAccounts->SQLiteException ex:" + ex.getMessage());
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
        return accountList;
    }

    /**
     * Returns the signing certificate alias, the value persisted in the signCertAlias column.
     */
    public String getPrivateKeyAlias() {
        return mSignCertAlias;
    }

    public void setPrivateKeyAlias(String keyAlias) {
        mSignCertAlias = keyAlias;
    }

    /**
     * Returns the encryption certificate alias, the value persisted in the encryptCertAlias
     * column.
     */
    public String getEncryptKeyAlias() {
        return mEncCertAlias;
    }

    public void setEncryptKeyAlias(String keyAlias) {
        mEncCertAlias = keyAlias;
    }

    public String getSigningAlgorithm() {
        return mSigningAlgorithm;
    }

    public void setSigningAlgorithm(String signingAlgorithm) {
        mSigningAlgorithm = signingAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        mEncryptionAlgorithm = encryptionAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return mEncryptionAlgorithm;
    }
}
