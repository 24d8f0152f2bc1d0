/*
 * Parses one fixed received message and checks what the app reads from it: the decoded From and
 * recipients, the split into shown parts and attachments, the attachment row built from an
 * attachment part, quoted-printable text in its charset, and encoded-word subjects, including a
 * fold-and-encode round trip. Each test parses MESSAGE afresh through parse, so no parsed state
 * passes between tests.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.email.LegacyConversions;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Message.RecipientType;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Received MIME: a message parsed by MimeMessage and read through MimeUtility. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MimeMessageTest {
    /**
     * CRLF-ended raw message. A multipart/mixed holds two parts: a multipart/alternative
     * (quoted-printable UTF-8 plain text and Latin-1 HTML) and a base64 PDF. The PDF's
     * Content-Type name is an encoded word, while its folded Content-Disposition filename is
     * plain. The subject is two encoded words in different charsets, split by a fold.
     */
    private static final String MESSAGE = ""
            + "From: =?UTF-8?B?SsO8cmdlbg==?= <juergen@example.com>\r\n"
            + "To: a@example.com, \"B, Person\" <b@example.com>\r\n"
            + "Subject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe_aus?=\r\n"
            + " =?ISO-8859-1?Q?K=F6ln?=\r\n"
            + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n"
            + "\r\n"
            + "preamble\r\n"
            + "--outer\r\n"
            + "Content-Type: multipart/alternative; boundary=\"inner\"\r\n"
            + "\r\n"
            + "--inner\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "Caf=C3=A9 =\r\n"
            + "au lait\r\n"
            + "--inner\r\n"
            + "Content-Type: text/html; charset=\"iso-8859-1\"\r\n"
            + "\r\n"
            + "<p>Caf\u00e9</p>\r\n"
            + "--inner--\r\n"
            + "\r\n"
            + "--outer\r\n"
            + "Content-Type: application/pdf; name=\"=?UTF-8?B?csOpc3Vtw6kucGRm?=\"\r\n"
            + "Content-Disposition: attachment;\r\n"
            + " filename=\"r.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "JVBERi0xLjQ=\r\n"
            + "--outer--\r\n";

    @Before
    public void setUp() {
        // Points the temp directory at the test application before each test, ahead of any parse.
        TempDirectory.setTempDirectory(RuntimeEnvironment.getApplication());
    }

    private static MimeMessage parse(String raw) throws Exception {
        // Encoding the string as ISO-8859-1 maps each char to one byte. The HTML part's é
        // therefore becomes the single byte its declared iso-8859-1 charset expects, and the ASCII
        // lines pass unchanged.
        return new MimeMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void nestedMultipartGivesHtmlViewableAndDecodedAttachment() throws Exception {
        MimeMessage message = parse(MESSAGE);
        Address[] to = message.getRecipients(RecipientType.TO);
        // Two recipients, not three: the comma inside the quoted display name "B, Person" does not
        // split the list.
        assertEquals(2, to.length);
        assertEquals("b@example.com", to[1].getAddress());
        assertEquals("J\u00fcrgen", message.getFrom()[0].getPersonal());

        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MimeUtility.collectParts(message, viewables, attachments);
        // Of the alternative, the html part is shown, the plain one dropped.
        assertEquals(1, viewables.size());
        // getTextFromPart decodes the HTML bytes as iso-8859-1, giving back the é that parse wrote
        // as one byte.
        assertEquals("<p>Caf\u00e9</p>", MimeUtility.getTextFromPart(viewables.get(0)));
        assertEquals(1, attachments.size());
        Part pdf = attachments.get(0);
        // The disposition header is folded over two lines, yet its filename parameter still reads
        // back as r.pdf.
        assertEquals("r.pdf", MimeUtility.getHeaderParameter(pdf.getDisposition(), "filename"));
        // The body stream yields the base64 content already decoded, so it is compared byte for
        // byte with the ASCII of the expected text.
        assertArrayEquals("%PDF-1.4".getBytes(StandardCharsets.US_ASCII),
                IOUtils.toByteArray(pdf.getBody().getInputStream()));
    }

    @Test
    public void attachmentRowTakesTheDecodedNameOfItsPart() throws Exception {
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MimeUtility.collectParts(parse(MESSAGE), viewables, attachments);
        EmailContent.Attachment row =
                LegacyConversions.makeAttachments(attachments, new EmailContent.Message()).get(0);
        // The row's name comes from the decoded Content-Type name parameter, not from the
        // disposition's r.pdf.
        assertEquals("r\u00e9sum\u00e9.pdf", row.mFileName);
        assertEquals("application/pdf", row.mMimeType);
    }

    @Test
    public void quotedPrintableTextPartDecodesInItsCharset() throws Exception {
        Part alternative = ((MimeMultipart) parse(MESSAGE).getBody()).getBodyPart(0);
        // Part 0 of the outer multipart is the alternative, and part 0 of that is the plain text.
        Part plain = ((MimeMultipart) alternative.getBody()).getBodyPart(0);
        assertEquals("text/plain", plain.getMimeType());
        // The trailing = is a soft line break, so the two lines join with no line end between
        // them; =C3=A9 are two bytes read in the part's UTF-8 charset.
        assertEquals("Caf\u00e9 au lait", MimeUtility.getTextFromPart(plain));
    }

    @Test
    public void encodedWordsDecodeAcrossFoldsAndCharsets() throws Exception {
        // The whitespace between the two adjacent encoded words is dropped, giving "ausKöln" with
        // no space. The underscore inside the first word stands for a space.
        assertEquals("Gr\u00fc\u00dfe ausK\u00f6ln", parse(MESSAGE).getSubject());
        // A word in a charset the runtime lacks stays as it came.
        assertEquals("=?x-unknown?Q?abc?= ok", MimeUtility.unfoldAndDecode("=?x-unknown?Q?abc?= ok"));
        // What the sender writes for a long non-ASCII value reads back the same.
        String subject = "\u00dcber die Br\u00fccke \u2014 \u4e2d\u6587\u4e3b\u9898 " + "x".repeat(40);
        String folded = MimeUtility.foldAndEncode2(subject, 9);
        // Every line of the folded result must stay within 76 characters.
        for (String line : folded.split("\r\n")) {
            assertTrue(line, line.length() <= 76);
        }
        // Unfolding and decoding must give back the exact input, including the non-ASCII letters,
        // the long dash, the CJK text and the run of x.
        assertEquals(subject, MimeUtility.unfoldAndDecode(folded));
    }
}
