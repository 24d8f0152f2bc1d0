/*
 * Stores a string by optionally encrypting it with an AES key held in the Android keystore. The
 * result is split into five pieces, each written to its own file named by a SHA-1 hex digest built
 * from a caller-supplied suffix; reading reverses each step. saveStrWithSuffix runs
 * encryptToKeyStore, getDividerCounts, saveIndexFile and saveStrsToFile in that order.
 * getStrBySuffix reads the index file to learn how many pieces exist, joins them, shifts the
 * middle piece back and, if asked, decrypts with the IV kept in the EMERGENCY_PREFERENCE
 * preferences. A value must be read back with the same suffix and useKeyStore flag it was saved
 * with, and failures are logged and become an unchanged, empty or null result rather than an
 * exception.
 */
package com.huawei.emailcommon.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptFileUtils {
    /**
     * Stores value across several files in the app files directory. The index file is named by the
     * SHA-1 hex of suffix and holds the piece lengths. Piece i goes to the file named by the SHA-1
     * hex of suffix + i. Strings shorter than 16 chars produce no pieces, so nothing is written.
     */
    public static void saveStrWithSuffix(Context context, String value, String suffix, boolean useKeyStore) {
        // A null or empty value or suffix makes the call do nothing, so files from an earlier save
        // for that suffix stay as they were.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(suffix)) {
            LogUtils.info("EncryptFileUtils", "saveStrWithSuffix-->useKeyStore =" + useKeyStore);
            if (useKeyStore) {
                // When encryption fails, value comes back unchanged and the plain text is what gets
                // split and stored.
                value = encryptToKeyStore(context, value, suffix);
            }
            LogUtils.info("EncryptFileUtils",
                    "saveStrWithSuffix-->start->suffix =" + HwUtils.convertAddress(suffix));
            // The lengths always add up to value.length(), so the split below covers the whole
            // string.
            int[] dividerCounts = getDividerCounts(value, suffix);
            // The index file is written before the pieces; for a 20-char value its content is
            // "3/4/4/3/6".
            saveIndexFile(context, dividerCounts, suffix);
            saveStrsToFile(context, getDividerStr(value, dividerCounts), suffix);
            LogUtils.info("EncryptFileUtils",
                    "saveStrWithSuffix-->end->suffix =" + HwUtils.convertAddress(suffix));
        }
    }

    /**
     * Reads from the app files directory, which is where saveStrWithSuffix writes.
     */
    public static String getStrBySuffix(Context context, String suffix, boolean useKeyStore) {
        return getStrBySuffix(context, suffix, useKeyStore, null);
    }

    /**
     * A non-null filePath replaces the app files directory for the index file and every piece, so
     * the same file names are looked up under that directory instead.
     */
    public static String getStrBySuffix(Context context, String suffix, boolean useKeyStore, String filePath) {
        StringBuffer stringBuffer = new StringBuffer("");
        if (context != null && !TextUtils.isEmpty(suffix)) {
            // Only the number of entries is used: piece i is read whole, and the stored lengths
            // are never compared with what is read.
            int[] indexFromSpFile = getIndexFromFile(context, suffix, filePath);
            // A missing or unparsable index file gives an empty array, so the result is "" and no
            // decryption is tried.
            if (indexFromSpFile.length <= 0) {
                return stringBuffer.toString();
            }
            for (int i = 0; i < indexFromSpFile.length; i++) {
                String readStrsFromFile = readStrsFromFile(getFile(context, hashSHAKey(suffix + i), filePath));
                // Any missing or empty piece drops everything read so far and returns "", even
                // when useKeyStore is set.
                if (TextUtils.isEmpty(readStrsFromFile)) {
                    return "";
                }
                // This is the same middle index as in getDividerStr: 5 / 2 = 2, the third piece,
                // whose chars are shifted back down by 2.
                if (i == indexFromSpFile.length / 2) {
                    stringBuffer.append(
                            String.copyValueOf(mixChars(readStrsFromFile.toCharArray(), false)));
                } else {
                    stringBuffer.append(readStrsFromFile);
                }
            }
            String result = stringBuffer.toString();
            // Decryption uses the IV saved in preferences for this suffix.
            if (useKeyStore) {
                // Returns null, not "", when the IV is missing or decryption fails.
                return decryptFromKeyStore(context, result, suffix);
            }
            return result;
        }
        return stringBuffer.toString();
    }

    // Splits the string into pieces of the given lengths; the middle piece is shifted.
    private static String[] getDividerStr(String value, int[] counts) {
        // Example: a 20-char value with counts {3,4,4,3,6} gives pieces starting at offsets 0, 3,
        // 7, 11 and 14. Each count advances the offset, so the pieces are contiguous and cover the
        // whole value when the counts add up to its length.
        String[] parts = new String[counts.length];
        if (!TextUtils.isEmpty(value) && counts.length > 0) {
            int offset = 0;
            try {
                // If the counts run past the end of the value, substring throws, the loop stops,
                // and the remaining entries stay null.
                for (int i = 0; i < counts.length; i = i + 1) {
                    if (i == counts.length / 2) {
                        parts[i] = String
                                .copyValueOf(mixChars(value.substring(offset, counts[i] + offset).toCharArray(),
                                        true));
                    } else {
                        parts[i] = value.substring(offset, counts[i] + offset);
                    }
                    offset += counts[i];
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return parts;
    }

    // Shifts every char up by 2 when mixing, down by 2 otherwise.
    private static char[] mixChars(char[] chars, boolean mix) {
        // The shift is done in char arithmetic and cast back, so it wraps modulo 65536; shifting
        // up and then down by 2 restores every char, for example 'a' becomes 'c' and back to 'a'.
        char[] result = new char[chars.length];
        int i = 0;
        if (mix) {
            int length = chars.length;
            int index = 0;
            while (i < length) {
                result[index] = (char) (chars[i] + 2);
                index++;
                i++;
            }
        } else {
            int length2 = chars.length;
            int index = 0;
            while (i < length2) {
                result[index] = (char) (chars[i] - 2);
                index++;
                i++;
            }
        }
        return result;
    }

    private static void saveIndexFile(Context context, int[] counts, String suffix) {
        if (counts != null && counts.length > 0 && !TextUtils.isEmpty(suffix)) {
            // Example: counts {3,4,4,3,6} build "3/4/4/3/6/", and the substring below drops the
            // trailing slash.
            StringBuffer stringBuffer = new StringBuffer("");
            for (int i : counts) {
                stringBuffer.append(i);
                stringBuffer.append("/");
            }
            // The index file is named from suffix alone, while the pieces are named from suffix
            // followed by their index.
            String hashSHAKey = hashSHAKey(suffix);
            try {
                // Always writes under the app files directory because filePath is null, while
                // getIndexFromFile may read from a caller-given directory.
                stringToFile(getFile(context, hashSHAKey, null),
                        stringBuffer.substring(0, stringBuffer.length() - 1));
            } catch (IOException e) {
                LogUtils.warn("EncryptFileUtils", "saveIndexFile->saveStrs " + e.toString());
            }
        }
    }

    private static int[] getIndexFromFile(Context context, String suffix, String filePath) {
        if (TextUtils.isEmpty(suffix)) {
            return new int[0];
        }
        // A missing file reads as "", which splits into a single empty string; Integer.parseInt
        // then throws, and the catch returns an empty array.
        String[] split = readStrsFromFile(getFile(context, hashSHAKey(suffix), filePath)).split("/");
        if (split.length <= 0) {
            return new int[0];
        }
        int[] indexes = new int[split.length];
        try {
            for (int i = 0; i < split.length; i++) {
                // Any entry that is not a decimal int makes the whole index empty.
                indexes[i] = Integer.parseInt(split[i]);
            }
            return indexes;
        } catch (NumberFormatException e) {
            return new int[0];
        }
    }

    private static String readStrsFromFile(String path) {
        // An empty path, which getFile returns for a null context or an empty name, reads as "",
        // and so does a file that doesn't exist.
        return TextUtils.isEmpty(path) ? "" : new File(path).exists() ? getFileContent(new File(path))
                .toString() : "";
    }

    private static void saveStrsToFile(Context context, String[] parts, String suffix) {
        if (parts != null && parts.length > 0 && !TextUtils.isEmpty(suffix) && context != null) {
            for (int i = 0; i < parts.length; i++) {
                // Piece i is stored under the SHA-1 hex of suffix followed by the decimal i, for
                // example suffix + "0" for the first piece.
                String hashSHAKey = hashSHAKey(suffix + i);
                try {
                    stringToFile(getFile(context, hashSHAKey, null), parts[i]);
                } catch (IOException e) {
                    // A failed write is only logged, and the loop goes on to write the remaining
                    // pieces.
                    LogUtils.error("EncryptFileUtils", "saveStrsToFile->saveStrs " + e.toString());
                }
            }
        }
    }

    private static String getFile(Context context, String fileName, String filePath) {
        // When filePath is null the name is joined to context.getFilesDir(); otherwise it is
        // joined to filePath.
        return TextUtils.isEmpty(fileName) || context == null ? "" : filePath == null ? (
                context.getFilesDir() + File.separator) + fileName : (filePath + File.separator) + fileName;
    }

    public static int[] getDividerCounts(String value, String suffix) {
        // The four fixed lengths add up to 14 and the last piece takes the rest, so a 30-char
        // value gives {3, 4, 4, 3, 16}. The 16-char minimum keeps the last piece at least 2 chars
        // long.
        return (TextUtils.isEmpty(value) || value.length() < 16 || TextUtils.isEmpty(suffix)) ? new int[0]
                : new int[]{3, 4, 4, 3, value.length() - 14};
    }

    private static String hashSHAKey(String key) {
        return hashKeyForFile(key, "SHA-1");
    }

    /**
     * An empty key yields "". An empty algorithm, or one the platform lacks, yields the decimal
     * key.hashCode(), and any other failure yields "".
     */
    public static String hashKeyForFile(String key, String algorithm) {
        if (TextUtils.isEmpty(key)) {
            LogUtils.warn("EncryptFileUtils", "hashKeyForFile: key is empty");
            return "";
        } else if (TextUtils.isEmpty(algorithm)) {
            LogUtils.warn("EncryptFileUtils", "hashKeyForFile: algorithm is empty");
            return String.valueOf(key.hashCode());
        } else {
            String cacheKey;
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                // The key bytes are taken as UTF-8, so the digest, and with it the file names,
                // don't depend on the platform default charset.
                digest.update(key.getBytes("UTF-8"));
                // For SHA-1 the 20-byte digest becomes a 40-char lowercase hex name.
                return bytesToHexString(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                cacheKey = String.valueOf(key.hashCode());
            } catch (Exception e) {
                cacheKey = "";
            }
            return cacheKey;
        }
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255 before formatting, so byte -1
            // becomes "ff" rather than "ffffffff"; values below 16 get a leading zero, so 10
            // becomes "0a".
            String hexString = Integer.toHexString(b & 0xff);
            if (hexString.length() == 1) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    private static void stringToFile(String path, String content) throws IOException {
        // The false flag truncates the file, so a second save replaces the content instead of
        // adding to it.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8");
        try {
            // If write throws, the finally block still closes the writer and the exception goes on
            // to the caller, which logs it.
            outputStreamWriter.write(content);
        } finally {
            try {
                outputStreamWriter.close();
            } catch (IOException e) {
                LogUtils.error("EncryptFileUtils", "osw close IOException ");
            }
        }
    }

    private static StringBuffer getFileContent(File file) {
        StringBuffer stringBuffer = new StringBuffer();
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // Reads in 4096-char chunks until read returns -1, and appends only the count actually
            // read, so a short last chunk adds no stale chars.
            char[] buffer = new char[4096];
            while (true) {
                int read = bufferedReader.read(buffer);
                if (read == -1) {
                    break;
                }
                stringBuffer.append(buffer, 0, read);
            }
        } catch (FileNotFoundException e) {
            LogUtils.error("EncryptFileUtils", "getFileContent FileNotFoundException " + e.toString());
        } catch (IOException e) {
            LogUtils.error("EncryptFileUtils", "getFileContent IOException " + e.toString());
            // After a read error the file is deleted, so a later readStrsFromFile finds it missing
            // and returns "".
            if (file.delete()) {
                LogUtils.error("EncryptFileUtils", "IOException in EncryptFileUtils");
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtils.error("EncryptFileUtils", "fis close IOException " + e.toString());
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    LogUtils.error("EncryptFileUtils", "isr close IOException " + e.toString());
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtils.error("EncryptFileUtils", "br close IOException " + e.toString());
                }
            }
        }
        return stringBuffer;
    }

    private static String encryptToKeyStore(Context context, String plainText, String suffix) {
        String result;
        // An empty plaintext, a missing key or any cipher failure all return plainText unchanged,
        // so the result alone doesn't show whether encryption happened.
        if (TextUtils.isEmpty(plainText)) {
            LogUtils.error("EncryptFileUtils", "encryptToKeyStore text is null");
            return plainText;
        }
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            LogUtils.warn("EncryptFileUtils", " secretKey is null return");
            return plainText;
        }
        try {
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Initialising without an IV lets the provider pick a random one; getIV reads it back
            // below, and it must be stored for decryption.
            instance.init(Cipher.ENCRYPT_MODE, secretKey);
            // The ciphertext bytes are Base64-encoded with flag 0 and turned into a UTF-8 string,
            // which the split and char shift then handle as plain text.
            result = new String(Base64.encode(instance.doFinal(plainText.getBytes("UTF-8")), 0), "UTF-8");
            try {
                byte[] iv = instance.getIV();
                if (iv != null) {
                    // Each suffix keeps its own IV, so other suffixes' values still decrypt.
                    saveIv(context, iv, suffix);
                }
            } catch (Exception e) {
                // A failure to store the IV is only logged, and the encrypted text is still
                // returned.
                LogUtils.error("EncryptFileUtils", "Unknown exception while encrypt the cipher ");
            }
        } catch (NoSuchAlgorithmException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "NoSuchAlgorithmException while encrypt the cipher");
            return result;
        } catch (NoSuchPaddingException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "NoSuchPaddingException while encrypt the cipher");
            return result;
        } catch (InvalidKeyException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "InvalidKeyException while encrypt the cipher");
            return result;
        } catch (UnsupportedEncodingException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "UnsupportedEncodingException while encrypt the cipher");
            return result;
        } catch (IllegalBlockSizeException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "IllegalBlockSizeException while encrypt the cipher");
            return result;
        } catch (BadPaddingException e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils",
                    "BadPaddingException while encrypt the cipher" + e.getMessage());
            return result;
        } catch (Exception e) {
            result = plainText;
            LogUtils.error("EncryptFileUtils", "Unknown exception while encrypt the cipher ");
            return result;
        }
        return result;
    }

    private static String decryptFromKeyStore(Context context, String cipherText, String suffix) {
        if (TextUtils.isEmpty(cipherText)) {
            LogUtils.error("EncryptFileUtils", "decryptFromKeyStore text is null");
            return null;
        }
        // The IV must be the one saved when this text was encrypted; an IV saved later for the
        // same suffix overwrites it.
        byte[] readIv = readIv(context, suffix);
        if (readIv == null || readIv.length == 0) {
            LogUtils.error("EncryptFileUtils", "decryptFromKeyStore iv or length is null");
            return null;
        }
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            return null;
        }
        try {
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Unlike encryption, decryption must be given the IV explicitly.
            instance.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(readIv));
            // Reverses encryptToKeyStore: Base64-decode, decrypt, then read the bytes as UTF-8. A
            // key or IV that doesn't match typically fails the padding check and leads to null.
            return new String(instance.doFinal(Base64.decode(cipherText.getBytes("UTF-8"), 0)), "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("EncryptFileUtils", "NoSuchAlgorithmException while decrypt the cipher");
            return null;
        } catch (NoSuchPaddingException e) {
            LogUtils.error("EncryptFileUtils", "NoSuchPaddingException while decrypt the cipher");
            return null;
        } catch (InvalidKeyException e) {
            LogUtils.error("EncryptFileUtils", "InvalidKeyException while decrypt the cipher");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            LogUtils.error("EncryptFileUtils", "InvalidAlgorithmParameterException while decrypt the cipher");
            return null;
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("EncryptFileUtils", "UnsupportedEncodingException while decrypt the cipher");
            return null;
        } catch (IllegalBlockSizeException e) {
            LogUtils.error("EncryptFileUtils", "IllegalBlockSizeException while decrypt the cipher");
            return null;
        } catch (BadPaddingException e) {
            LogUtils.error("EncryptFileUtils",
                    "BadPaddingException while decrypt the cipher." + e.getMessage());
            return null;
        } catch (Exception e) {
            LogUtils.error("EncryptFileUtils", "Unknown exception while decrypt the cipher");
            return null;
        }
    }

    private static SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, here with no parameter, before entries
            // can be read.
            keyStore.load(null);
            // Both cipher methods call this method, so the key is created on first use and found
            // under the same alias afterwards.
            SecretKey secretKey = (SecretKey) keyStore.getKey("com.huawei.email", null);
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // Purposes value 3 combines encrypt (1) and decrypt (2), and CBC with PKCS7Padding
                // matches the transformation both cipher methods request.
                keyGenerator.init(new KeyGenParameterSpec.Builder("com.huawei.email", 3).setBlockModes("CBC")
                        .setEncryptionPaddings("PKCS7Padding").build());
                // generateKey stores the new key in the keystore under the alias, so later calls
                // find it instead of creating another.
                secretKey = keyGenerator.generateKey();
            }
            return secretKey;
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("EncryptFileUtils", "NoSuchAlgorithmException while getting secret key");
            return null;
        } catch (KeyStoreException e) {
            LogUtils.error("EncryptFileUtils", "KeyStoreException while getting secret key");
            return null;
        } catch (IOException e) {
            LogUtils.error("EncryptFileUtils", "IOException while getting secret key");
            return null;
        } catch (CertificateException e) {
            LogUtils.error("EncryptFileUtils", "CertificateException while getting secret key");
            return null;
        } catch (UnrecoverableEntryException e) {
            LogUtils.error("EncryptFileUtils", "UnrecoverableEntryException while getting secret key");
            return null;
        } catch (NoSuchProviderException e) {
            LogUtils.error("EncryptFileUtils", "NoSuchProviderException while getting secret key");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            LogUtils.error("EncryptFileUtils", "InvalidAlgorithmParameterException while getting secret key");
            return null;
        } catch (Exception e) {
            LogUtils.error("EncryptFileUtils", "Unknown exception while getting secret key");
            return null;
        }
    }

    private static byte[] readIv(Context context, String suffix) {
        // Mode 0 is private mode, the same one saveIv writes with.
        SharedPreferences preferences = context.getSharedPreferences("EMERGENCY_PREFERENCE", 0);
        // A null suffix, or a value saved before IVs were kept per suffix, reads the shared IV.
        String encodedIv = preferences.getString(suffix == null ? "encrypt_iv" : "encrypt_iv_" + hashSHAKey(suffix),
                preferences.getString("encrypt_iv", ""));
        if (TextUtils.isEmpty(encodedIv)) {
            return null;
        }
        try {
            // Turns the stored Base64 text back into the raw IV bytes passed to IvParameterSpec.
            return Base64.decode(encodedIv.getBytes("UTF-8"), 0);
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("EncryptFileUtils", "UnsupportedEncodingException whle reading IV value");
            return null;
        }
    }

    private static void saveIv(Context context, byte[] iv, String suffix) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // readIv in the same process sees the new value. The shared IV, which isIvSaved
            // checks, is still the most recent one.
            String encodedIv = new String(Base64.encode(iv, 0), "UTF-8");
            // Writes the IV under both the shared key and the per-suffix key in a single edit.
            context.getSharedPreferences("EMERGENCY_PREFERENCE", 0).edit().putString("encrypt_iv", encodedIv)
                    .putString("encrypt_iv_" + hashSHAKey(suffix), encodedIv).apply();
        } catch (UnsupportedEncodingException e) {
            LogUtils.error("EncryptFileUtils", "UnsupportedEncodingException while saving IV value");
        }
    }

    public static boolean isIvSaved(Context context) {
        // A null suffix makes readIv check only the shared encrypt_iv key, so this returns true
        // once any value has been encrypted and its IV saved, whatever its suffix.
        return readIv(context, null) != null;
    }
}
