/*
 * Static helpers for the MIME classes. They unfold, fold and RFC 2047 encode or decode header
 * values, and read parameters from structured headers. They also undo a Content-Transfer-Encoding,
 * read a text part in its charset, match MIME types with '*' wildcards, and sort a part tree into
 * viewable text and attachments. No state is kept between calls apart from precompiled patterns.
 */
package com.android.emailcommon.internet;

import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.BodyPart;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;
import com.android.emailcommon.mail.Part;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for MIME headers, encodings and part trees. */
public class MimeUtility {
    private static final String TAG = "MimeUtility";
    private static final Pattern PATTERN_CR_OR_LF = Pattern.compile("\r|\n");

    /** Joins folded header lines (RFC 2822 2.2.3). */
    public static String unfold(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = PATTERN_CR_OR_LF.matcher(s);
        // Every CR and LF is removed, while the leading space of a continuation line stays, so
        // "a,\r\n b" gives "a, b".
        return m.find() ? m.replaceAll("") : s;
    }

    private static final Pattern ENCODED_WORD = Pattern.compile(
            "=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
    /**
     * White space between adjacent encoded words is dropped before decoding, so two words decode
     * to joined text with no gap.
     */
    private static final Pattern SPACE_BETWEEN_WORDS = Pattern.compile("(\\?=)\\s+(=\\?)");

    /** Decodes RFC 2047 encoded words; a word in an unknown charset is left as it is. */
    public static String decode(String s) {
        if (s == null || s.indexOf("=?") < 0) {
            return s;
        }
        Matcher m = ENCODED_WORD.matcher(SPACE_BETWEEN_WORDS.matcher(s).replaceAll("$1$2"));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            try {
                // A charset may carry a "*language" suffix, which is dropped, so "UTF-8*en" gives
                // "UTF-8".
                String charset = m.group(1).split("\\*")[0];
                // "B" words are base64; "Q" words turn '_' into a space and then decode as
                // quoted-printable.
                byte[] bytes = "B".equalsIgnoreCase(m.group(2))
                        ? android.util.Base64.decode(m.group(3), android.util.Base64.DEFAULT)
                        : decodeQuotedPrintable(m.group(3).replace('_', ' ').getBytes(StandardCharsets.US_ASCII));
                word = new String(bytes, Charset.forName(charset));
            } catch (IllegalArgumentException e) {
                // Unknown or illegal charset names and bad base64 all throw
                // IllegalArgumentException; the word is then kept as its raw encoded text.
                LogUtils.debug(TAG, "cannot decode " + word);
            }
            // quoteReplacement keeps a '$' or '\' in the decoded text from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(word));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Decodes quoted-printable (RFC 2045 6.7), dropping soft line breaks. */
    public static byte[] decodeQuotedPrintable(byte[] in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            byte b = in[i];
            if (b != '=') {
                out.write(b);
            } else if (i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
                // A soft line break, "=" followed by CRLF or a bare LF, is dropped together with
                // the break.
                i += (in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n') ? 2 : 1;
            } else if (i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0
                    && Character.digit(in[i + 2], 16) >= 0) {
                // Two hex digits in either case give one byte, so "=41" gives 'A'.
                out.write((Character.digit(in[i + 1], 16) << 4) | Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                // An "=" not followed by two hex digits is kept as it is, so "=G1" stays "=G1".
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    /** Folds a header value at white space so that no line passes 76 characters. */
    public static String fold(String s, int usedCharacters) {
        final int maxLength = 76;
        int length = s.length();
        // A value that already fits after the used columns is returned unchanged.
        if (usedCharacters + length <= maxLength) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        // Starting at minus usedCharacters counts the columns already used. With 4 used columns,
        // white space at index 72 sits at column 76.
        int lastLineBreak = -usedCharacters;
        int wspIdx = indexOfWsp(s, 0);
        // Each white space is a possible break. When the span from the last break to the next
        // white space would pass 76, the line breaks before the current white space, which then
        // starts the next line. A single word longer than 76 stays unbroken.
        while (true) {
            if (wspIdx == length) {
                // Math.max covers the first line, where lastLineBreak is still negative.
                sb.append(s.substring(Math.max(0, lastLineBreak)));
                return sb.toString();
            }
            int nextWspIdx = indexOfWsp(s, wspIdx + 1);
            if (nextWspIdx - lastLineBreak > maxLength) {
                sb.append(s.substring(Math.max(0, lastLineBreak), wspIdx));
                sb.append("\r\n");
                lastLineBreak = wspIdx;
            }
            wspIdx = nextWspIdx;
        }
    }

    private static int indexOfWsp(String s, int fromIndex) {
        for (int i = fromIndex; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                return i;
            }
        }
        // Returning the length signals to fold that no more white space follows.
        return s.length();
    }

    /**
     * The value as it is when it is printable ASCII, else as UTF-8 "B" encoded words (RFC 2047)
     * of at most 75 characters, separated by spaces.
     */
    public static String encodeIfNecessary(String s) {
        boolean plain = true;
        for (int i = 0; i < s.length() && plain; i++) {
            char c = s.charAt(i);
            // Only printable ASCII and tab count as plain. Any other char, including CR, LF or
            // non-ASCII, makes the whole value encoded.
            plain = (c >= 0x20 && c < 0x7f) || c == '\t';
        }
        if (plain) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int bytes = 0;
            while (end < s.length()) {
                int cp = s.codePointAt(end);
                int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                // At most 45 UTF-8 bytes go in each word: their base64 is 60 chars, and with the
                // 12 chars of "=?UTF-8?B?" and "?=" a word is 72 chars. Counting by code point
                // keeps a multibyte char or surrogate pair within one word.
                if (bytes + n > 45) {
                    break;
                }
                bytes += n;
                end += Character.charCount(cp);
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Words are joined by single spaces, and decode drops those spaces again, so the text
            // rejoins with no gap.
            sb.append("=?UTF-8?B?").append(android.util.Base64.encodeToString(
                    s.substring(start, end).getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP))
                    .append("?=");
            start = end;
        }
        return sb.toString();
    }

    /** Encodes a header value as RFC 2047 words where needed, then folds it. */
    public static String foldAndEncode(String s) {
        // Assumes the value starts at column 0 of its line.
        return fold(encodeIfNecessary(s), 0);
    }

    /** As foldAndEncode, for a value that starts after usedCharacters on its line. */
    public static String foldAndEncode2(String s, int usedCharacters) {
        if (s == null) {
            return null;
        }
        return fold(encodeIfNecessary(s), usedCharacters);
    }

    /**
     * The value of parameter name of a header like text/plain; charset="utf-8"; a null name gives
     * the value before the first ';'.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        // The header is unfolded first, so parameters on continuation lines are still found.
        String[] parts = unfold(header).split(";");
        if (name == null) {
            // With no name, the first segment is returned, such as the bare MIME type.
            return parts[0].trim();
        }
        String lowerName = name.toLowerCase(Locale.US);
        for (String part : parts) {
            String p = part.trim();
            // The name must be followed directly by '=', and is matched without regard to case.
            if (p.toLowerCase(Locale.US).startsWith(lowerName + "=")) {
                String value = p.substring(lowerName.length() + 1).trim();
                // One pair of surrounding quotes is removed, so boundary="b1" gives b1.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** Wraps a raw body stream to undo its Content-Transfer-Encoding. */
    public static InputStream getInputStreamForContentTransferEncoding(InputStream in,
            String contentTransferEncoding) {
        if (contentTransferEncoding != null) {
            // Only the token before any ';' is compared, without regard to case.
            String encoding = getHeaderParameter(contentTransferEncoding, null);
            if ("quoted-printable".equalsIgnoreCase(encoding)) {
                try {
                    // A quoted-printable body is read fully into memory and decoded at once.
                    return new java.io.ByteArrayInputStream(decodeQuotedPrintable(IOUtils.toByteArray(in)));
                } catch (final IOException e) {
                    LogUtils.warn(TAG, "cannot read body: " + e.getMessage());
                    // A stream that throws the saved error on the first read defers the failure to
                    // the caller's read.
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            throw e;
                        }
                    };
                } finally {
                    // Only this branch closes the input; the other branches hand it to the caller
                    // still open.
                    IOUtils.closeQuietly(in);
                }
            } else if ("base64".equalsIgnoreCase(encoding)) {
                // Base64 is decoded as the stream is read. Any other encoding, such as 7bit, 8bit
                // or binary, is returned as it is.
                return new android.util.Base64InputStream(in, android.util.Base64.DEFAULT);
            }
        }
        return in;
    }

    /** Keeps a body as received in a temp-file body that decodes it when read. */
    public static Body decodeBody(InputStream in, String contentTransferEncoding)
            throws IOException {
        BinaryTempFileBody tempBody = new BinaryTempFileBody();
        // Without a Content-Transfer-Encoding, 7bit is recorded, so the raw bytes are read back
        // unchanged.
        tempBody.setEncoding(contentTransferEncoding == null ? "7bit" : contentTransferEncoding);
        java.io.OutputStream out = tempBody.getOutputStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            // The temp file's stream is closed even when the copy fails.
            out.close();
        }
        return tempBody;
    }

    /** The text of a text part in its charset, or null when it has none or is not text. */
    public static String getTextFromPart(Part part) {
        try {
            if (part != null && part.getBody() != null) {
                // The body stream is closed in the finally block below, whether or not the part is
                // text.
                InputStream in = part.getBody().getInputStream();
                try {
                    String mimeType = part.getMimeType();
                    if (mimeType != null && mimeTypeMatches(mimeType, "text/*")) {
                        byte[] bytes = IOUtils.toByteArray(in);
                        String charset = getHeaderParameter(part.getContentType(), "charset");
                        if (charset != null) {
                            try {
                                // Replaces the name with the canonical one; an unknown or illegal
                                // name makes it null, so ISO-8859-1 is used.
                                charset = Charset.forName(charset).name();
                            } catch (RuntimeException e) {
                                charset = null;
                            }
                        }
                        return new String(bytes, charset == null ? "ISO-8859-1" : charset);
                    }
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        } catch (OutOfMemoryError | IOException | MessagingException e) {
            // Failures, including running out of memory on a large body, are logged and give null.
            LogUtils.error(TAG, "Unable to getTextFromPart " + e);
        }
        return null;
    }

    /** True when mimeType matches the pattern, where '*' stands for any text. */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(matchAgainst.replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    public static boolean mimeTypeMatches(String mimeType, String[] matchAgainst) {
        // A null array matches nothing; null entries also never match.
        if (matchAgainst == null) {
            return false;
        }
        for (String matchType : matchAgainst) {
            if (mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImage(String mimeType) {
        return mimeTypeMatches(mimeType, "image/*");
    }

    public static boolean isVideo(String mimeType) {
        return mimeTypeMatches(mimeType, "video/*");
    }

    /**
     * Re-reads a name that was decoded byte for byte (ISO-8859-1) but is really GBK, as some
     * servers in China send names without RFC 2047 encoding.
     */
    public static String rebuildCodeForChinaRegion(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        boolean hasHigh = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A char above 0xFF cannot come from a byte-for-byte decode, so the name is returned
            // as it is.
            if (c > 0xFF) {
                return name;
            }
            hasHigh |= c >= 0x80;
        }
        // Pure ASCII reads the same in every one of these charsets, so it is left as it is.
        if (!hasHigh) {
            return name;
        }
        // Gets back the original bytes. Every char here is 0xFF or lower, so any U+FFFD can only
        // come from invalid UTF-8; then GBK is used.
        byte[] bytes = name.getBytes(Charset.forName("ISO-8859-1"));
        String utf8 = new String(bytes, Charset.forName("UTF-8"));
        if (utf8.indexOf('\uFFFD') < 0) {
            return utf8;
        }
        return new String(bytes, Charset.forName("GBK"));
    }

    /**
     * Sorts the leaves of a part tree into viewables (text shown as the body) and attachments.
     * Of a multipart/alternative, only its best text part is viewable.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        // A part is an attachment when its disposition type is "attachment", or when it has a
        // filename parameter and a type other than "inline".
        String disposition = part.getDisposition();
        String dispositionType = disposition == null ? null : getHeaderParameter(disposition, null);
        boolean attachment = "attachment".equalsIgnoreCase(dispositionType)
                || (dispositionType != null && getHeaderParameter(disposition, "filename") != null
                        && !"inline".equalsIgnoreCase(dispositionType));
        String contentId = part.getContentId();
        // A multipart is never added itself; its children are sorted recursively.
        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) part.getBody();
            boolean foundHtml = false;
            // In a multipart/alternative that has an HTML child, text/plain children are skipped,
            // so they appear in neither list.
            if (part.isMimeType("multipart/alternative")) {
                for (int i = 0; i < mp.getCount(); i++) {
                    if (mp.getBodyPart(i).isMimeType("text/html")) {
                        foundHtml = true;
                        break;
                    }
                }
            }
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                if (foundHtml && bp.isMimeType("text/plain")) {
                    continue;
                }
                collectParts(bp, viewables, attachments);
            }
        } else if (!attachment && contentId == null
                && (part.isMimeType("text/html") || part.isMimeType("text/plain"))) {
            // Only HTML or plain text that is not an attachment and has no Content-ID is shown as
            // the body. Anything else, including inline parts that have a Content-ID, goes to
            // attachments.
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }
}
