/*
 * Wraps AES128 so that ciphertext travels as a string. encode encrypts and turns the bytes into
 * text with HEX.encode, and decode turns the text back with HEX.decode before decrypting. The key,
 * keyLen and both flags must match between the two calls.
 */
package com.huawei.emailcommon.encrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class AES128_HEX {
    public static String encode(byte[] inputBytes, int inputLen, byte[] keyBytes, int keyLen, boolean isCBC, boolean isIvSavedInData)
            throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        byte[] enPassword = AES128.encode(inputBytes, inputLen, keyBytes, keyLen, isCBC, isIvSavedInData);
        return HEX.encode(enPassword, 0);
    }

    public static byte[] decode(String inputHex, byte[] keyBytes, int keyLen, boolean isCBC, boolean isIvSavedInData)
            throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException {
        byte[] inputBytes = HEX.decode(inputHex);
        // A length of 0 makes AES128 use the whole decoded array.
        return AES128.decode(inputBytes, 0, keyBytes, keyLen, isCBC, isIvSavedInData);
    }

    private AES128_HEX() {
    }
}
