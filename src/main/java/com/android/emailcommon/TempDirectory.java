package com.android.emailcommon;

import android.content.Context;

import com.android.baseutils.LogUtils;

import java.io.File;

/**
 * This is a single-purpose class that will be used to access the temp directory used for the
 * creation of temporary files (such as temporary AttachmentProvider files). The directory is
 * kept in static storage.
 *
 * setTempDirectory must be called to set the context used for the temp directory before
 * getTempDirectory is used.
 */
public class TempDirectory {

    /**
     * The application context is stored rather than the caller's, so no activity is held by this
     * static field.
     */
    private static Context sContext;
    private static File sTempDirectory;

    /** Can not be instantiated */
    private TempDirectory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Save the temp file context.
     */
    public static void setTempDirectory(Context context) {
        if (context == null) {
            LogUtils.warn("TempDirectory", "setTempDirectory->context = null");
            return;
        }
        sContext = context.getApplicationContext();
        // The cache directory comes from the passed context. Both fields stay unchanged when the
        // context is null.
        sTempDirectory = context.getCacheDir();
    }

    /**
     * Retrieve the temp file context previously set by {@link #setTempDirectory(Context)}
     */
    public static File getTempDirectory() {
        // Throws until setTempDirectory has been called with a non-null context.
        if (sTempDirectory == null) {
            throw new RuntimeException("TempDirectory not set. If in a unit test, call " +
                    "Email.setTempDirectory(context) in setUp().");
        }
        if (!sTempDirectory.exists()) {
            LogUtils.warn("TempDirectory", "getTempDirectory->sTempDirectory is not exists");
            if (sContext != null) {
                sContext.getCacheDir();
            }
        }
        return sTempDirectory;
    }
}
