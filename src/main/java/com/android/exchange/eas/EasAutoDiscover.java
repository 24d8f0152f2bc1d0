/*
 * Finds the ActiveSync server for an email address by posting an Autodiscover XML request to two
 * hosts derived from the address's domain, trying them in turn. A 401 from either host ends the
 * search at once. A different HTTP status, an I/O or XML error, or an answer without a MobileSync
 * server moves the search on to the next host. The first usable answer becomes a HostAuth for
 * protocol "eas", built from that server's URL and the caller's credentials. When neither host
 * answers usably the error code is IOERROR. An address without '@' fails with
 * UNSPECIFIED_EXCEPTION before any network call.
 */
package com.android.exchange.eas;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.HostAuthCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Exchange Autodiscover (plain old XML, the mobile sync schemas): asks
 * https://DOMAIN/autodiscover/autodiscover.xml, then https://autodiscover.DOMAIN/autodiscover/autodiscover.xml,
 * with the user's Basic sign-in, for the ActiveSync server of an address. The answer is the Bundle
 * that account set-up reads: "autodiscover_error_code" (MessagingException.NO_ERROR, or
 * AUTODISCOVER_AUTHENTICATION_FAILED for a refused password) and "autodiscover_host_auth" (a
 * HostAuthCompat naming the MobileSync server of the answer).
 */
public class EasAutoDiscover {
    private static final String TAG = "EasAutoDiscover";
    /**
     * In milliseconds, set as both the connect and the read timeout for each host separately.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final String PATH = "/autodiscover/autodiscover.xml";
    private static final String REQUEST_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006";
    private static final String RESPONSE_SCHEMA =
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";

    private EasAutoDiscover() {
    }

    public static Bundle autoDiscover(String emailAddress, String login, String password) {
        Bundle result = new Bundle();
        int at = emailAddress == null ? -1 : emailAddress.indexOf('@');
        if (at < 0) {
            result.putInt("autodiscover_error_code", MessagingException.UNSPECIFIED_EXCEPTION);
            return result;
        }
        // The domain is everything after the first '@', so "a@b@c" gives "b@c".
        String domain = emailAddress.substring(at + 1);
        for (String host : new String[] {domain, "autodiscover." + domain}) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://" + host + PATH).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // A null password is sent as empty. NO_WRAP keeps the Base64 text on one line, as
                // a header value needs.
                String credentials = login + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                // The body is written and the stream closed before getResponseCode, which is what
                // sends the request and waits for the reply.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request(emailAddress).getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                LogUtils.info(TAG, "autodiscover %s: HTTP status %d", host, status);
                // A refused sign-in is reported at once and the second host is not tried, since it
                // would see the same credentials.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.putInt("autodiscover_error_code", MessagingException.AUTODISCOVER_AUTHENTICATION_FAILED);
                    return result;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                String url;
                try (InputStream in = conn.getInputStream()) {
                    url = mobileSyncUrl(in);
                }
                if (url == null) {
                    continue;
                }
                Uri server = Uri.parse(url);
                HostAuth hostAuth = new HostAuth();
                // Uri.getPort gives -1 when the URL names no port, and that value is passed on as
                // it is. SSL is flagged only for an https scheme, in any case.
                hostAuth.setConnection("eas", server.getHost(), server.getPort(),
                        "https".equalsIgnoreCase(server.getScheme()) ? HostAuth.FLAG_SSL : HostAuth.FLAG_NONE);
                hostAuth.setLogin(login, password);
                result.putInt("autodiscover_error_code", MessagingException.NO_ERROR);
                result.putParcelable("autodiscover_host_auth", new HostAuthCompat(hostAuth));
                return result;
            } catch (IOException | XmlPullParserException e) {
                LogUtils.warn(TAG, "autodiscover %s: %s", host, e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Reached only when both hosts ended in a non-200 status, an exception, or no MobileSync
        // URL.
        result.putInt("autodiscover_error_code", MessagingException.IOERROR);
        return result;
    }

    private static String request(String emailAddress) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<Autodiscover xmlns=\"" + REQUEST_SCHEMA + "\">\r\n"
                + "<Request>\r\n"
                + "<EMailAddress>" + emailAddress + "</EMailAddress>\r\n"
                + "<AcceptableResponseSchema>" + RESPONSE_SCHEMA + "</AcceptableResponseSchema>\r\n"
                + "</Request>\r\n"
                + "</Autodiscover>\r\n";
    }

    /** The Url of the answer's MobileSync server (Action/Settings/Server), or null when it names none. */
    private static String mobileSyncUrl(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser take the encoding from the XML declaration or the
        // byte order mark.
        parser.setInput(in, null);
        String type = null;
        String url = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Clearing both values at each Server start keeps a Type or Url from an earlier
                // Server from pairing with this one.
                if ("Server".equals(parser.getName())) {
                    type = null;
                    url = null;
                } else if ("Type".equals(parser.getName())) {
                    type = parser.nextText().trim();
                } else if ("Url".equals(parser.getName())) {
                    url = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "Server".equals(parser.getName())
                    && "MobileSync".equals(type) && url != null) {
                return url;
            }
        }
        return null;
    }
}
