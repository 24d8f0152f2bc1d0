/*
 * Builds a seed string and passes it, with the text, to AES128_HEX to encrypt and decrypt
 * passwords. The seed comes either from the device id mixed with a built-in default seed, or from
 * a random key stored through EncryptFileUtils. Both encrypter and decrypter call getSeed first,
 * so a round trip needs the same flagThree value on both sides. The random key is cached in the
 * static sRandomSecretKey after its first load, and getSeed keeps the "keystore" and "encode"
 * stored copies in step. confusionSeed, getDefaultSeedStr and their string helpers build the
 * device-based seed by interleaving, rotating and XORing characters.
 */
package com.huawei.emailcommon.encrypt;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.Device;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * All members are static, so once the random key is loaded, every caller in the process shares it.
 */
public class PasswordEncrypter {
    /**
     * Random secret key
     */
    private static String sRandomSecretKey = null;

    /**
     * get seed
     *
     * @param context Context
     * @param flagThree Random secret key
     * @return seed value
     */
    private static String getSeed(final Context context, final boolean flagThree) {
        String idSeed = null;
        int len;
        String seed = null;
        // When flagThree is false, the seed depends only on the device id and the default seed, so
        // it is recomputed on every call and nothing is stored.
        if (!flagThree) {
            try {
                String deviceId = Device.getDeviceId(context);
                if (deviceId != null) {
                    len = deviceId.length();
                    // Only the last 8 characters are kept: a 15-character id keeps characters 7 to
                    // 14, and a shorter id leaves idSeed null.
                    if (len >= 8) {
                        idSeed = deviceId.substring(len - 8);
                    }
                }
            } catch (Exception e) {
                LogUtils.error("PasswordEncrypter", "getDeviceId failed, Unknown exception");
            }

            // A null id, a short id or a failed lookup all fall back to the fixed 8-character
            // value, so confusionSeed always receives exactly 8 characters.
            if (null == idSeed) {
                idSeed = "19860903";
            }
            seed = confusionSeed(getDefaultSeedStr(), idSeed);
        } else {
            // A key loaded earlier in this process is reused as it is; the files are read only
            // while the cached field is null.
            seed = sRandomSecretKey;
            if (null == sRandomSecretKey) {
                boolean isSavedIv = EncryptFileUtils.isIvSaved(context);
                // With the IV flag set, the keystore copy is preferred and the encode copy is only
                // a fallback. If the keystore copy exists but no encode entry does, one is written
                // so both hold the same key.
                if (isSavedIv) {
                    sRandomSecretKey = EncryptFileUtils.getStrBySuffix(context, "keystore", true);
                    if (TextUtils.isEmpty(sRandomSecretKey)) {
                        sRandomSecretKey = EncryptFileUtils.getStrBySuffix(context, "encode", false);
                    } else if (!isRandomEncodeFileExist(context, null)) {
                        EncryptFileUtils.saveStrWithSuffix(context, sRandomSecretKey, "encode", false);
                    }
                    seed = sRandomSecretKey;
                } else {
                    String encodeValue = EncryptFileUtils.getStrBySuffix(context, "encode", false);
                    if (TextUtils.isEmpty(encodeValue)) {
                        // With neither the IV flag nor an encode entry, a new key is made: 8
                        // random bytes become 16 hex characters, so bytes 0x0A 0xFF would give
                        // "0AFF". The key is saved under both suffixes before use.
                        SecureRandom rd = new SecureRandom();
                        byte[] tmp = new byte[8];
                        rd.nextBytes(tmp);
                        sRandomSecretKey = toHexString(tmp);
                        LogUtils.info("PasswordEncrypter", "getSeed first encrypt text.");
                        EncryptFileUtils.saveStrWithSuffix(context, sRandomSecretKey, "keystore", true);
                        EncryptFileUtils.saveStrWithSuffix(context, sRandomSecretKey, "encode", false);
                        seed = sRandomSecretKey;
                    } else {
                        // An existing encode entry is copied into the keystore, so later calls
                        // that see the IV flag read it from there.
                        EncryptFileUtils.saveStrWithSuffix(context, encodeValue, "keystore", true);
                        sRandomSecretKey = encodeValue;
                        seed = sRandomSecretKey;
                    }
                }
            } else if (!EncryptFileUtils.isIvSaved(context)) {
                EncryptFileUtils.saveStrWithSuffix(context, sRandomSecretKey, "keystore", true);
                LogUtils.warn("PasswordEncrypter",
                    "getSeed keystore not handle and sRandomSecretKey != null");
            }
        }
        return seed;
    }

    /**
     * Convert byte array to hexadecimal string
     *
     * @param bytes byte array
     * @return Hexadecimal string
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        char[] tmp = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (byte b : bytes) {
            // The high nibble is masked after the shift because b is sign-extended; byte -1 gives
            // index 15 twice and appends "FF".
            sb.append(tmp[(b >> 4) & 0x0f]);
            sb.append(tmp[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * confusion seed
     *
     * @param defaultSeed default seed
     * @param deviceId Device ID
     * @return Confusion seed string after confusion
     */
    private static String confusionSeed(final String defaultSeed, final String deviceId) {
        String confusionSeed;
        StringBuffer sb = new StringBuffer();
        // lookup table
        int[] index = {5, 8, 3, 0, 6, 4, 7, 2};
        try {
            char[] deviceIdCharArray = deviceId.toCharArray();
            // With 8 id characters the buffer has 17 slots: odd slots 1 to 15 take the id, and
            // each table entry doubled picks an even slot, so index[0] = 5 sends
            // defaultSeed.charAt(0) to slot 10.
            char[] confusionIdCharArray = new char[deviceId.length() * 2 + 1];
            // Odd positions take the device id, even positions take the default seed by the lookup table
            for (int i = 0; i < deviceIdCharArray.length; i++) {
                confusionIdCharArray[i * 2 + 1] = deviceIdCharArray[i];
                confusionIdCharArray[index[i] * 2] = defaultSeed.charAt(i);
            }

            // Unwritten slots keep the char value 0 and are skipped here, so an 8-character id
            // yields 16 characters.
            for (char aConfusionIdCharArray : confusionIdCharArray) {
                if (aConfusionIdCharArray != 0) {
                    sb.append(aConfusionIdCharArray);
                }
            }

            confusionSeed = sb.toString();
            // Rotate right seven times
            int changeTime = 7;
            // Each pass moves the last character to the front; seven passes turn
            // "0123456789ABCDEF" into "9ABCDEF012345678".
            while (changeTime != 0) {
                if (changeTime > 0) {
                    confusionSeed = confusionSeed.charAt(confusionSeed.length() - 1) + confusionSeed.substring(0, confusionSeed.length() - 1);
                    changeTime--;
                } else {
                    confusionSeed = confusionSeed.substring(1) + confusionSeed.charAt(0);
                    changeTime++;
                }
            }

            // Any other length is replaced by the fixed value followed by the default seed. The
            // catch below does the same for an index error, which an id longer than 8 or a default
            // seed shorter than 8 would raise.
            if (confusionSeed.length() != 16) {
                confusionSeed = "19860903" + getDefaultSeedStr();
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtils.error("PasswordEncrypter", "confusionSeed->Exception e : ", e);
            confusionSeed = "19860903" + getDefaultSeedStr();
        }
        return confusionSeed;
    }

    /**
     * Encryption
     *
     * @param plainText Plain text needs to be encrypted
     * @param context Context
     * @param flagOne Does not let the system load IV Parameter
     * @param flagThree Random secret key
     * @param flagTwo Random IV Parameter
     * @return Encrypted cipher text
     */
    public static String encrypter(final String plainText, final Context context,
        final boolean flagOne, final boolean flagThree, final boolean flagTwo) {
        // Null or empty input returns "" without reading or writing the seed files.
        if (TextUtils.isEmpty(plainText)) {
            LogUtils.warn("PasswordEncrypter", "password is empty");
            return "";
        }

        String encrypterText = "";
        try {
            // getSeed runs before encoding, so the first call with flagThree true may create and
            // store the random key.
            String random = getSeed(context, flagThree);
            encrypterText = AES128_HEX.encode(plainText.getBytes("utf-8"), 0,
                random.getBytes("utf-8"), 0, flagOne, flagTwo);
        } catch (Exception e) { // include UnsupportedEncodingException
            LogUtils.error("PasswordEncrypter", "encrypter->Exception:", e);
        }
        return encrypterText;
    }

    /**
     * Decryption
     *
     * @param plainText Password needs to be decrypted
     * @param context context
     * @param flagOne Does not let the system load IV Parameter
     * @param flagThree Random secret key
     * @param flagTwo Random IV Parameter
     * @return Plain text after decryption, the input itself when decryption fails
     */
    protected static String decrypter(final String plainText, final Context context, final boolean flagOne, final boolean flagThree, final boolean flagTwo) {
        // Starting from the input means each checked exception caught below returns the ciphertext
        // unchanged, while a null result from decode returns "".
        String decrypterString = plainText;
        try {
            String random = getSeed(context, flagThree);
            // Decryption needs the seed used by encrypter, which means the same flagThree and, for
            // the device seed, the same device id.
            byte[] decodes = AES128_HEX.decode(plainText, random.getBytes("utf-8"), 0, flagOne, flagTwo); // include
            // UnsupportedEncodingException
                if (decodes != null) {
                    decrypterString = new String(decodes, "utf-8");
                } else {
                    LogUtils.warn("PasswordEncrypter", "decrypter->bytes is null!!");
                    decrypterString = "";
                }
            } catch (UnsupportedEncodingException e) {
                LogUtils.error("PasswordEncrypter", "decrypter->UnsupportedEncodingException:" + e.toString());
            } catch (BadPaddingException e) {
                String errorInfo = "decrypter->BadPaddingException:";
                LogUtils.error("PasswordEncrypter", errorInfo + e.toString());
            } catch (IllegalBlockSizeException e) {
                String errorInfo = "decrypter->IllegalBlockSizeException:";
                LogUtils.error("PasswordEncrypter", errorInfo + e.toString());
            } catch (InvalidKeyException e) {
                LogUtils.error("PasswordEncrypter", "decrypter->InvalidKeyException:" + e.toString());
            } catch (NoSuchAlgorithmException e) {
                String errorInfo = "decrypter->NoSuchAlgorithmException:";
                LogUtils.error("PasswordEncrypter", errorInfo + e.toString());
            } catch (NoSuchPaddingException e) {
                String errorInfo = "decrypter->NoSuchPaddingException:";
                LogUtils.error("PasswordEncrypter", errorInfo + e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                String errorInfo = "decrypter->InvalidAlgorithmParameterException:";
                LogUtils.error("PasswordEncrypter", errorInfo + e.toString());
            }
        return decrypterString;
    }

    /**
     * Get default value seed
     *
     * @return Default seed
     */
    private static String getDefaultSeedStr() {
        String adjustValue = "3F4D6F4D6B393B39";
        String seedStr;
        String defaultSeed = "";
        try {
            // The constant is hex-decoded into characters, rotated right by 3 and then XORed by
            // stringXor. Changing any step changes every device-based seed, so data encrypted with
            // the old seed no longer decrypts to its plain text.
            defaultSeed = new String(HEX.decode(adjustValue), "UTF-8");
            defaultSeed = circulateShiftRight(defaultSeed, 3);
            seedStr = stringXor(defaultSeed);
        } catch (UnsupportedEncodingException e) {
            LogUtils.warn("PasswordEncrypter", "getDefaultSeedStr e =" + e);
            // An empty default seed makes confusionSeed throw on its charAt calls and fall back to
            // the fixed value alone.
            seedStr = "";
        }
        return seedStr;
    }

    /**
     * stringXor
     *
     * @param defaultString default strings
     * @return strings
     * @throws UnsupportedEncodingException as throws
     */
    private static String stringXor(final String defaultString) throws UnsupportedEncodingException {
        byte[] bytes = defaultString.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // The XOR key grows with position: for an 8-byte string, byte 0 is XORed with 8 and
            // byte 7 with 15.
            byte tmpKey = (byte) (bytes.length + i);
            bytes[i] = (byte) (bytes[i] ^ tmpKey);
        }
        return new String(bytes, "UTF-8");
    }

    /**
     * circulateShiftRight
     *
     * @param defaultString default strings
     * @param number number
     * @return strings
     */
    private static String circulateShiftRight(final String defaultString, final int number) {
        // Reversing each part and then the whole rotates the string right by number, so "abcdefgh"
        // with number 3 becomes "fghabcde". A number larger than the length makes substring throw.
        String strLeft = defaultString.substring(0, defaultString.length() - number);
        String strRight = defaultString.substring(defaultString.length() - number, defaultString.length());
        strLeft = reverseString(strLeft);
        strRight = reverseString(strRight);
        return reverseString(strLeft + strRight);
    }

    /**
     * reverseString
     *
     * @param str strings
     * @return reverse strings
     */
    private static String reverseString(final String str) {
        char[] array = str.toCharArray();
        // Swapping pairs up to the middle leaves the centre character of an odd-length string in
        // place.
        for (int i = 0; i < array.length / 2; i++) {
            char tmp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = tmp;
        }
        return String.valueOf(array);
    }

    /**
     * isRandomEncodeFileExist
     *
     * @param context context
     * @param extra extra argument passed on to the file lookup
     * @return is RandomEncode File Exist
     */
    public static boolean isRandomEncodeFileExist(final Context context, final String extra) {
        // extra is passed straight to the lookup; an entry that is null or empty counts as absent.
        String encodeValue = EncryptFileUtils.getStrBySuffix(context, "encode", false, extra);
        return !TextUtils.isEmpty(encodeValue);
    }
}
