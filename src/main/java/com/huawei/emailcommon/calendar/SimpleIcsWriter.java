/*
 * Builds iCalendar output in an in-memory byte buffer. Callers write BEGIN, property and END lines
 * in the order they should appear, and each line is encoded as UTF-8, folded and ended before it
 * is appended. getBytes and toString return everything written so far.
 */
package com.huawei.emailcommon.calendar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes iCalendar text: lines end in CRLF and are folded at 75 octets (RFC 5545 3.1); text
 * values of SUMMARY, DESCRIPTION, LOCATION and COMMENT are escaped.
 */
public class SimpleIcsWriter {
    private static final int MAX_LINE_OCTETS = 75;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    /**
     * Folds by counting bytes, not chars. For example, 80 ASCII bytes give 75 octets, then CRLF
     * and a space, then a second line of 6 octets.
     */
    private void writeLine(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        int lineLength = 0;
        int i = 0;
        while (i < bytes.length) {
            // Keeps a UTF-8 sequence whole: its lead byte and its continuation bytes.
            int seqLength = 1;
            // Bytes of the form 10xxxxxx continue the current UTF-8 character, so a multi-byte
            // character is never split across a fold.
            while (i + seqLength < bytes.length && (bytes[i + seqLength] & 0xC0) == 0x80) {
                seqLength++;
            }
            // For example, at 74 octets a 3-byte character does not fit (74 + 3 > 75), so the fold
            // comes before it.
            if (lineLength + seqLength > MAX_LINE_OCTETS) {
                mOut.write('\r');
                mOut.write('\n');
                mOut.write(' ');
                // Starts at 1 because the leading space counts toward the next line's 75 octets.
                lineLength = 1;
            }
            mOut.write(bytes, i, seqLength);
            lineLength += seqLength;
            i += seqLength;
        }
        mOut.write('\r');
        mOut.write('\n');
    }

    public void writeTag(String name, String value) {
        if (value == null) {
            return;
        }
        // The parameters are dropped before matching, so "DESCRIPTION;LANGUAGE=en" is escaped like
        // DESCRIPTION.
        String base = name.split(";", 2)[0];
        if ("SUMMARY".equals(base) || "DESCRIPTION".equals(base) || "LOCATION".equals(base)
                || "COMMENT".equals(base)) {
            // Backslashes are escaped first so the backslashes added next are not doubled. CRLF is
            // replaced before LF so that a pair becomes a single \n. For example, "a,b" becomes
            // "a\,b".
            value = value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace("\r\n", "\\n").replace("\n", "\\n");
        }
        writeLine(name + ":" + value);
    }

    public void writeBeginTag(String name) {
        writeLine("BEGIN:" + name);
    }

    public void writeEndTag(String name) {
        writeLine("END:" + name);
    }

    public byte[] getBytes() {
        return mOut.toByteArray();
    }

    @Override
    public String toString() {
        return new String(getBytes(), StandardCharsets.UTF_8);
    }
}
