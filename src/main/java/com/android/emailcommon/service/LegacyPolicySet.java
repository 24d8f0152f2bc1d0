package com.android.emailcommon.service;

import com.android.emailcommon.provider.Policy;

/**
 * Converts legacy policy bit fields into a {@link Policy}.
 */
public class LegacyPolicySet {

    /**
     * A static factory method that creates a {@link Policy} from
     * the data represented in a bit field.
     * @param flags The encoded policy bit field.
     */
    public static Policy flagsToPolicy(final long flags) {
        // Bit layout: 0-4 min length, 5-8 mode, 9-13 max fails, 14-24 lock time, 25 remote wipe,
        // 26-35 expiration days, 36-43 history, 44-48 complex chars. Example: 0x2000208 gives min
        // length 8, max fails 1, remote wipe on.
        final Policy policy = new Policy();
        policy.mPasswordMode = (int) (flags & 0x1e0L) >> 5;
        policy.mPasswordMinLength =
                    (int) ((flags & 0x1fL) >> 0);
        policy.mPasswordMaxFails =
                    (int) ((flags & 0x3e00L) >> 9);
        policy.mPasswordComplexChars =
                    (int) ((flags & 0x1f00000000000L) >> 44);
        policy.mPasswordHistory =
                    (int) ((flags & 0xff000000000L) >> 36);
        policy.mPasswordExpirationDays =
                    (int) ((flags & 0xffc000000L) >> 26);
        policy.mMaxScreenLockTime =
                    (int) ((flags & 0x1ffc000L) >> 14);
        policy.mRequireRemoteWipe =
                    0L != (flags & 0x2000000L);
        // Bits 49 and 50; every field is at most 11 bits wide, so the int casts never truncate.
        policy.mRequireEncryption =
                    0L != (flags & 0x2000000000000L);
        policy.mRequireEncryptionExternal =
                    0L != (flags & 0x4000000000000L);
        return policy;
    }

    // Can't be instantiated
    private LegacyPolicySet() {
        throw new UnsupportedOperationException();
    }
}
