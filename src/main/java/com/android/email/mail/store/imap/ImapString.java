/*
 * Holds one string element of a parsed IMAP response as raw bytes and converts it through
 * ISO-8859-1, so each byte maps to exactly one char and back without loss.
 */
package com.android.email.mail.store.imap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** An atom, quoted string or literal of an IMAP response; NIL reads as empty. */
public class ImapString extends ImapElement {
    /**
     * The value NIL parses to, shared by every NIL element.
     */
    public static final ImapString EMPTY = new ImapString(new byte[0]);

    private final byte[] mData;

    public ImapString(byte[] data) {
        mData = data;
    }

    /** A string read byte for byte from the response. */
    public ImapString(String s) {
        this(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public final boolean isList() {
        return false;
    }

    @Override
    public final boolean isString() {
        return true;
    }

    public boolean isEmpty() {
        return mData.length == 0;
    }

    public String getString() {
        return new String(mData, StandardCharsets.ISO_8859_1);
    }

    public InputStream getAsStream() {
        return new ByteArrayInputStream(mData);
    }

    /**
     * Text that is not a number, including empty text, gives 0: "12" gives 12 and "" gives 0.
     */
    public int getNumberOrZero() {
        try {
            return Integer.parseInt(getString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Case-insensitive comparison with s. */
    public boolean is(String s) {
        return s != null && getString().equalsIgnoreCase(s);
    }

    public boolean startsWith(String prefix) {
        // Both sides are upper-cased with the US locale, so the result does not depend on the
        // device language.
        return getString().toUpperCase(Locale.US).startsWith(prefix.toUpperCase(Locale.US));
    }

    @Override
    public String toString() {
        return "\"" + getString() + "\"";
    }
}
