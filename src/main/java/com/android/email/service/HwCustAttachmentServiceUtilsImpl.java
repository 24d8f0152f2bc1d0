/*
 * Limits attachment auto-download by size, but only when the "ro.config.limit_att_download" system
 * property reads exactly "true"; otherwise both methods do nothing. The limit starts at 52428800
 * bytes (50 MiB).
 */
package com.android.email.service;

import com.android.baseutils.LogUtils;
import com.huawei.emailcommon.utility.HwUtility;

public class HwCustAttachmentServiceUtilsImpl extends HwCustAttachmentServiceUtils {
    private static final String TAG = "HwCustAttachmentServiceUtilsImpl";
    private static final int PRIORITY_FOREGROUND = 2;
    private static final int PRIORITY_SEND_MAIL = 1;
    public static final boolean IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD = "true".equals(
            HwUtility.operateSystemPropertiesString("ro.config.limit_att_download", "false", "get"));
    private long mAutoDownloadAttachmentLimit = 52428800;

    @Override
    public boolean isExceedAutoDownloadSize(int priority, long attachmentSize) {
        if (!IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD) {
            return false;
        }
        // Priorities 2 and 1 are never skipped. Example: at priority 0 with the 50 MiB limit, a 60
        // MiB attachment returns true and a 50 MiB one returns false.
        if ((priority == 2 || priority == 1 ? 0 : 1) == 0 || this.mAutoDownloadAttachmentLimit >= attachmentSize) {
            return false;
        }
        LogUtils.info(TAG, "Skip attachment download as max size exceed");
        return true;
    }

    @Override
    public void setAttachmentLimit(long maxSize) {
        if (IS_LIMIT_ATTACHMENT_AUTO_DOWNLOAD) {
            // An out-of-range size resets the limit to 50 MiB instead of clamping to the nearest
            // bound: 512 KiB becomes 50 MiB, while 10 MiB is kept.
            if (maxSize > 52428800 || maxSize < 1048576) {
                this.mAutoDownloadAttachmentLimit = 52428800;
            } else {
                this.mAutoDownloadAttachmentLimit = maxSize;
            }
        }
    }
}
