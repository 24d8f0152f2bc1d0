/*
 * Lists seven signature algorithms that pair RSA, DSA or RSASSA-PSS with SHA hashes.
 */
package com.android.smime;

public interface ISignature {
    enum SignatureAlgorithm {
        RSA_SHA256,
        DSA_SHA256,
        RSASSA_PSS_SHA256,
        RSA_SHA1,
        DSA_SHA1,
        RSA_SHA384,
        RSA_SHA512;
    }
}
