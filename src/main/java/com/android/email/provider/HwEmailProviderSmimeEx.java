/*
 * Provides S/MIME hooks with do-nothing defaults. getInstance asks HwExtensionUtils.createObj for
 * an extension object and falls back to a plain instance when that returns null. The defaults
 * delete nothing, write nothing and report -1 from fetchEasMessageFailed.
 */
package com.android.email.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.emailcommon.provider.EmailContent;
import com.huawei.extension.HwExtensionUtils;

public class HwEmailProviderSmimeEx {
    public static HwEmailProviderSmimeEx getInstance() {
        HwEmailProviderSmimeEx instance = (HwEmailProviderSmimeEx) HwExtensionUtils.createObj(HwEmailProviderSmimeEx.class);
        if (instance == null) {
            instance = new HwEmailProviderSmimeEx();
        }
        return instance;
    }

    public void deleteCacheMessage(Context context, EmailContent.Message message) {
        return;
    }

    public void deleteAccountMimeData(Context context, long accountId) {
        return;
    }

    public void deleteMessageAttachments(EmailProvider provider, Uri uri) {
    }

    /**
     * -1 tells the caller that no failed-fetch message id was recorded.
     */
    public long fetchEasMessageFailed(EmailProvider provider, Bundle bundle) {
        return -1;
    }

    public void deleteSmimeFile(EmailProvider provider, String selection) {
        return;
    }

    public void writeSecuredMessageToFile(EmailProvider provider, EmailContent.Message message) {
    }
}
