// Stand-in Exchange ActiveSync server (see ActiveSyncServer): one mail of a mailbox.
package activesync;

import com.android.emailcommon.internet.MimeUtility;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in ActiveSync server (see ActiveSyncServer): one mail of a mailbox, as a test gives it or as
 * a client sends it (MIME, read back into these fields). An invitation carries its meeting fields and
 * a text/calendar part.
 */
public final class Mail {
    /** A file attached to a mail. */
    public static final class Attachment {
        public final String name;
        public final String contentType;
        public final byte[] data;

        public Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public String serverId;
    public String from;
    public String to;
    public String cc;
    public String subject;
    public String body;
    public String html;
    public long date = System.currentTimeMillis();
    public boolean read;
    public boolean flagged;
    /** Importance: 0 low, 1 normal, 2 high. */
    public int importance = 1;
    public String messageClass = "IPM.Note";
    public final List<Attachment> attachments = new ArrayList<>();
    /** Meeting fields of an invitation (messageClass IPM.Schedule.Meeting.Request). */
    public long meetingStart;
    public long meetingEnd;
    public String location;
    public String organizer;
    public String uid;
    /** The MIME as the client sent it, or null when the mail is made from its fields. */
    byte[] mMime;

    public Mail(String from, String to, String subject, String body) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    /** An invitation from the organizer to the recipient. */
    public static Mail meetingRequest(String organizer, String to, String subject, long start, long end,
            String location) {
        Mail mail = new Mail(organizer, to, subject, "Meeting: " + subject);
        mail.messageClass = "IPM.Schedule.Meeting.Request";
        mail.organizer = organizer;
        mail.meetingStart = start;
        mail.meetingEnd = end;
        mail.location = location;
        mail.uid = Long.toHexString(start) + "-" + Integer.toHexString(subject.hashCode());
        return mail;
    }

    public boolean isMeetingRequest() {
        return messageClass.startsWith("IPM.Schedule.Meeting.Request");
    }

    Mail copy() {
        Mail m = new Mail(from, to, subject, body);
        m.cc = cc;
        m.html = html;
        m.date = date;
        m.read = read;
        m.flagged = flagged;
        m.importance = importance;
        m.messageClass = messageClass;
        m.attachments.addAll(attachments);
        m.meetingStart = meetingStart;
        m.meetingEnd = meetingEnd;
        m.location = location;
        m.organizer = organizer;
        m.uid = uid;
        m.mMime = mMime;
        return m;
    }

    static String utcDate(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The mail as MIME: as the client sent it, else written from its fields. */
    public byte[] mime() {
        if (mMime != null) {
            return mMime;
        }
        StringBuilder sb = new StringBuilder();
        header(sb, "From", from);
        header(sb, "To", to);
        header(sb, "Cc", cc);
        header(sb, "Subject", subject == null ? null : MimeUtility.foldAndEncode(subject));
        header(sb, "Date", utcDate(date, "EEE, dd MMM yyyy HH:mm:ss Z"));
        header(sb, "Message-ID", "<" + Integer.toHexString(System.identityHashCode(this)) + "." + date
                + "@activesync.localhost>");
        sb.append("MIME-Version: 1.0\r\n");
        boolean multipart = !attachments.isEmpty() || isMeetingRequest() || (html != null && body != null);
        String boundary = "=_part_" + Integer.toHexString(System.identityHashCode(this));
        if (multipart) {
            sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
            sb.append("--").append(boundary).append("\r\n");
        }
        textPart(sb, html != null && body == null ? "text/html" : "text/plain", html != null && body == null
                ? html : body);
        if (multipart) {
            if (html != null && body != null) {
                sb.append("--").append(boundary).append("\r\n");
                textPart(sb, "text/html", html);
            }
            if (isMeetingRequest()) {
                sb.append("--").append(boundary).append("\r\n");
                textPart(sb, "text/calendar; method=REQUEST", calendar());
            }
            for (Attachment att : attachments) {
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Type: ").append(att.contentType).append("; name=\"").append(att.name)
                        .append("\"\r\nContent-Disposition: attachment; filename=\"").append(att.name)
                        .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                        .append(Base64.getMimeEncoder().encodeToString(att.data)).append("\r\n");
            }
            sb.append("--").append(boundary).append("--\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void header(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private static void textPart(StringBuilder sb, String type, String text) {
        sb.append("Content-Type: ").append(type).append("; charset=utf-8\r\n")
                .append("Content-Transfer-Encoding: base64\r\n\r\n")
                .append(Base64.getMimeEncoder().encodeToString((text == null ? "" : text)
                        .getBytes(StandardCharsets.UTF_8))).append("\r\n");
    }

    private String calendar() {
        String pattern = "yyyyMMdd'T'HHmmss'Z'";
        return "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nDTSTART:" + utcDate(meetingStart, pattern) + "\r\nDTEND:" + utcDate(meetingEnd, pattern)
                + "\r\nSUMMARY:" + subject + "\r\nLOCATION:" + (location == null ? "" : location)
                + "\r\nORGANIZER:mailto:" + organizer + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    /** Reads a mail that a client sent: its headers, text and attachments, keeping the MIME. */
    public static Mail fromMime(byte[] mime) {
        Mail mail = new Mail(null, null, null, null);
        mail.mMime = mime;
        Part root = new Part(mime);
        mail.from = root.header("From");
        mail.to = root.header("To");
        mail.cc = root.header("Cc");
        String subject = root.header("Subject");
        mail.subject = subject == null ? null : MimeUtility.unfoldAndDecode(subject);
        // X-Priority "1 (Highest)" and 2 are high, 4 and 5 low, others (or none) normal.
        String priority = root.header("X-Priority");
        char level = priority == null ? '3' : (priority.trim() + "3").charAt(0);
        mail.importance = level == '1' || level == '2' ? 2 : level == '4' || level == '5' ? 0 : 1;
        mail.readParts(root);
        return mail;
    }

    /** The Bcc header of a client's MIME (addresses the message goes to but doesn't show). */
    static String bcc(byte[] mime) {
        return new Part(mime).header("Bcc");
    }

    private void readParts(Part part) {
        String type = part.type();
        if (type.startsWith("multipart/")) {
            for (Part child : part.children()) {
                readParts(child);
            }
            return;
        }
        String disposition = part.header("Content-Disposition");
        String name = part.param("Content-Disposition", "filename");
        if (name == null) {
            name = part.param("Content-Type", "name");
        }
        boolean isAttachment = name != null || (disposition != null && disposition.startsWith("attachment"));
        if (!isAttachment && type.equals("text/plain") && body == null) {
            body = part.text();
        } else if (!isAttachment && type.equals("text/html") && html == null) {
            html = part.text();
        } else if (type.equals("text/calendar") && !isAttachment) {
            return;
        } else {
            attachments.add(new Attachment(name == null ? "attachment" : name, type, part.content()));
        }
    }

    /** One MIME entity: its headers and raw content. */
    private static final class Part {
        private final String mHeaders;
        private final byte[] mContent;

        Part(byte[] data) {
            String all = new String(data, StandardCharsets.ISO_8859_1);
            int split = all.indexOf("\r\n\r\n");
            int skip = 4;
            if (split < 0 || (all.indexOf("\n\n") >= 0 && all.indexOf("\n\n") < split)) {
                split = all.indexOf("\n\n");
                skip = 2;
            }
            if (split < 0) {
                split = all.length();
                skip = 0;
            }
            mHeaders = "\n" + all.substring(0, split).replaceAll("\r?\n[ \t]+", " ").replace("\r", "");
            mContent = all.substring(Math.min(all.length(), split + skip)).getBytes(StandardCharsets.ISO_8859_1);
        }

        String header(String name) {
            String lower = mHeaders.toLowerCase(Locale.US);
            int at = lower.indexOf("\n" + name.toLowerCase(Locale.US) + ":");
            if (at < 0) {
                return null;
            }
            int start = at + name.length() + 2;
            int end = mHeaders.indexOf('\n', start);
            return mHeaders.substring(start, end < 0 ? mHeaders.length() : end).trim();
        }

        String param(String headerName, String name) {
            String value = header(headerName);
            return value == null ? null : MimeUtility.getHeaderParameter(value, name);
        }

        String type() {
            String value = header("Content-Type");
            return value == null ? "text/plain" : MimeUtility.getHeaderParameter(value, null).toLowerCase(Locale.US);
        }

        byte[] content() {
            String encoding = header("Content-Transfer-Encoding");
            if ("base64".equalsIgnoreCase(encoding)) {
                return Base64.getMimeDecoder().decode(mContent);
            } else if ("quoted-printable".equalsIgnoreCase(encoding)) {
                return MimeUtility.decodeQuotedPrintable(mContent);
            }
            return mContent;
        }

        String text() {
            String charset = param("Content-Type", "charset");
            Charset cs = StandardCharsets.UTF_8;
            try {
                cs = charset == null ? cs : Charset.forName(charset);
            } catch (RuntimeException e) {
                // unknown charset: read as UTF-8
            }
            return new String(content(), cs);
        }

        List<Part> children() {
            List<Part> parts = new ArrayList<>();
            String boundary = param("Content-Type", "boundary");
            if (boundary == null) {
                return parts;
            }
            String content = new String(mContent, StandardCharsets.ISO_8859_1);
            String[] pieces = content.split("(^|\r?\n)--" + java.util.regex.Pattern.quote(boundary));
            for (int i = 1; i < pieces.length; i++) {
                String piece = pieces[i];
                if (piece.startsWith("--")) {
                    break;
                }
                int lineEnd = piece.indexOf('\n');
                parts.add(new Part(piece.substring(lineEnd < 0 ? piece.length() : lineEnd + 1)
                        .getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }
    }
}
