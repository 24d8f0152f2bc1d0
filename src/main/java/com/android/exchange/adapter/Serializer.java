/*
 * Builds an ActiveSync request as WBXML in memory: the constructor writes the header, then start,
 * data, tag, opaque and end append the body, and toByteArray returns the bytes. Each start only
 * records its tag as pending. The next call decides how that tag is written: with the content bit
 * 0x40 if something follows inside it, or bare if end comes first, in which case no END token is
 * written. A SWITCH_PAGE is written only when a tag's page differs from the last one written.
 * Callers must balance start and end, and done checks this.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an ActiveSync request as WBXML 1.3 (public id 1, UTF-8, no string table). A start tag is
 * held back until the next call shows whether the element has content.
 */
public class Serializer {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    /**
     * The whole request builds up here and is never flushed; toByteArray returns a copy.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private int[] mStack = new int[32];
    private int mDepth = 0;
    /**
     * -1 means no start tag is waiting to be written; tags are never negative.
     */
    private int mPendingTag = -1;
    private int mPage = 0;

    public Serializer() {
        mOut.write(0x03); // WBXML 1.3
        mOut.write(0x01); // unknown public id
        mOut.write(106);  // UTF-8
        mOut.write(0x00); // empty string table
    }

    public Serializer start(int tag) throws IOException {
        writePending(true);
        mPendingTag = tag;
        if (mDepth == mStack.length) {
            int[] bigger = new int[mDepth * 2];
            System.arraycopy(mStack, 0, bigger, 0, mDepth);
            mStack = bigger;
        }
        mStack[mDepth++] = tag;
        return this;
    }

    /**
     * A pending tag here means the element had no content, so it is written without 0x40 and needs
     * no END token; otherwise END closes the element. For example, start(5) then end() writes only
     * 0x05.
     */
    public Serializer end() throws IOException {
        if (mDepth == 0) {
            throw new IOException("end() without start()");
        }
        mDepth--;
        if (mPendingTag >= 0) {
            writePending(false);
        } else {
            mOut.write(END);
        }
        return this;
    }

    /** An element without content. */
    public Serializer tag(int tag) throws IOException {
        start(tag);
        return end();
    }

    /**
     * Example: data(Tags.BASE_TYPE, "2") with page 0 current writes 0x00 0x11 (switch to page 17),
     * then 0x46 (token 6 with the content bit), then 0x03 '2' 0x00, then 0x01.
     */
    public Serializer data(int tag, String value) throws IOException {
        if (value == null) {
            throw new IOException("null value for tag " + tag);
        }
        start(tag);
        writePending(true);
        mOut.write(STR_I);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        mOut.write(bytes, 0, bytes.length);
        mOut.write(0);
        return end();
    }

    /** Writes length bytes of in as opaque data inside the current element. */
    public Serializer opaque(InputStream in, int length) throws IOException {
        writePending(true);
        mOut.write(OPAQUE);
        writeInt(length);
        byte[] buffer = new byte[8192];
        int left = length;
        while (left > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, left));
            if (n < 0) {
                throw new IOException("opaque data ended early");
            }
            mOut.write(buffer, 0, n);
            left -= n;
        }
        return this;
    }

    public void done() throws IOException {
        if (mDepth != 0 || mPendingTag >= 0) {
            throw new IOException("Unbalanced tags at done()");
        }
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }

    private void writePending(boolean hasContent) {
        if (mPendingTag < 0) {
            return;
        }
        // Splits a tag the way Tags builds it: page = tag >> 6, token = tag & 0x3F.
        int page = mPendingTag >> 6;
        if (page != mPage) {
            mOut.write(SWITCH_PAGE);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((mPendingTag & 0x3F) | (hasContent ? 0x40 : 0));
        mPendingTag = -1;
    }

    /**
     * Writes a WBXML multi-byte integer: 7 bits per byte, most significant group first, 0x80 set
     * on every byte but the last. For example, 300 gives groups 44 and 2, written as 0x82 0x2C.
     */
    private void writeInt(int value) {
        byte[] buf = new byte[5];
        int i = 0;
        do {
            buf[i++] = (byte) (value & 0x7F);
            value >>>= 7;
        } while (value != 0);
        while (i > 1) {
            mOut.write(buf[--i] | 0x80);
        }
        mOut.write(buf[0]);
    }
}
