/*
 * Checks Exchange WBXML requests and replies without a server. Requests are read back from their
 * entity with an inline Parser subclass. Replies are built with Serializer, wrapped as a 200 HTTP
 * response, and handed to the operation's handleResponse. The ResolveRecipients tests cover the
 * request fields, a reply whose certificate is saved to a file named from the address, and a reply
 * without one. The calendar Search tests cover the request and picking the match among three
 * results.
 */
package com.android.exchange.eas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.android.emailcommon.provider.Account;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exchange WBXML as the operations use it: requests written by Serializer, and server replies
 * written by Serializer and read by the operations' parsers (ResolveRecipients on one code page;
 * calendar Search across the Search, AirSync and Calendar pages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EasWbxmlTest {
    private static final String ADDRESS = "bob@example.com";
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Wraps the serialized reply bytes as the entity of an HTTP/1.1 200 response, the form
     * handleResponse takes.
     */
    private static EasResponse response(Serializer reply) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new ByteArrayEntity(reply.toByteArray()));
        return new EasResponse(response);
    }

    /** The text of the given elements of a request, read with the parser's own walk. */
    private static Map<Integer, String> values(HttpEntity entity, Integer... tags)
            throws IOException {
        // The request must carry the WBXML content type before its body is read.
        assertEquals("application/vnd.ms-sync.wbxml", entity.getContentType().getValue());
        Map<Integer, String> values = new LinkedHashMap<>();
        new Parser(entity.getContent()) {
            @Override
            public boolean parse() throws IOException {
                // Walks every tag up to END_DOCUMENT, putting the text of each requested tag into
                // the map. The LinkedHashMap keeps first-seen order, so toString lists the tags in
                // document order. A repeated tag keeps its first place but takes the later value.
                while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                    if (Arrays.asList(tags).contains(tag)) {
                        values.put(tag, getValue());
                    }
                }
                return true;
            }
        }.parse();
        return values;
    }

    private EasResolveRecipients resolveRecipients() {
        return new EasResolveRecipients(mContext, new Account(), ADDRESS);
    }

    /** A ResolveRecipients reply for one recipient; a mini certificate goes before the full one. */
    private static Serializer resolveReply(int certificateCount, byte[] certificate)
            throws IOException {
        Serializer s = new Serializer();
        // Elements nest in the order they are started, and each data call writes a whole element
        // with its text.
        s.start(645).data(647, "1").start(646).data(656, ADDRESS).data(647, "1").data(658, "1");
        s.start(649).data(648, "1").data(650, "Bob").data(651, ADDRESS);
        s.start(652).data(647, "1").data(661, Integer.toString(certificateCount));
        if (certificate != null) {
            byte[] mini = new byte[200]; // over 127 bytes: a two-byte length
            s.start(654).opaque(new ByteArrayInputStream(mini), mini.length).end();
            // The full certificate goes out as Base64 text with no line breaks, after the opaque
            // mini one.
            s.data(653, Base64.encodeToString(certificate, Base64.NO_WRAP));
        }
        // The four end calls close the four elements still open, innermost first, before done
        // finishes the document.
        s.end().end().end().end().done();
        return s;
    }

    private File savedCertificate() {
        // The place a saved certificate is expected: a file under the database path's cert
        // directory, named by the address's hashCode.
        return new File(mContext.getDatabasePath("cert"), String.valueOf(ADDRESS.hashCode()));
    }

    @Test
    public void resolveRecipientsRequestCarriesRecipientAndOptions() throws Exception {
        // The expected string fixes both the three values and the order in which the request
        // writes them.
        assertEquals("{656=" + ADDRESS + ", 657=2, 659=1}",
                values(resolveRecipients().getRequestEntity(), 656, 657, 659).toString());
    }

    @Test
    public void resolveRecipientsReplyWithCertificateVerifiesAndSavesIt() throws Exception {
        byte[] certificate;
        try (InputStream in = getClass().getResourceAsStream("recipient-cert.b64")) {
            certificate = Base64.decode(IOUtils.toString(in, StandardCharsets.US_ASCII),
                    Base64.DEFAULT);
        }
        // handleResponse is expected to return 1 and to have saved exactly the certificate bytes.
        assertEquals(1, resolveRecipients().handleResponse(response(resolveReply(1, certificate))));
        assertArrayEquals(certificate, Files.readAllBytes(savedCertificate().toPath()));
    }

    @Test
    public void resolveRecipientsReplyWithoutCertificateFails() throws Exception {
        // With a count of 0 and no certificate, handleResponse is expected to return -99 and save
        // no file.
        assertEquals(-99, resolveRecipients().handleResponse(response(resolveReply(0, null))));
        assertFalse(savedCertificate().exists());
    }

    @Test
    public void calendarSearchRequestSwitchesCodePagesAndBack() throws Exception {
        EasSearchCal search = new EasSearchCal(mContext, new Account(), "uid-1", "abc", "cal-7");
        // The map order shows the request writes the 968 element, then 16 and 18, then 981.
        assertEquals("{968=Mailbox, 16=Calendar, 18=cal-7, 981=abc}",
                values(search.getRequestEntity(), 968, 16, 18, 981).toString());
    }

    @Test
    public void calendarSearchReplyGivesTheLongIdOfTheMatchingMeeting() throws Exception {
        Serializer s = new Serializer();
        s.start(965).data(972, "1").start(973).start(967).data(972, "1");
        // Three results are built, and only the middle one carries uid-1, the UID the search below
        // is built with.
        for (String uid : new String[] {"uid-0", "uid-1", "uid-2"}) {
            s.start(974).data(16, "Calendar").data(984, "long-" + uid).data(18, "cal-7");
            // An empty 279 element is written, then end closes the 975 element; the end on the
            // next line closes the 974 result.
            s.start(975).data(294, "Subject " + uid).data(296, uid).tag(279).end();
            s.end();
        }
        // Closes the 967, 973 and 965 elements still open.
        s.end().end().end().done();
        EasSearchCal search = new EasSearchCal(mContext, new Account(), "uid-1", "abc", "cal-7");
        assertEquals(1, search.handleResponse(response(s)));
        // The result must be the 984 value of the matching entry, not of either neighbour.
        assertEquals("long-uid-1", search.getResult());
    }
}
