/*
 * Pairs a RandomAccessFile with the FileLock held on it and releases both through close(); once
 * the volatile flag is set, later calls to close return at once.
 */
package com.huawei.haf.common.os;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * 文件加锁辅助类。此类为 RandomAccessFile 和 FileLock 两个操作的组合。
 */
public final class FileLockHelper implements Closeable {
    private FileLock mFileLock;

    private RandomAccessFile mRandomAccessFile;

    private volatile boolean mIsClose;

    @Override
    public void close() throws IOException {
        if (mIsClose) {
            return;
        }
        // The flag is set before release so that a repeat call returns early even if release
        // throws, and the finally block still closes the file when release fails.
        mIsClose = true;
        try {
            if (mFileLock != null) {
                mFileLock.release();
            }
        } finally {
            FileUtils.closeQuietly(mRandomAccessFile);
        }
    }
}
