package com.android.emailcommon.utility;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that converts every LF that is not preceded by a CR into CRLF,
 * and completes a trailing CR with an LF on flush.
 * Takes a filter stream output 'out', into which it feeds the bytes.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    int lastChar;

    public EOLConvertingOutputStream (OutputStream out) {
        super(out);
    }

    /**
     * Write the current char, inserting a CR first if it is an LF not preceded by a CR.
     */
    @Override
    public void write(int oneByte) throws IOException {
        // A bare LF gets a CR first: "a\nb" goes out as "a\r\nb" and the total grows by 4, not 3.
        if ((oneByte == '\n') && (lastChar != '\r')) {
            super.write('\r');
            mTotalLength++;
        }
        super.write(oneByte);
        mTotalLength++;
        lastChar = oneByte;
    }

    /**
     * When flushing, if the last char was a CR then write a newline.
     */
    @Override
    public void flush() throws IOException {
        // A trailing CR is completed on flush. Treating the added LF as the last byte means a
        // later LF gets its own CR.
        if (lastChar == '\r') {
            super.write('\n');
            mTotalLength++;
            // this needs to be replicated, since we've mimicked a write of this byte
            lastChar = '\n';
        }
        super.flush();
    }

    /**
     * Return the total length of the inputBuffer, post padding/conversion
     * @return the total length
     */
    public int getTotalLength() {
        // Counts every byte passed on, including inserted CRs and LFs.
        return mTotalLength;
    }

    private int mTotalLength;
}
