package com.android.email;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;

/** Whether an attachment may be opened, and if not, why (the deny flags). */
public class AttachmentInfo {
    /** Deny flag: no installed app opens this type. */
    public static final int DENY_NO_INTENT = 0x04;
    /** Deny flag: installing packages from here is not allowed. */
    public static final int DENY_APK_INSTALL = 0x10;
    /** Deny flag: the account's policy does not allow attachments. */
    public static final int DENY_POLICY = 0x20;

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final String mName;
    private final int mDenyFlags;

    public AttachmentInfo(Context context, EmailContent.Attachment attachment) {
        mName = attachment.mFileName;
        Uri uri = attachment.mContentUri == null ? null : Uri.parse(attachment.mContentUri);
        Policy policy = null;
        Account account = Account.restoreAccountWithId(context, attachment.mAccountKey);
        if (account != null && account.mPolicyKey > 0) {
            policy = account.getAccountPolicy(context);
        }
        mDenyFlags = getDenyFlags(context, attachment.mMimeType, uri,
                policy != null && policy.mDontAllowAttachments);
    }

    /** The deny flags of an attachment of this type; 0 when it may be opened. */
    public static int getDenyFlags(Context context, String mimeType, Uri uri,
            boolean deniedByPolicy) {
        int flags = deniedByPolicy ? DENY_POLICY : 0;
        PackageManager pm = context.getPackageManager();
        if (APK_TYPE.equalsIgnoreCase(mimeType) && !pm.canRequestPackageInstalls()) {
            flags |= DENY_APK_INSTALL;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            flags |= DENY_NO_INTENT;
        }
        return flags;
    }

    public boolean isAllowView() {
        return mDenyFlags == 0;
    }

    public int getDenyFlags() {
        return mDenyFlags;
    }

    public String getName() {
        return mName;
    }
}
