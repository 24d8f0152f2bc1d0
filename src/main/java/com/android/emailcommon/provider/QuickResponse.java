package com.android.emailcommon.provider;

import android.net.Uri;

/** The QuickResponse table: canned replies of an account. */
public final class QuickResponse {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/quickresponse");
    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;

    private QuickResponse() {
    }
}
