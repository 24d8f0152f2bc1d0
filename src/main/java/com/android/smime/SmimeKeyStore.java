/*
 * Keeps per-account certificate chains, keyed by e-mail address, in a BKS keystore file in the
 * app's files directory, with a process-wide LRU cache of loaded keystores. Public calls turn an
 * address into a lowercased "chain:" alias, then read or change the keystore through getKeyStore
 * under one shared lock. Each change is written back to disk straight away. getKeyStore reloads
 * the file on every call and refreshes the cache only when the entry count differs. Account
 * certificates held by the system KeyChain are read separately, by KeyChain alias.
 */
package com.android.smime;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

public class SmimeKeyStore implements InterfaceKeyStore {
    /**
     * Loaded keystores by account id. LruCache's default sizeOf counts each entry as 1, so up to
     * 71680 accounts are kept before the least recently used one is evicted. Every access in this
     * class happens inside sKeyStoreLock.
     */
    private static volatile LruCache<Long, KeyStore> sKeyStores = new LruCache<>(71680);

    /**
     * Serialises cache lookups, keystore loads and the read-modify-save sequences in this class,
     * so a change and its write to the same file are not interleaved with another thread's.
     */
    private static final Object sKeyStoreLock = new Object();

    /**
     * One file per account, named from the account id plus a fixed suffix; both reads and writes
     * use this path.
     */
    public static File getKeyStoreFile(Context context, long accountId) {
        return new File(context.getFilesDir(), accountId + "_keystore.bc");
    }

    /**
     * Deletes the stored chain for the address and rewrites the file. A missing keystore file
     * comes back from getKeyStore as KeyStoreException and is rethrown as CertificateException, as
     * is an absent alias. An invalid address throws IllegalArgumentException from
     * getAliasFromEmail.
     */
    public void removeCertificateChain(String emailAddress, Context context, long accountId)
            throws IllegalArgumentException, CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress is null");
        }
        String alias = getAliasFromEmail("chain:", emailAddress);
        KeyStore keyStore;
        try {
            synchronized (sKeyStoreLock) {
                keyStore = getKeyStore(false, context, accountId);
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                    saveKeyStore(keyStore, context, accountId);
                    return;
                }
            }
            // Reached only when the alias was absent, after the lock has been released.
            throw new CertificateException("certificate doesn't exist");
        } catch (KeyStoreException ex) {
            LogUtils.warn("SmimeKeyStore", "removeCertificateChain catch KeyStoreException" + ex
                    .getMessage());
            throw new CertificateException("removeCertificateChain() failed");
        }
    }

    /**
     * Stores or replaces the chain under the address alias, creating an empty keystore if the
     * account has none yet, then writes it back under the same lock.
     */
    protected void saveCertificateChain(X509Certificate[] certs, String emailAddress, Context
            context, long accountId) throws IllegalArgumentException, CertificateException {
        if (certs == null) {
            throw new IllegalArgumentException("certificates == null");
        } else if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress is null");
        } else {
            String alias = getAliasFromEmail("chain:", emailAddress);
            KeyStore keyStore;
            try {
                synchronized (sKeyStoreLock) {
                    keyStore = getKeyStore(true, context, accountId);
                    // The key bytes are the leaf's encoded public key, not a private key. certs
                    // must hold at least one certificate, and certs[0] is the one whose key is
                    // stored. setKeyEntry replaces any existing entry with this alias.
                    keyStore.setKeyEntry(alias, certs[0].getPublicKey().getEncoded(), certs);
                    saveKeyStore(keyStore, context, accountId);
                }
            } catch (KeyStoreException e) {
                LogUtils.warn("SmimeKeyStore", "saveCertificateChain failed!", e);
                throw new CertificateException("saveCertificateChain() failed");
            }
        }
    }

    /**
     * Returns null rather than throwing when the keystore is missing or no chain exists, because
     * getCertificateChainGeneric swallows those failures; only a null or invalid address throws.
     */
    public X509Certificate[] getCertificateChain(String emailAddress, Context context, long
            accountId) throws IllegalArgumentException, CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress is null");
        } else {
            return getCertificateChainGeneric(getAliasFromEmail("chain:", emailAddress), context,
                    accountId);
        }
    }

    /**
     * Loads the account file as a BKS keystore with no password when it exists and is non-empty.
     * Otherwise it creates an empty in-memory keystore if create is set, or fails. Every security
     * or I/O failure, including the not-found case, is rewrapped as KeyStoreException, and the
     * input stream is closed in all cases.
     */
    private KeyStore openKeyStore(boolean create, Context context, long accountId) throws
            KeyStoreException {
        FileInputStream fis = null;
        KeyStore trustStore;
        try {
            trustStore = KeyStore.getInstance("BKS");
            File filesDir = getKeyStoreFile(context, accountId);
            // A zero-length file is treated like a missing one, so load never runs on an empty
            // file; with create false it still ends in the not-found error.
            if (filesDir.exists() && filesDir.length() > 0) {
                fis = new FileInputStream(filesDir);
                trustStore.load(fis, null);
            } else if (create) {
                trustStore.load(null);
            } else {
                throw new KeyStoreException("keystore not found");
            }
            return trustStore;
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("openKeyStore() failed" + e.getMessage());
        } catch (IOException e) {
            throw new KeyStoreException("IOException:openKeyStore() failed");
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Builds the alias as prefix plus the lowercased, validated address, so different
     * capitalisations map to the same entry. A MessagingException from validation becomes an
     * IllegalArgumentException carrying its message.
     */
    private String getAliasFromEmail(String prefix, String emailAddress) throws
            IllegalArgumentException {
        String address;
        try {
            address = SmimeUtilities.formatAndCheckEmail(emailAddress);
            return prefix + address;
        } catch (MessagingException e) {
            LogUtils.error("SmimeKeyStore", "bad email address");
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Returns the cached keystore for the account, but always reopens the file first. With no
     * cache entry, the fresh load is cached; with one, the fresh load replaces it only if the
     * entry count differs. Callers that already hold sKeyStoreLock re-enter it here, which Java
     * monitors allow. A missing file with create false throws before the cache is touched.
     */
    private KeyStore getKeyStore(boolean create, Context context, long accountId)
            throws KeyStoreException {
        synchronized (sKeyStoreLock) {
            KeyStore ks;
            if (sKeyStores.get(accountId) == null) {
                ks = openKeyStore(create, context, accountId);
                sKeyStores.put(accountId, ks);
            } else {
                ks = openKeyStore(create, context, accountId);
                KeyStore tmp = sKeyStores.get(accountId);
                // Only the entry count is compared. For example, a cached store of 3 entries and a
                // file of 3 entries keeps the cached object, while 3 against 4 swaps in the
                // reload.
                if (tmp.size() != ks.size()) {
                    sKeyStores.put(accountId, ks);
                }
            }
            return sKeyStores.get(accountId);
        }
    }

    /**
     * Writes the whole keystore over the account file with no password. A new file is first
     * created readable and writable by the owner only, and if that fails it throws. I/O and
     * security errors become KeyStoreException, while a close failure is only logged.
     */
    private void saveKeyStore(KeyStore ks, Context context, long accountId) throws
            IllegalArgumentException, KeyStoreException {
        if (ks == null) {
            throw new IllegalArgumentException("trustStore == null");
        }
        FileOutputStream fos = null;
        try {
            File filesDir = getKeyStoreFile(context, accountId);
            if (!filesDir.exists()) {
                if (!filesDir.createNewFile()) {
                    throw new KeyStoreException("Could not create keystore file!");
                }
                boolean setReadable = filesDir.setReadable(true, true);
                boolean setWritable = filesDir.setWritable(true, true);
                if (!setReadable || !setWritable) {
                    throw new KeyStoreException("keystore file authority failed.");
                }
            }
            fos = new FileOutputStream(filesDir);
            ks.store(fos, null);
        } catch (IOException e) {
            throw new KeyStoreException("saveKeyStore() failed IOException");
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("saveKeyStore() failed" + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.error("SmimeKeyStore", "saveKeyStore() fos close failed.");
                }
            }
        }
    }

    /**
     * Looks up a single certificate by alias. KeyStore.getCertificate gives null for an unknown
     * alias, while a missing keystore file becomes CertificateException.
     */
    private Certificate getCertificateGeneric(String alias, Context context, long accountId)
            throws IllegalArgumentException, CertificateException {
        if (alias == null) {
            throw new IllegalArgumentException("alias == null");
        }
        try {
            return getKeyStore(false, context, accountId).getCertificate(alias);
        } catch (GeneralSecurityException e) {
            throw new CertificateException("getCertificateGeneric() failed");
        }
    }

    /**
     * Reads the chain for the alias and re-parses each entry through an X.509 CertificateFactory
     * to get X509Certificate instances. Returns null for an unknown alias or any security failure,
     * including a missing keystore file.
     */
    private X509Certificate[] getCertificateChainGeneric(String alias, Context context, long
            accountId) {
        X509Certificate[] certs;
        int i = 0;
        try {
            Certificate[] certChain = getKeyStore(false, context, accountId).getCertificateChain
                    (alias);
            if (certChain == null) {
                LogUtils.warn("SmimeKeyStore", "getCertificateChain null!");
                return null;
            }
            certs = new X509Certificate[certChain.length];
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            while (i < certChain.length) {
                // Round-trips each entry through its encoded form. A parsed certificate that is
                // not an X509Certificate leaves its array slot null.
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream
                        (certChain[i].getEncoded()));
                if (cert instanceof X509Certificate) {
                    certs[i] = (X509Certificate) cert;
                }
                i++;
            }
            return certs;
        } catch (GeneralSecurityException e) {
            LogUtils.warn("SmimeKeyStore", "getCertificateChain failed!" + e.toString());
            return null;
        }
    }

    /**
     * Same alias as getCertificateChain, but returns only the first certificate of the stored
     * chain. Unlike it, this rejects a null context and throws CertificateException when the
     * keystore is missing.
     */
    public Certificate getCertificate(String emailAddress, Context context, long accountId)
            throws IllegalArgumentException, CertificateException {
        if (emailAddress == null) {
            throw new IllegalArgumentException("emailAddress is null");
        } else if (context == null) {
            throw new IllegalArgumentException("context == null");
        } else {
            return getCertificateGeneric(getAliasFromEmail("chain:", emailAddress), context,
                    accountId);
        }
    }

    /**
     * Reads from the system KeyChain rather than the account file and returns the first
     * certificate of the chain under the given alias. Returns null for an empty alias, an empty
     * chain, or a KeyChain or interruption failure, and those failures are only logged.
     */
    public Certificate getAccountCertificate(Context context, String certificateAlias) {
        X509Certificate[] keychainCerts;
        if (TextUtils.isEmpty(certificateAlias)) {
            return null;
        }
        try {
            keychainCerts = KeyChain.getCertificateChain(context, certificateAlias);
            if (keychainCerts == null || keychainCerts.length <= 0) {
                return null;
            }
            return keychainCerts[0];
        } catch (KeyChainException e) {
            LogUtils.error("SmimeKeyStore", "failed to get certificate chain : " + e.getMessage());
            return null;
        } catch (InterruptedException e) {
            LogUtils.error("SmimeKeyStore", "interrupted to get certificate chain : " + e.getMessage());
            return null;
        }
    }
}
