/*
 * Looks up an existing email account for a sender address and maps a protocol and port string to a
 * security flag, each behind its own switch. The lookup runs only when the email_convertable
 * setting is "true". Its outcome is kept in a field that isConvertable returns, so isConvertable
 * reflects a lookup only after getExistingAccountCustom has reached its query. getAuthFlag acts
 * only when a system property read at class load is "true".
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

public class HwCustOmacpReceiverImpl extends HwCustOmacpReceiver {
    private static final String SSL_CERTIFICATES = "SSL";
    private static final String START_TLS_CERTIFICATES = "STARTTLS";
    private static final String TAG = "HwCustOmacpReceiverImpl";

    /**
     * Read once when the class loads; "true" in any letter case enables it, and an unset property
     * yields an empty string.
     */
    private static boolean sIsSupportSetSecureType = "true".equalsIgnoreCase((String) HwUtility
            .operateSystemPropertiesString("ro.omacp.email_secure_on", "", "get"));

    /**
     * Shared by the lookup and isConvertable; it holds the result of the latest lookup that got
     * past the guard.
     */
    private boolean isAccountMatched = false;

    private boolean isCustOptionOn() {
        Context context = HwUtils.getAppContext();
        String options = HwUtility.settingExGetString(context, "email_convertable");
        // Case-insensitive, so "TRUE" also turns it on; a missing value gives false.
        return "true".equalsIgnoreCase(options);
    }

    @Override
    public boolean isConvertable() {
        return isAccountMatched;
    }

    @Override
    public Account getExistingAccountCustom(Context context, String fromAddress) {
        if (!isCustOptionOn() || fromAddress == null) {
            return null;
        }
        // Cleared only after the guard, so an early return leaves the previous result in place.
        isAccountMatched = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "emailAddress=?", new String[] {
                        fromAddress
                    }, null);
            // The first row that restores to a real account wins; rows whose account cannot be
            // restored are skipped.
            while (c != null && c.moveToNext()) {
                long accountId = c.getLong(0);
                if (accountId != -1L) {
                    Account account = Account.restoreAccountWithId(context, accountId);
                    if (null != account) {
                        isAccountMatched = true;
                        return account;
                    }
                }
            }
            return null;
        } finally {
            // Closing here covers both the early return with an account and the fall-through to
            // null.
            if (c != null) {
                c.close();
            }
        }
    }

    // Returns 1 for SSL/TLS and 2 for STARTTLS, otherwise the given default
    @Override
    public int getAuthFlag(String protocol, String portNumber, int defaultTag) {
        if (!sIsSupportSetSecureType || portNumber == null) {
            return defaultTag;
        }
        // Example: ("smtp", "465") gives 1, ("imap", "starttls") gives 2, and ("pop3", "110") or
        // an unknown protocol keeps defaultTag.
        int tag = defaultTag;
        if (protocol.equals("imap")) {
            // The port field may hold either a port number or the word SSL or STARTTLS, matched in
            // any letter case.
            if ("993".equalsIgnoreCase(portNumber)
                    || SSL_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 1;
            } else if (START_TLS_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 2;
            }
        } else if (protocol.equals("pop3")) {
            if ("995".equalsIgnoreCase(portNumber)
                    || SSL_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 1;
            } else if (START_TLS_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 2;
            }
        } else if (protocol.equals("smtp")) {
            if ("465".equalsIgnoreCase(portNumber)
                    || SSL_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 1;
            } else if (START_TLS_CERTIFICATES.equalsIgnoreCase(portNumber)) {
                tag = 2;
            }
        }
        return tag;
    }
}
