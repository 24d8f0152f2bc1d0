/*
 * Saves strings under a suffix with EncryptFileUtils.saveStrWithSuffix and reads them back with
 * getStrBySuffix. The first case, with the last flag false, checks that a second save under one
 * suffix replaces the first. The second case puts a key entry in the AndroidKeyStore, saves with
 * the flag true under two suffixes, and checks that the later save leaves the earlier suffix's
 * value readable.
 */
package com.huawei.emailcommon.encrypt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import androidkeystore.AndroidKeyStoreProvider;

/** Values kept in pieces in the app's files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncryptFileUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void savingASuffixAgainReplacesItsValue() {
        EncryptFileUtils.saveStrWithSuffix(mContext, "0123456789ABCDEF01", "encode", false);
        EncryptFileUtils.saveStrWithSuffix(mContext, "FEDCBA9876543210FE", "encode", false);
        assertEquals("FEDCBA9876543210FE", EncryptFileUtils.getStrBySuffix(mContext, "encode", false));
    }

    @Test
    public void keyStoreValueStillReadsAfterAnotherSuffixIsSaved() throws Exception {
        // The provider is installed before KeyStore.getInstance, which looks the "AndroidKeyStore"
        // type up among the installed providers.
        AndroidKeyStoreProvider.install();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An entry under this alias exists before any save with the flag true takes place.
        keyStore.setKeyEntry("com.huawei.email", new SecretKeySpec(new byte[16], "AES"), null, null);
        EncryptFileUtils.saveStrWithSuffix(mContext, "0123456789ABCDEF01", "first", true);
        EncryptFileUtils.saveStrWithSuffix(mContext, "FEDCBA9876543210FE", "second", true);
        // Saving under "second" must not disturb what "first" reads back.
        assertEquals("0123456789ABCDEF01", EncryptFileUtils.getStrBySuffix(mContext, "first", true));
    }
}
