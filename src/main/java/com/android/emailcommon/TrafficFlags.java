package com.android.emailcommon;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/**
 * Define the flag values used by the email app to tag its traffic, combining the
 * account id with a feature flag.
 */
public class TrafficFlags {

    /** Can not be instantiated */
    private TrafficFlags() {
        throw new UnsupportedOperationException();
    }

    // Feature classification: Values OR'd into the Traffic Flags value

    /** Feature Flag: Set for Sync-related traffic */
    private static final int SYNC = 0x00000000;

    /** Feature Flag: Set for Attachment download-related traffic */
    private static final int ATTACHMENT = 0x00100000;

    private static final String[] FEATURE_TAGS = new String[] {
            "sync", "attachment", "precache"
    };

    /**
     * Returns the traffic flags for sync traffic of the given account.
     *
     * @param context current calling {@link Context}
     * @param account the account for which to get the flags
     * @return traffic descriptor
     */
    public static int getSyncFlags(final Context context, final Account account) {
        // Always 0, so it adds no bits to the result.
        final int accelFlag = 0;
        // Account ids must stay below 0x00100000 to keep the feature bit distinct. For example, id
        // 5 gives 0x00000005 for sync and 0x00100005 for attachments.
        final int accountFlag = (int) account.mId;
        // SYNC is zero, so a sync flag equals the account id alone.
        final int protocalFlag = TrafficFlags.SYNC;
        return accelFlag | protocalFlag | accountFlag;
    }

    /**
     * Return a tag value for attachment download traffic of the given account.
     */
    public static int getAttachmentFlags(final Context context, final Account account) {
        final int accelFlag = 0;
        final int accountFlag = (int) account.mId;
        final int protocalFlag = TrafficFlags.ATTACHMENT;
        return accelFlag | protocalFlag | accountFlag;
    }

    /**
     * Return a tag value for SMTP traffic of the given account.
     */
    public static int getSmtpFlags(final Context context, final Account account) {
        final int accelFlag = 0;
        final int accountFlag = (int) account.mId;
        final int protocalFlag = TrafficFlags.SYNC;      // NOTE: Don't separate SMTP from other
        // SMTP uses the same value as sync for an account, so the two cannot be told apart by
        // flag.
        return accelFlag | protocalFlag | accountFlag;
    }
}
