/*
 * Holds DownloadCallback, through which a download widget reports state and receives progress.
 */
package com.huawei.mail.ui;

public class DownloadState {

    private DownloadState() {
    }

    public interface DownloadCallback {
        void setProgress(int progress);

        int getMaxProgress();

        int getState();

        void updateState(int state);
    }
}
