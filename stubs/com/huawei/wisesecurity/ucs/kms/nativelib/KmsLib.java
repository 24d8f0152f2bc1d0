// Stands in for the vendor's security SDK (UCS KMS) binding to its native key store library. That
// library is not part of this build, so it answers as a device without it: every call fails with
// UcsException, and the callers fall back or report the error.
package com.huawei.wisesecurity.ucs.kms.nativelib;

import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.kms.request.KeyInfo;

public final class KmsLib {
    private static final long ERROR_NO_NATIVE = 4104L;

    private KmsLib() {
    }

    private static UcsException unavailable() {
        return new UcsException(ERROR_NO_NATIVE, "native kms library not available");
    }

    public static void checkNativeLibrary() throws UcsException {
        throw unavailable();
    }

    public static void init(String filesDir, String caller) throws UcsException {
        throw unavailable();
    }

    public static byte[] getRandom(int length) throws UcsException {
        throw unavailable();
    }

    public static byte[] pbkdf(byte[] data, byte[] salt, int keyLength, int iterations, int mdType)
            throws UcsException {
        throw unavailable();
    }

    public static void mbedGenerateKey(int keyAlg, int keyLen, String filesDir, String storeType, String alias)
            throws UcsException {
        throw unavailable();
    }

    public static byte[] mbedCrypt(int mode, byte[] data, byte[] iv, int tagLen, byte[] aad, String alias,
            String rootPath, String filesDir) throws UcsException {
        throw unavailable();
    }

    public static byte[] ecdh(byte[] peerKey, int saveKey, int keyLen, String newAlias, String filesDir,
            String rootPath, String alias) throws UcsException {
        throw unavailable();
    }

    public static byte[] signData(int signAlg, byte[] data, String alias, String rootPath, String filesDir)
            throws UcsException {
        throw unavailable();
    }

    public static byte[] getPublicKey(String alias, String rootPath, String filesDir) throws UcsException {
        throw unavailable();
    }

    public static void remove(int keyAlg, String filesDir, String storeType, String alias) throws UcsException {
        throw unavailable();
    }

    public static byte[] doHmac(byte[] data, String alias, String rootPath, String filesDir) throws UcsException {
        throw unavailable();
    }

    public static KeyInfo getKeyInfo(String filesDir, String rootPath, String alias) throws UcsException {
        throw unavailable();
    }
}
