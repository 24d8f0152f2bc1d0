/*
 * Encrypts and decrypts byte arrays with a 16-byte AES key built from the caller's key bytes. It
 * uses either CBC with PKCS5 padding or the provider's default "AES" transformation. encode and
 * decode both go through encodeDecode, which trims the input and key lengths, builds the key, and
 * picks the cipher and IV through getIvParameterSpec. getFinalByte then runs the cipher and
 * handles the IV prefix. When the IV is saved in the data, encryption puts a random 16-byte IV
 * ahead of the ciphertext and decryption reads it back from the first 16 bytes, so both calls must
 * use the same key and flags.
 */
package com.huawei.emailcommon.encrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AES128 {
    /**
     * An inputLen or keyLen of zero, or one past the array end, means the whole array is used.
     */
    public static byte[] encode(byte[] inputBytes, int inputLen, byte[] keyBytes, int keyLen, boolean isCBC, boolean isIvSavedInData) throws BadPaddingException, IllegalBlockSizeException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        return encodeDecode(inputBytes, inputLen, keyBytes, keyLen, Cipher.ENCRYPT_MODE, isCBC, isIvSavedInData);
    }

    /**
     * Expects the byte layout that encode produced with the same key, isCBC and isIvSavedInData.
     */
    public static byte[] decode(byte[] inputBytes, int inputLen, byte[] keyBytes, int keyLen, boolean isCBC, boolean isIvSavedInData) throws BadPaddingException,
            IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        return encodeDecode(inputBytes, inputLen, keyBytes, keyLen, Cipher.DECRYPT_MODE, isCBC, isIvSavedInData);
    }

    private static byte[] encodeDecode(byte[] inputBytes, int inputLen, byte[] keyBytes, int keyLen, int encodeOrDecode, boolean isCBC,
            boolean isIvSavedInData) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        byte[] reFlag = new byte[0];
        // A null input or key gives an empty array instead of an exception.
        if ((inputBytes == null) || (keyBytes == null)) {
            return reFlag;
        }

        int n = inputBytes.length;
        // An out-of-range inputLen falls back to the full length: on a 20-byte array, inputLen 5
        // processes 5 bytes, while inputLen 0 or 30 processes all 20.
        if ((inputLen > 0) && (inputLen <= n)) {
            n = inputLen;
        }

        int m = keyBytes.length;
        if ((keyLen > 0) && (keyLen <= m)) {
            m = keyLen;
        }

        // Only the first 16 key bytes count, and shorter keys are padded with zeros. For example,
        // a 10-byte key fills aesBase with 10 key bytes and 6 zeros, so the key is always 128
        // bits.
        if (m > 16) {
            m = 16;
        }

        byte[] aesBase = new byte[16];
        for (int j = 0; j < 16; j++) {
            aesBase[j] = 0;
        }

        for (int j = 0; j < m; j++) {
            aesBase[j] = keyBytes[j];
        }

        // Any mode value other than ENCRYPT_MODE is treated as decryption.
        int encodeParam = ((encodeOrDecode == Cipher.ENCRYPT_MODE) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);

        SecretKeySpec securekey = new SecretKeySpec(aesBase, 0, 16, "AES");
        IvParameterSpec ivParameterSpec = null;

        Cipher encryptCipher = null;
        // Only the CBC branch builds an IV; the default transformation is initialised with the key
        // alone.
        if (isCBC) {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ivParameterSpec = getIvParameterSpec(isIvSavedInData, encodeParam, inputBytes, aesBase);
            encryptCipher.init(encodeParam, securekey, ivParameterSpec);
        } else {
            encryptCipher = Cipher.getInstance("AES");
            encryptCipher.init(encodeParam, securekey);
        }

        return getFinalByte(encodeParam, isIvSavedInData, encryptCipher, inputBytes, ivParameterSpec, n);
    }

    private AES128() {
    }

    /**
     * With a saved IV, encryption draws 16 random bytes and decryption copies the first 16 input
     * bytes, so the input must be at least that long or arraycopy throws. Without one, the padded
     * key bytes serve as the IV.
     */
    private static IvParameterSpec getIvParameterSpec(boolean isIvSavedInData, int encodeParam, byte[] inputBytes, byte[] aesBase) {
        IvParameterSpec ivParameterSpec;
        if (isIvSavedInData) {
            // 获取iv
            final byte[] iv = new byte[16];
            if (encodeParam == Cipher.ENCRYPT_MODE) {
                final SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
            } else {
                System.arraycopy(inputBytes, 0, iv, 0, iv.length);
            }
            ivParameterSpec = new IvParameterSpec(iv);
        } else {
            ivParameterSpec = new IvParameterSpec(aesBase, 0, 16);
        }
        return ivParameterSpec;
    }

    /**
     * n is the effective input length chosen in encodeDecode.
     */
    private static byte[] getFinalByte(int encodeParam, boolean isIvSavedInData, Cipher encryptCipher, byte[] inputBytes,
            IvParameterSpec ivParameterSpec, int n) throws BadPaddingException, IllegalBlockSizeException {
        byte[] result;
        if (encodeParam == Cipher.ENCRYPT_MODE) {
            result = encryptCipher.doFinal(inputBytes, 0, n);
            // 在加密结果前面加上iv
            if (isIvSavedInData && (ivParameterSpec != null)) {
                final byte[] mIv = ivParameterSpec.getIV();
                final int ivLen = mIv.length;

                final byte[] newResult = new byte[result.length + ivLen];
                for (int i = 0; i < newResult.length; i++) {
                    if (i < ivLen) {
                        newResult[i] = mIv[i];
                    } else {
                        newResult[i] = result[i - ivLen];
                    }
                }
                result = newResult;
            }
        } else {
            // Skips the 16-byte IV prefix and decrypts the remaining n - 16 bytes, which must be a
            // whole number of blocks.
            if (isIvSavedInData && ivParameterSpec != null) {
                final int ivLen = ivParameterSpec.getIV().length;
                result = encryptCipher.doFinal(inputBytes, ivLen, n - ivLen);
            } else {
                result = encryptCipher.doFinal(inputBytes, 0, n);
            }
        }
        return result;
    }
}
