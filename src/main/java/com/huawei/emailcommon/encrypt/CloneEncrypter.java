/*
 * Decrypts stored password text with a seed string kept in files that EncryptFileUtils manages.
 * decrypter strips an optional flag prefix and gets the seed from getSeedByBackupKeyFiles. It then
 * runs AES128_HEX in CBC mode with the IV saved in the data, using the seed's UTF-8 bytes as the
 * key. Looking up the seed also copies it between the "keystore" and "encode" files, so a decrypt
 * call can create or rewrite those files.
 */
package com.huawei.emailcommon.encrypt;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * @see PasswordEncrypter
 */
public class CloneEncrypter {

    private CloneEncrypter() {
        throw new UnsupportedOperationException();
    }
    /**
     * 根据内部文件或KeyStore获取Seed
     */
    private static String getSeedByBackupKeyFiles(Context context, String uniqueCredential) {
        final String seedUUID;
        if (EncryptFileUtils.isIvSaved(context)) {
            seedUUID = EncryptFileUtils.getStrBySuffix(context,
                    "keystore", true, uniqueCredential);
            // If the keystore copy is empty, the encode copy is returned unchecked, and it may be
            // empty too.
            if (TextUtils.isEmpty(seedUUID)) {
                return EncryptFileUtils.getStrBySuffix(context,
                        "encode", false, uniqueCredential);
            } else if (!PasswordEncrypter.isRandomEncodeFileExist(context, uniqueCredential)) {
                EncryptFileUtils.saveStrWithSuffix(context, seedUUID, "encode", false);
                return seedUUID;
            } else {
                return seedUUID;
            }
        } else {
            seedUUID = EncryptFileUtils.getStrBySuffix(context,
                    "encode", false, uniqueCredential);
            // With no seed anywhere, a new one is made from a random UUID: hyphens are removed,
            // the 32 hex characters are upper-cased and cut to 16. Those 16 characters are exactly
            // 16 UTF-8 key bytes, and the seed is saved to both files.
            if (TextUtils.isEmpty(seedUUID)) {
                final String newSeed = UUID.randomUUID().toString().replaceAll("-", "")
                        .toUpperCase(Locale.getDefault()).substring(0, 16);
                LogUtils.info("PasswordEncrypter", "getSeed first encrypt text.");
                EncryptFileUtils.saveStrWithSuffix(context, newSeed, "keystore", true);
                EncryptFileUtils.saveStrWithSuffix(context, newSeed, "encode", false);
                return newSeed;
            } else {
                // An existing encode seed is copied to "keystore" every time this branch runs.
                EncryptFileUtils.saveStrWithSuffix(context, seedUUID, "keystore", true);
                return seedUUID;
            }
        }
    }


    /**
     * 解密
     */
    public static String decrypter(String text, Context context, String uniqueCredential) {
        // Any null argument gives an empty string.
        if ((context == null) || (text == null) || (uniqueCredential == null)) {
            return "";
        }

        String inputString = text;
        // Flagged text carries a four-character prefix that is not part of the hex ciphertext.
        if (PasswordUtil.isFlagPswd(text)) {
            inputString = text.substring(4);
        }

        String decodeString = "";
        try {
            String seed = getSeedByBackupKeyFiles(context, uniqueCredential);
            // keyLen 0 means the whole seed byte array, of which AES128 keeps at most 16 bytes.
            byte[] bytes = AES128_HEX.decode(inputString, seed.getBytes("utf-8"), 0, true, true);
            if (bytes == null) {
                LogUtils.warn("PasswordEncrypter", "decrypter->bytes is null!!");
            } else {
                // An empty array, such as AES128 returns for a null input, becomes an empty
                // string.
                decodeString = new String(bytes, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->UnsupportedEncodingException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (BadPaddingException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->BadPaddingException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (IllegalBlockSizeException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->IllegalBlockSizeException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (InvalidKeyException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->InvalidKeyException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->NoSuchAlgorithmException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (NoSuchPaddingException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->NoSuchPaddingException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        } catch (InvalidAlgorithmParameterException e) {
            LogUtils.error("PasswordEncrypter", "decrypter->InvalidAlgorithmParameterException:" + e.toString());
            // 未解密成功返回原字符串，目前不抛异常。
            decodeString = inputString;
        }
        // Holds the plaintext, an empty string, or the unprefixed input after a caught failure.
        return decodeString;
    }
}
