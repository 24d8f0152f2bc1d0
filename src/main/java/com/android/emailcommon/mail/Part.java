/*
 * The contract for a MIME entity. Callers add, set, remove and read headers, where getHeader
 * answers with an array of values for a name. They also set and fetch the body, query the content
 * type, disposition, content id, size and MIME type, and write the whole part to a stream with
 * writeTo. Extended headers form a second name/value channel with their own setter and getter.
 */
package com.android.emailcommon.mail;

import java.io.IOException;
import java.io.OutputStream;

/** A MIME entity: headers and a body. */
public interface Part {
    void addHeader(String name, String value) throws MessagingException;

    void removeHeader(String name) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    Body getBody() throws MessagingException;

    String getContentType() throws MessagingException;

    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;

    String[] getHeader(String name) throws MessagingException;

    void setExtendedHeader(String name, String value) throws MessagingException;

    String getExtendedHeader(String name) throws MessagingException;

    int getSize() throws MessagingException;

    boolean isMimeType(String mimeType) throws MessagingException;

    String getMimeType() throws MessagingException;

    void setBody(Body body) throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
