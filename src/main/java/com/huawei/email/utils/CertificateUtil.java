/*
 * Opens the system certificate installer from a fragment, so the outcome comes back to that
 * fragment under the given request code.
 */
package com.huawei.email.utils;

import android.app.Fragment;
import android.security.KeyChain;

import com.android.mail.utils.Utils;

public class CertificateUtil {
    public static void startInstallCertActivity(final Fragment fragment,
                    final int requestCode) {
        Utils.safeStartActivityForResult(fragment, KeyChain.createInstallIntent(), requestCode);
    }
}
