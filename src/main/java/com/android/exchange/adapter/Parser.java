package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Pull parser for the WBXML that Exchange ActiveSync sends. A tag is its code page times 64 plus its
 * token, the numbers that Tags and the parsers use. nextTag(endTag) returns the next start tag
 * inside endTag, END once endTag closes, or END_DOCUMENT at the end of the stream.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START = 2;
    public static final int END = 3;

    private static final int SWITCH_PAGE = 0x00;
    private static final int TOKEN_END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    /** The stream is empty, as a server sends when it has nothing to say. */
    public static class EmptyStreamException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    /** The stream is not the WBXML that the parser expects. */
    public static class EasParserException extends IOException {
        private static final long serialVersionUID = 1L;

        public EasParserException(String reason) {
            super(reason);
        }
    }

    /** A value is too big to hold in memory and goes to a file instead. */
    public static class BFException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    /** The current start tag (page * 64 + token). */
    public int tag;

    private final InputStream mIn;
    private int mPage = 0;
    private int[] mStack = new int[32];
    private int mDepth = 0;
    private boolean mNoContent;
    private int mPending = -1;

    protected Parser(InputStream in) throws IOException {
        mIn = in;
        int version = in.read();
        if (version < 0) {
            throw new EmptyStreamException();
        }
        readInt(); // public id
        readInt(); // charset, always UTF-8 here
        int tableLength = readInt();
        for (int i = 0; i < tableLength; i++) {
            readByte();
        }
    }


    public abstract boolean parse() throws IOException;

    public boolean hasElement(int result) {
        return result != END && result != END_DOCUMENT;
    }

    public int nextTag(int endTag) throws IOException {
        while (true) {
            int id = mPending >= 0 ? mPending : mIn.read();
            mPending = -1;
            if (id < 0) {
                if (endTag == START_DOCUMENT) {
                    return END_DOCUMENT;
                }
                throw new EasParserException("Unexpected end of document inside " + endTag);
            }
            if (id == SWITCH_PAGE) {
                mPage = readByte() << 6;
            } else if (id == TOKEN_END) {
                int closed = mDepth > 0 ? mStack[--mDepth] : START_DOCUMENT;
                if (closed == endTag) {
                    return END;
                }
            } else if (id == STR_I) {
                readInlineString();
            } else if (id == OPAQUE) {
                skip(readInt());
            } else {
                tag = mPage | (id & 0x3F);
                mNoContent = (id & 0x40) == 0;
                if (!mNoContent) {
                    pushTag(tag, true);
                }
                return tag;
            }
        }
    }

    /** Makes id the innermost open tag, unless it already is. */
    public void pushTag(int id) {
        pushTag(id, false);
    }

    private void pushTag(int id, boolean always) {
        if (!always && mDepth > 0 && mStack[mDepth - 1] == id) {
            return;
        }
        if (mDepth == mStack.length) {
            int[] bigger = new int[mDepth * 2];
            System.arraycopy(mStack, 0, bigger, 0, mDepth);
            mStack = bigger;
        }
        mStack[mDepth++] = id;
    }

    /** Skips the rest of the current element, children included. */
    public void skipTag() throws IOException {
        if (mNoContent) {
            return;
        }
        int thisTag = tag;
        while (nextTag(thisTag) != END) {
            skipTag();
        }
    }

    /** The current element's text ("" for an empty element), reading through its end tag. */
    public String getValue() throws IOException {
        byte[] bytes = getValueBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int getValueInt() throws IOException {
        String value = getValue().trim();
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new EasParserException("Not a number: " + value);
        }
    }

    /** The current element's value as bytes, used for opaque MIME data. */
    public byte[] getValueBytesForMime() throws IOException {
        return getValueBytes();
    }

    public byte[] getValueBytes() throws IOException {
        if (mNoContent) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int thisTag = tag;
        while (true) {
            int id = mIn.read();
            if (id < 0) {
                throw new EasParserException("Unexpected end of document in value");
            } else if (id == STR_I) {
                out.write(readInlineString());
            } else if (id == OPAQUE) {
                int length = readInt();
                byte[] data = readBytes(length);
                out.write(data, 0, data.length);
            } else if (id == SWITCH_PAGE) {
                mPage = readByte() << 6;
            } else if (id == TOKEN_END) {
                mDepth--;
                break;
            } else {
                // A child element where a value was expected: leave it for the caller's nextTag.
                mPending = id;
                skipTag();
                tag = thisTag;
                return out.toByteArray();
            }
        }
        tag = thisTag;
        return out.toByteArray();
    }

    /** Copies the current opaque or string value into out, for values too big to hold. */
    protected void copyValueTo(java.io.OutputStream out) throws IOException {
        if (mNoContent) {
            return;
        }
        while (true) {
            int id = readByte();
            if (id == STR_I) {
                out.write(readInlineString());
            } else if (id == OPAQUE) {
                int length = readInt();
                byte[] buffer = new byte[8192];
                while (length > 0) {
                    int n = mIn.read(buffer, 0, Math.min(buffer.length, length));
                    if (n < 0) {
                        throw new EasParserException("Unexpected end of opaque data");
                    }
                    out.write(buffer, 0, n);
                    length -= n;
                }
            } else if (id == TOKEN_END) {
                mDepth--;
                return;
            } else if (id == SWITCH_PAGE) {
                mPage = readByte() << 6;
            } else {
                throw new EasParserException("Unexpected token in value: " + id);
            }
        }
    }

    private byte[] readInlineString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = mIn.read(data, read, length - read);
            if (n < 0) {
                throw new EasParserException("Unexpected end of opaque data");
            }
            read += n;
        }
        return data;
    }

    private void skip(int length) throws IOException {
        readBytes(length);
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EasParserException("Unexpected end of document");
        }
        return b;
    }

    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }
}
