// Stand-in for the device's AndroidKeyStore (the key store provider a device's framework installs), for hosts without it.
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/**
 * The "AndroidKeyStore" provider of a device: a key store of the app's keys by alias, and an RSA
 * key pair generator that makes the pair an alias names (KeyPairGeneratorSpec or
 * KeyGenParameterSpec) with a self-signed certificate of the spec's subject, serial number and
 * dates, and keeps it in that store. Keys live in memory. A run that needs it calls
 * {@link #install()}.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Keys sit only in this map, so they last only as long as the process, unlike the device's
     * AndroidKeyStore, which keeps them in its key store across restarts of the app.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        // Only a KeyStore and an RSA KeyPairGenerator are registered here, unlike the device's
        // provider, which also offers EC key pairs and secret-key generators.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new RsaGenerator();
            }
        });
    }

    /** Installs the provider (once a process), holding no keys yet: as on a newly set up device. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // Every call empties the store, even when the provider was already added, unlike a device,
        // where keys made earlier stay.
        ENTRIES.clear();
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, new Certificate[] {cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device's key store is not written out");
        }

        /**
         * The stream and password are ignored here, unlike the device's store, which throws
         * IllegalArgumentException for either when it is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // The keys are the device's: nothing to read.
        }
    }

    private static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String mAlias;
        private X500Principal mSubject;
        private BigInteger mSerial;
        private Date mStart;
        private Date mEnd;
        private int mKeySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore needs a spec naming the alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                mAlias = spec.getKeystoreAlias();
                mSubject = spec.getSubjectDN();
                mSerial = spec.getSerialNumber();
                mStart = spec.getStartDate();
                mEnd = spec.getEndDate();
                mKeySize = spec.getKeySize() > 0 ? spec.getKeySize() : mKeySize;
            } else if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                mAlias = spec.getKeystoreAlias();
                mSubject = spec.getCertificateSubject();
                mSerial = spec.getCertificateSerialNumber();
                mStart = spec.getCertificateNotBefore();
                mEnd = spec.getCertificateNotAfter();
                mKeySize = spec.getKeySize() > 0 ? spec.getKeySize() : mKeySize;
            } else {
                throw new InvalidAlgorithmParameterException("not a key store spec: " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The pair comes from the JDK's software RSA generator, so getEncoded gives the
                // private key's bytes, unlike a device key, whose material stays inside the key
                // store.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(mKeySize);
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = new X500Name(mSubject.getName());
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, mSerial, mStart, mEnd, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(mAlias, new Entry(pair.getPrivate(), new Certificate[] {cert}));
                return pair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException
                    | OperatorCreationException | CertificateException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
