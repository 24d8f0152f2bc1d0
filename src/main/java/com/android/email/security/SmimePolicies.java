package com.android.email.security;

import android.content.Context;

import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.smime.Crypto;
import com.android.smime.Signature;

/**
 * The S/MIME rules of an account's server policy. They are kept in the policy's enforced
 * protocol policies as a PackedString: RequireSignedSMIMEMessages and
 * RequireEncryptedSMIMEMessages ("1" when required), RequireSignedSMIMEAlgorithm and
 * RequireEncryptionSMIMEAlgorithm (an algorithm name of Signature or Crypto, or the protocol's
 * number, where signing 0 is SHA-1).
 */
public class SmimePolicies {
    private static final String REQUIRE_SIGNED = "RequireSignedSMIMEMessages";
    private static final String REQUIRE_ENCRYPTED = "RequireEncryptedSMIMEMessages";
    private static final String SIGNED_ALGORITHM = "RequireSignedSMIMEAlgorithm";
    private static final String ENCRYPTION_ALGORITHM = "RequireEncryptionSMIMEAlgorithm";

    private final PackedString mPolicies;

    private SmimePolicies(PackedString policies) {
        mPolicies = policies;
    }

    public static SmimePolicies instance(Context context, Account account) {
        Policy policy = account == null || context == null ? null : account.getAccountPolicy(context);
        String enforced = policy == null ? null : policy.mProtocolPoliciesEnforced;
        return new SmimePolicies(new PackedString(enforced));
    }

    /** Whether the server sets any S/MIME rule. */
    public boolean policiesExists() {
        return mPolicies.get(REQUIRE_SIGNED) != null || mPolicies.get(REQUIRE_ENCRYPTED) != null
                || mPolicies.get(SIGNED_ALGORITHM) != null || mPolicies.get(ENCRYPTION_ALGORITHM) != null;
    }

    public boolean isRequireSignedSmimeMessages() {
        return "1".equals(mPolicies.get(REQUIRE_SIGNED));
    }

    public boolean isRequireEncryptedSmimeMessages() {
        return "1".equals(mPolicies.get(REQUIRE_ENCRYPTED));
    }

    /** The signing algorithm the server requires, or null. */
    public Signature.SignatureAlgorithm getRequireSignedSmimeAlgorithm() {
        String value = mPolicies.get(SIGNED_ALGORITHM);
        if (value == null) {
            return null;
        }
        if ("0".equals(value)) {
            return Signature.SignatureAlgorithm.RSA_SHA1;
        }
        try {
            return Signature.SignatureAlgorithm.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The encryption algorithm the server requires, or null. */
    public Crypto.CryptoAlgorithm getRequireEncryptionSmimeAlgorithm() {
        String value = mPolicies.get(ENCRYPTION_ALGORITHM);
        if (value == null) {
            return null;
        }
        try {
            return Crypto.CryptoAlgorithm.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
