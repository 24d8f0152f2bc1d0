/*
 * Keeps header fields in insertion order, matches names case-insensitively and allows repeated
 * names. setHeader replaces all fields of a name, getHeader returns every value for it, and
 * writeTo emits each field as one CRLF-terminated line. writeTo leaves out the local X-Android
 * store-data field, which stays readable in memory.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/** The ordered header fields of a MIME entity; X-Android-* fields are local and not written. */
public class MimeHeader {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_ID = "Content-ID";
    /** Where the store finds this part's data on the server. */
    public static final String HEADER_ANDROID_ATTACHMENT_STORE_DATA = "X-Android-Attachment-StoreData";

    /**
     * Names listed here are skipped by writeTo but still returned by getHeader.
     */
    private static final String[] WRITE_OMIT_FIELDS = {HEADER_ANDROID_ATTACHMENT_STORE_DATA};

    protected final ArrayList<Field> mFields = new ArrayList<Field>();

    public void clear() {
        mFields.clear();
    }

    public String getFirstHeader(String name) {
        String[] header = getHeader(name);
        // Returns the first value in insertion order, or null when the name is absent.
        return header == null ? null : header[0];
    }

    public void addHeader(String name, String value) {
        mFields.add(new Field(name, value, null));
    }

    /** Adds a parsed field, written back exactly as it was received. */
    void addRawHeader(String name, String value, String raw) {
        mFields.add(new Field(name, value, raw));
    }

    public void setHeader(String name, String value) {
        // A null name or value is ignored, leaving the existing fields untouched.
        if (name == null || value == null) {
            return;
        }
        removeHeader(name);
        addHeader(name, value);
    }

    public String[] getHeader(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        // Returns null rather than an empty array when nothing matches; getFirstHeader depends on
        // this.
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    public void removeHeader(String name) {
        // Matches are gathered first so the list is not modified while it is being iterated.
        ArrayList<Field> removeFields = new ArrayList<Field>();
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                removeFields.add(field);
            }
        }
        mFields.removeAll(removeFields);
    }

    /** Writes the fields; parsed ones go out as the bytes they came in. */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        for (Field field : mFields) {
            if (!isOmitted(field.name)) {
                // Raw fields are encoded as ISO-8859-1, which turns each char up to 255 into a
                // single byte. Built fields use UTF-8, where é takes two bytes.
                out.write((field.line() + "\r\n").getBytes(field.raw != null
                        ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
            }
        }
        out.flush();
    }

    private static boolean isOmitted(String name) {
        for (String omit : WRITE_OMIT_FIELDS) {
            if (omit.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mFields.toString();
    }

    static class Field {
        final String name;
        final String value;
        final String raw;

        Field(String name, String value, String raw) {
            this.name = name;
            this.value = value;
            this.raw = raw;
        }

        String line() {
            // A raw line is used verbatim, including any folding it had; otherwise the line is
            // Name: value.
            return raw != null ? raw : name + ": " + value;
        }

        @Override
        public String toString() {
            // Lowercases with a fixed locale so the text does not depend on the device language.
            return name.toLowerCase(Locale.US) + "=" + value;
        }
    }
}
