package com.android.emailcommon.utility;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that counts the number of bytes written to it.  Every byte is ignored
 * (nothing is actually done with it) apart from count incrementing.
 */
public class CountingOutputStream extends OutputStream {
    private long mCount;

    /**
     * Gets the current length of the stream.
     */
    public long getCount() {
        return mCount;
    }

    /**
     * Count the next byte.  {@code b} is ignored.
     */
    @Override
    public void write(int b) throws IOException {
        // Only the single-byte write is overridden, so the array writes inherited from
        // OutputStream are counted byte by byte too.
        mCount++;
    }
}
