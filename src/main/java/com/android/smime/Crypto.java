package com.android.smime;

public interface Crypto {
    /**
     * Content-encryption choices: AES in CBC mode, differing only in key length.
     */
    enum CryptoAlgorithm {
        AES_128_CBC,
        AES_192_CBC,
        AES_256_CBC
    }
}
