package com.android.emailcommon.provider;

import android.net.Uri;

/** The CertTrust table: serial numbers of certificates the user chose to trust. */
public final class CertTrust {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/certtrust");

    private CertTrust() {
    }
}
