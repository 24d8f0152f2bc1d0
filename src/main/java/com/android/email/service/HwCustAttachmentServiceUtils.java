/*
 * Default hooks: setting a limit does nothing, and no attachment is ever judged too large for
 * auto-download.
 */
package com.android.email.service;

public class HwCustAttachmentServiceUtils {
    public void setAttachmentLimit(long size) {
    }

    public boolean isExceedAutoDownloadSize(int priority, long size) {
        return false;
    }
}
