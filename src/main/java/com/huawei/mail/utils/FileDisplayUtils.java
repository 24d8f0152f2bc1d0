/*
 * Collects the canonical paths of files in given external-storage directories that changed after
 * the last recorded scan, then records the current time as the new scan time. fillFilePath checks
 * its inputs and the storage state, reads and advances the stored scan time, and for each
 * non-empty relative path builds a time-based filter and passes it to fillFilePathInner, which
 * lists matching files and appends their paths to the caller's list.
 */
package com.huawei.mail.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.Preferences;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * FileDisplayUtils
 */
public class FileDisplayUtils {
    private FileDisplayUtils() {
    }

    /**
     * fillFilePath
     *
     * @param allFilePaths list receiving the paths of files modified since the last scan
     * @param paths      directories relative to external storage
     */
    public static void fillFilePath(final ArrayList<String> allFilePaths, String[] paths) {
        // Returns before the stored scan time is read or changed when there is no target list or
        // no paths.
        if (allFilePaths == null || paths.length == 0) {
            LogUtils.warn("FileDisplayUtils", "fillFilePath params illegal");
            return;
        }
        if (!HwUtils.isExternalStorageMounted() || HwUtils.isExternalStorageSandboxed()) {
            LogUtils.warn("FileDisplayUtils", "fillFilePath return");
            return;
        }
        File sdcardDir = Environment.getExternalStorageDirectory();
        Preferences preferences = Preferences.getPreferences(HwUtils.getAppContext());
        final long lastScanTime = preferences.getLastScanFileTime();
        // The new scan time is stored before any directory is listed, so the next call only sees
        // files modified after this moment, even if this call finds nothing.
        preferences.setLastScanFileTime(System.currentTimeMillis());
        for (int index = 0; index < paths.length; index++) {
            if (!TextUtils.isEmpty(paths[index])) {
                File dataDir = new File(sdcardDir, paths[index]);
                // Accepts only files modified strictly after the previous scan; for example, with
                // lastScanTime 1000 a file modified at 1000 is skipped and one modified at 1001 is
                // kept. The name-based form rejects everything.
                IOFileFilter dataFileFilter = new IOFileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file != null && file.lastModified() > lastScanTime) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean accept(File dir, String name) {
                        return false;
                    }
                };
                fillFilePathInner(allFilePaths, dataDir, dataFileFilter);
            }
        }
    }

    private static void fillFilePathInner(final ArrayList<String> allFilePaths, File dataDir,
                                          IOFileFilter dataFileFilter) {
        // A missing path or a regular file is logged and skipped, so the other paths are still
        // scanned.
        if (dataDir == null || !dataDir.isDirectory()) {
            LogUtils.warn("FileDisplayUtils", "fillFilePathInner params illegal");
            return;
        }
        // With a null directory filter, commons-io does not search subdirectories, so only files
        // directly inside dataDir are listed.
        Collection<File> files = FileUtils.listFiles(dataDir, dataFileFilter, null);
        for (File file : files) {
            try {
                // A path that cannot be resolved is logged and skipped, and the remaining files
                // are still added.
                allFilePaths.add(file.getCanonicalPath());
            } catch (IOException e) {
                LogUtils.warn("FileDisplayUtils", "fillFilePathInner->IOException");
            }
        }
    }
}
