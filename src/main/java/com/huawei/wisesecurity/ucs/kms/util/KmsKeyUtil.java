/*
 * Loads keys from the Android keystore and rebuilds Java key objects from encoded bytes. loadKey
 * reads a JSON record kept in shared preferences under the same alias as the keystore entry. It
 * uses that record's keyType to choose between a stored secret key and the public key from a key
 * pair's certificate. generatePrivateKey and generatePublicKey decode PKCS#8 and X.509 bytes with
 * a KeyFactory for the named algorithm, turning decoding failures into UcsException 4106.
 */
package com.huawei.wisesecurity.ucs.kms.util;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.common.utils.SpUtil;
import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KmsKeyUtil {

    /**
     * Holds the AES inner index as text because loadKey compares it with the keyType string read
     * from JSON; any type not in this list is treated as a key pair.
     */
    private static final List<String> aesKeyTypes = Arrays.asList(String.valueOf(KeyAlgorithm.AES.getInnerIndex()));

    public static Key loadKey(String alias, Context context)
            throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
                    UnrecoverableEntryException, UcsException, JSONException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // When no record exists the empty default reaches the JSONObject constructor, which throws
        // JSONException, so a missing record fails before any key lookup.
        String values = SpUtil.getString(alias, "", context);
        JSONObject jsonObject = new JSONObject(values);
        // getString throws JSONException when the field is absent, so the empty check below only
        // covers a field that is present but empty.
        String keyType = jsonObject.getString("keyType");
        if (TextUtils.isEmpty(keyType)) {
            throw new UcsException(4013L, "Get alias keyType error. keyType is empty.");
        }

        Key key;
        if (aesKeyTypes.contains(keyType)) {
            key = keyStore.getKey(alias, null);
            if (key == null) {
                throw new UcsException(4006L, "Get SecretKey error. Unknown alias.");
            }
        } else {
            // The cast fails with ClassCastException if the alias holds a secret key rather than a
            // key pair.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            if (privateKeyEntry == null) {
                throw new UcsException(4006L, "Get PublicKey error. Unknown alias.");
            }
            Certificate certificate = privateKeyEntry.getCertificate();
            key = certificate.getPublicKey();
        }
        return key;
    }

    public static PrivateKey generatePrivateKey(byte[] encoded, String keyType)
            throws UcsException {
        try {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance(keyType);
            return keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | ClassCastException e) {
            throw new UcsException(4106L, "Generator private key error." + e.getMessage());
        }
    }

    public static boolean isEmptyBytes(byte[] arr) {
        return arr == null || arr.length == 0;
    }

    public static PublicKey generatePublicKey(byte[] encoded, String keyType)
            throws UcsException {
        try {
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(encoded);
            KeyFactory keyFactory = KeyFactory.getInstance(keyType);
            return keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | ClassCastException e) {
            throw new UcsException(4106L, "Generator public key error." + e.getMessage());
        }
    }

}
