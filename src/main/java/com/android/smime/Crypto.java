/*
 * Contract for stream-to-stream S/MIME encryption and decryption. encrypt reads pstSource for the
 * given receivers, algorithm and account; decrypt uses a key alias. Both write to pstDest and take
 * an OutputTask listener, and decryption can be given a Cancellable.
 */
package com.android.smime;

import android.content.Context;

import com.android.email.security.SmimeController;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

public interface Crypto {
    void encrypt(InputStream pstSource, CryptoAlgorithm encAlgo, Contact[] receivers,
            OutputStream pstDest, OutputTask listener, Context context, long accountId)
            throws NoSuchAlgorithmException;

    void decrypt(InputStream pstSource, String keyAlias, OutputStream pstDest,
            OutputTask listener, Context context) throws NoSuchAlgorithmException;

    void setDecryptCancelable(SmimeController.Cancellable cancelable);

    /**
     * AES key sizes, all in CBC mode, offered for encryption.
     */
    enum CryptoAlgorithm {
        AES_128_CBC,
        AES_192_CBC,
        AES_256_CBC
    }
}
