/*
 * Lists three AES key sizes, all in CBC mode, as a nested enum.
 */
package com.android.smime;

public interface ICrypto {
    enum CryptoAlgorithm {
        AES_128_CBC,
        AES_192_CBC,
        AES_256_CBC;
    }
}
