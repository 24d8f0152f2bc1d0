package com.huawei.emailcommon.encrypt;

import android.util.Base64;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA
 */
public class RsaUtil {
    private RsaUtil() {
        throw new UnsupportedOperationException();
    }

    private static final String KEY_ALGORITHM = "RSA";

    private static final int KEY_SIZE = 3072;

    /**
     * Base64 decrypts the string
     *
     * @param rsaString RSA string
     * @return byte []
     */
    private static byte[] decryptBase64(String rsaString) {
        return Base64.decode(rsaString, Base64.DEFAULT);
    }

    /**
     * BASE64 encrypts byte [] into a string
     *
     * @param bytes byte []
     * @return String
     */
    private static String encryptBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Initialize the key and generate the public and private key with a
     * length of 3072 bits.
     *
     * @return Map Return the key index collection
     * @throws IOException IOException
     */
    public static Map<String, Object> initKey() throws IOException {
        try {
            LogUtils.info("RsaUtil", "init begin.");
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            keyPairGen.initialize(KEY_SIZE);
            KeyPair keyPair = keyPairGen.genKeyPair();
            LogUtils.info("RsaUtil", "get Pair end.");
            RSAPublicKey publicKey = keyPair.getPublic() instanceof RSAPublicKey
                ? (RSAPublicKey) keyPair.getPublic() : null;
            LogUtils.info("RsaUtil", "get public end.");
            RSAPrivateKey privateKey = keyPair.getPrivate() instanceof RSAPrivateKey
                ? (RSAPrivateKey) keyPair.getPrivate() : null;
            LogUtils.info("RsaUtil", "get private end.");

            if (null == publicKey || null == privateKey) {
                LogUtils.warn("RsaUtil", "get failed.");
                return null;
            }
            Map<String, Object> keyMap = new HashMap<>(2);
            keyMap.put("RSAPublicKey", publicKey);
            keyMap.put("RSAPrivateKey", privateKey);
            LogUtils.info("RsaUtil", "init end.");
            return keyMap;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("initKey NoSuchAlgorithmException" + e.getMessage());
        }
    }

    /**
     * Public key encryption
     *
     * @param info Encrypted information
     * @param key Encrypted key
     * @return String Return ciphertext
     * @throws GeneralSecurityException GeneralSecurityException
     */
    public static String encryptByPubKey(String info, String key) throws GeneralSecurityException {
        if ((null == info) || (info.isEmpty())) {
            return "";
        }
        if ((null == key) || (key.isEmpty())) {
            return "";
        }

        byte[] infoByte;
        try {
            infoByte = encryptByPubKey(info.getBytes("UTF-8"), decryptBase64(key));
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException();
        }
        return encryptBase64(infoByte);
    }

    /**
     * Public key encryption
     *
     * @param data Encrypted information
     * @param publicKeyEncoded Encrypted key
     * @return byte [] Returns the encrypted content
     * @throws GeneralSecurityException GeneralSecurityException
     */
    private static byte[] encryptByPubKey(byte[] data, byte[] publicKeyEncoded) throws GeneralSecurityException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyEncoded);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * Private key decryption
     *
     * @param data Encrypted information
     * @param privatedKeyEncoded Decrypted key
     * @return byte [] Return decrypted content
     * @throws GeneralSecurityException GeneralSecurityException
     */
    private static byte[] decryptByPriKey(byte[] data, byte[] privatedKeyEncoded) throws GeneralSecurityException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privatedKeyEncoded);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Private key decryption
     *
     * @param info Decryption information
     * @param key Decrypted key
     * @return String Return plaintext
     * @throws GeneralSecurityException GeneralSecurityException
     */
    public static String decryptByPriKey(String info, String key) throws GeneralSecurityException {
        if ((null == info || info.isEmpty()) || (null == key || key.isEmpty())) {
            return "";
        }

        byte[] infoByte = decryptByPriKey(decryptBase64(info), decryptBase64(key));
        String pwdInfo;
        try {
            pwdInfo = new String(infoByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            pwdInfo = "";
            LogUtils.warn("RsaUtil", e.getMessage());
        }
        return pwdInfo;
    }

    /**
     * getPrivateKey
     *
     * @param keyMap Index name of the collection saved key pair
     * @return String
     */
    public static String getPrivateKey(final Map<String, Object> keyMap) {
        if (keyMap == null || keyMap.isEmpty()) {
            return "";
        }
        Key privateKey = keyMap.get("RSAPrivateKey") instanceof Key ? (Key) keyMap.get("RSAPrivateKey") : null;
        if (privateKey == null) {
            return "";
        }

        return encryptBase64(privateKey.getEncoded());
    }

    /**
     * get Public Key
     *
     * @param keyMap Index name of the collection saved key pair
     * @return String
     */
    public static String getPublicKey(final Map<String, Object> keyMap) {
        if (keyMap == null || keyMap.isEmpty()) {
            return "";
        }
        Key publicKey = keyMap.get("RSAPublicKey") instanceof Key ? (Key) keyMap.get("RSAPublicKey") : null;
        if (publicKey == null) {
            return "";
        }

        return encryptBase64(publicKey.getEncoded());
    }
}
