/*
 * Choices for S/MIME encryption algorithm negotiation: none, strong only, or any.
 */
package com.android.smime;

public interface ActiveSync {
    enum AllowSmimeEncryptionAlgorithmNegotiation {
        DO_NOT_NEGOTIATE,
        NEGOTIATE_STRONG_ALGORITHM,
        NEGOTIATE_ANY_ALGORITHM
    }
}
