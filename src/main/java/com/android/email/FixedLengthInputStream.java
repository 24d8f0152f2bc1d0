/*
 * Wraps a stream so that at most a fixed number of bytes can be read from it. When a listener is
 * set, reads of byte arrays also report attachment-load progress on a scale from 10 to 90.
 */
package com.android.email;

import com.android.emailcommon.mail.Folder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * This is an input stream which wraps another input stream
 * and returns at most length bytes.
 */
public class FixedLengthInputStream extends InputStream {
    private final InputStream mIn;

    private final int mLength;

    /**
     * Bytes handed out so far. It never exceeds mLength, because each read asks for at most the
     * remainder.
     */
    private int mCount;

    /**
     * Starts at the floor of 10, so the first report comes at 15 or above.
     */
    private int mLastProgress = 10;

    private Folder.MessageRetrievalListener mListener;

    /**
     * Construct a stream with a maximum length.
     * @param in The source stream.
     * @param length The maximum number of bytes to return.
     */
    public FixedLengthInputStream(final InputStream in, final int length) {
        mIn = in;
        mLength = length;
    }

    @Override
    public int available() throws IOException {
        // Returns the bytes left before the cap, not what the wrapped stream has ready.
        return mLength - mCount;
    }

    @Override
    public int read() throws IOException {
        if (mCount < mLength) {
            mCount++;
            return mIn.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (mCount < mLength) {
            int maxRead = length;
            // Example: with a cap of 100, 95 bytes already read and a request for 10, only 5 are
            // requested.
            if (mLength - mCount < length) {
                maxRead = mLength - mCount;
            }
            final int result = mIn.read(buffer, offset, maxRead);
            if (result == -1) {
                return -1;
            }
            mCount += result;
            if (mListener != null) {
                // Example: with mLength 1000 and mCount 500, progress is 500*0.8*100/1000+10 = 50,
                // and a report is sent only after rising at least 5. mLength 0 never reaches this
                // line, so there is no division by zero.
                int progress = (int) (mCount * 0.8f * 100.0f / mLength + 10.0f);
                if ((progress - mLastProgress) >= 5) {
                    mLastProgress = progress;
                    mListener.loadAttachmentProgress(progress);
                }
            }
            return result;
        } else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int getLength() {
        return mLength;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "FixedLengthInputStream(in=%s, length=%d)",
                mIn.toString(), mLength);
    }

    public void setListener(final Folder.MessageRetrievalListener listener) {
        mListener = listener;
    }
}
