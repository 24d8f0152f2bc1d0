/*
 * Carries one import job's inputs and state: the target calendar account id, a source path that is
 * read as a URI string when the scheme flag is set and as a file path otherwise, and a status
 * taken from the constants below.
 */
package com.huawei.mail.vcalendar;

import android.net.Uri;

import java.io.File;

/**
 * vcs import request body.
 */
public class ImportRequest {
    public static final int INPROGRESS = 1;

    public static final int ERROR = 2;

    public static final int FINISHED = 3;

    public static final int CANCELED = 4;

    private String mPath;

    private long mAccountId;

    /**
     * After construction, changed only from within this package through setStatus.
     */
    private int mStatus;

    private boolean mIsScheme;

    public ImportRequest(final long accountId, boolean isScheme, final String path, final int status) {
        mAccountId = accountId;
        mPath = path;
        mStatus = status;
        mIsScheme = isScheme;
    }

    public long getmAccountId() {
        return mAccountId;
    }

    void setStatus(int newStatus) {
        mStatus = newStatus;
    }

    String getPath() {
        return mPath;
    }

    public Uri getUriByPath() {
        return Uri.parse(mPath);
    }

    public File getFileByPath() {
        return new File(getPath());
    }

    public boolean isSchemeType() {
        return mIsScheme;
    }

    public boolean isState(int state) {
        return mStatus == state;
    }
}
