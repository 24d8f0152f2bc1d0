/*
 * Turns the bytes of an IMAP server stream into ImapResponse trees, one response per readResponse
 * call. A one-byte pushback lets each step peek at the next byte before choosing how to parse.
 * Continuation lines keep their text whole. Status responses (OK, NO, BAD, PREAUTH, BYE) keep an
 * optional bracketed response code, then the rest of the line as one string. All other responses
 * are split into atoms, quoted strings, literals and nested lists by the mutually recursive
 * parseElements and parseList. End of stream inside a response throws IOException, so a call
 * returns a finished response or throws.
 */
package com.android.email.mail.store.imap;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Reads IMAP responses (RFC 3501 section 7) from a server stream. */
public class ImapResponseParser {
    private final PushbackInputStream mIn;

    public ImapResponseParser(InputStream in) {
        // A pushback size of one is enough, because peek unreads only the single byte it has just
        // read.
        mIn = new PushbackInputStream(in, 1);
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        // End of stream becomes an exception here, so callers never see -1 as a byte.
        if (b == -1) {
            throw new IOException("End of stream reached");
        }
        return b;
    }

    private int peek() throws IOException {
        int b = readByte();
        mIn.unread(b);
        return b;
    }

    private void expect(char c) throws IOException {
        int b = readByte();
        if (b != c) {
            throw new IOException("Expected '" + c + "' but got '" + (char) b + "'");
        }
    }

    /** Reads one whole response. */
    public ImapResponse readResponse() throws IOException, MessagingException {
        ImapResponse response;
        // The first byte picks the kind: '+' is a continuation, '*' is untagged, and anything else
        // starts a tag that runs to the first space.
        int ch = peek();
        if (ch == '+') {
            readByte();
            response = new ImapResponse(null, true);
            if (peek() == ' ') {
                readByte();
            }
            response.add(new ImapString(readUntilEol()));
            return response;
        }
        String tag = null;
        if (ch == '*') {
            readByte();
            expect(' ');
        } else {
            tag = readUntil(' ');
        }
        response = new ImapResponse(tag, false);
        ImapString first = parseAtomOrString();
        response.add(first);
        // After a status word the rest of the line is kept as free text, so "a1 OK [READ-WRITE]
        // done" gives OK, the list (READ-WRITE) and "done". That is the layout
        // getResponseCodeOrEmpty and getStatusResponseTextOrEmpty expect; an empty remainder adds
        // nothing.
        if (ImapResponse.isStatusResponse(first.getString())) {
            skipSpaces();
            if (peek() == '[') {
                readByte();
                response.add(parseList(']'));
                skipSpaces();
            }
            String text = readUntilEol();
            if (text.length() > 0) {
                response.add(new ImapString(text));
            }
        } else {
            // With end set to '\0', the loop stops at the CRLF or bare LF that ends the line.
            parseElements(response, '\0');
        }
        LogUtils.debug("ImapResponseParser", "<<< " + response);
        return response;
    }

    private void skipSpaces() throws IOException {
        while (peek() == ' ') {
            readByte();
        }
    }

    private String readUntil(char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = readByte()) != end) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private String readUntilEol() throws IOException {
        String s = readUntil('\n');
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Adds elements until the end char, or until the end of the line when end is '\0'. */
    private void parseElements(ImapList list, char end) throws IOException {
        while (true) {
            int ch = peek();
            if (ch == end) {
                readByte();
                return;
            }
            if (ch == ' ') {
                readByte();
                continue;
            }
            // A CR must be followed by LF. Inside a nested list a line end throws, because an
            // opened '(' or '[' was never closed.
            if (ch == '\r' || ch == '\n') {
                readByte();
                if (ch == '\r') {
                    expect('\n');
                }
                if (end == '\0') {
                    return;
                }
                throw new IOException("Unexpected end of line in list");
            }
            if (ch == '(') {
                readByte();
                list.add(parseList(')'));
            } else if (ch == '[') {
                readByte();
                list.add(parseList(']'));
            } else {
                list.add(parseAtomOrString());
            }
        }
    }

    private ImapList parseList(char end) throws IOException {
        ImapList list = new ImapList();
        parseElements(list, end);
        return list;
    }

    private ImapString parseAtomOrString() throws IOException {
        int ch = peek();
        if (ch == '"') {
            readByte();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Inside quotes a backslash takes the next byte as is, so \" gives a quote and \\
            // gives a backslash.
            while ((b = readByte()) != '"') {
                if (b == '\\') {
                    b = readByte();
                }
                out.write(b);
            }
            return new ImapString(out.toByteArray());
        }
        if (ch == '{') {
            readByte();
            // A literal {n} is followed by CRLF and then exactly n raw bytes; "{5}\r\nhello" gives
            // the five bytes of hello. A size that is not a number throws NumberFormatException
            // rather than IOException.
            int size = Integer.parseInt(readUntil('}'));
            expect('\r');
            expect('\n');
            byte[] data = new byte[size];
            int pos = 0;
            // read may return fewer bytes than asked for, so the loop repeats until all size bytes
            // have arrived.
            while (pos < size) {
                int n = mIn.read(data, pos, size - pos);
                if (n < 0) {
                    throw new IOException("End of stream reached in literal");
                }
                pos += n;
            }
            return new ImapString(data);
        }
        StringBuilder sb = new StringBuilder();
        while (true) {
            int b = peek();
            // The delimiter that ends an atom is left unread for the caller to handle.
            if (b == ' ' || b == '(' || b == ')' || b == '\r' || b == '\n' || b == ']') {
                break;
            }
            readByte();
            sb.append((char) b);
            if (b == '[') {
                // A section like BODY[1.2] or BODY[HEADER.FIELDS (DATE)] stays in the atom.
                sb.append(readUntil(']')).append(']');
            }
        }
        String atom = sb.toString();
        // NIL in any letter case maps to the shared EMPTY instance.
        return "NIL".equalsIgnoreCase(atom) ? ImapString.EMPTY : new ImapString(atom);
    }
}
