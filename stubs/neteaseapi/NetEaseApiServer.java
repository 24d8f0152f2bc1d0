// Stand-in for the NetEase mail API of the auth-code screens: HTTP on loopback, for tests.
package neteaseapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the NetEase (163.com / 126.com) mail API that the auth-code screens call
 * (NetEaseAuthCodePresenter): the SMS uplink to send, the auth-code list after the SMS, a new
 * auth code, and turning IMAP on. Plain HTTP on loopback, port 8463 by default; the address is
 * http://localhost:8463/{domain}/api/... as the app's netease_api_* strings join it. Every answer
 * is JSON {code, data} (or {code, error}) with HTTP 200; code 200 is success.
 *
 * A session is the "sid" a request names, and it must carry a cookie. The SMS uplink gives the
 * text (made per session) to send to the service's number; the list request passes once that SMS
 * has arrived ({@link #deliverSms}); auth codes are made per session up to the limit.
 */
public class NetEaseApiServer {
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final int mPort;
    private final int mAuthCodeLimit;
    private HttpServer mServer;

    private static final class Session {
        String email;
        String smsCode;
        boolean smsReceived;
        boolean imapEnabled;
        final List<String> authCodes = new ArrayList<>();
    }

    public NetEaseApiServer() {
        this(8463, 5);
    }

    public NetEaseApiServer(int port, int authCodeLimit) {
        mPort = port;
        mAuthCodeLimit = authCodeLimit;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * An SMS reaches the service's number (a run plays the phone network): the session whose
     * uplink text it carries passes the SMS check.
     */
    public void deliverSms(String number, String text) {
        for (Session s : mSessions.values()) {
            if (s.smsCode != null && s.smsCode.equals(text == null ? null : text.trim())
                    && number != null && number.startsWith("1069")) {
                s.smsReceived = true;
            }
        }
    }

    /** The auth codes made for this address, newest last: what its IMAP server takes as password. */
    public List<String> authCodes(String email) {
        for (Session s : mSessions.values()) {
            if (email.equalsIgnoreCase(s.email)) {
                return new ArrayList<>(s.authCodes);
            }
        }
        return new ArrayList<>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String sid = query.get("sid");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            JSONObject answer;
            if (sid == null || sid.isEmpty() || cookie == null || cookie.isEmpty()) {
                answer = error(401, "not signed in");
            } else if (path.endsWith("/api/sms/uplinks")) {
                answer = smsUplinks(sid, query.get("email"), path);
            } else {
                Session session = mSessions.get(sid);
                if (session == null) {
                    answer = error(401, "unknown session");
                } else if (path.endsWith("/api/authcode/list")) {
                    answer = configList(session, query.get("email"));
                } else if (!session.smsReceived) {
                    answer = error(403, "the SMS check is not done");
                } else if (path.endsWith("/api/authcode/create")) {
                    answer = newAuthCode(session, false);
                } else if (path.endsWith("/api/imap/enable")) {
                    answer = newAuthCode(session, true);
                } else {
                    answer = error(404, "no such call");
                }
            }
            send(exchange, answer.toString());
        } catch (JSONException e) {
            send(exchange, "{\"code\":500,\"error\":\"" + e.getMessage() + "\"}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject smsUplinks(String sid, String email, String path) throws JSONException {
        if (email == null || !email.contains("@")) {
            return error(400, "no address");
        }
        Session session = mSessions.computeIfAbsent(sid, k -> new Session());
        session.email = email;
        if (session.smsCode == null) {
            session.smsCode = "AC" + String.format(Locale.ROOT, "%06d", mRandom.nextInt(1_000_000));
        }
        // The service number: 1069 and the digits of the domain's name in the path.
        String domain = path.substring(1, path.indexOf('/', 1));
        String number = "1069" + domain.replaceAll("\\D", "");
        JSONObject uplink = new JSONObject().put("code", session.smsCode)
                .put("numbers", new JSONArray().put(number));
        return ok(new JSONObject().put("uplinks", new JSONArray().put(uplink)));
    }

    private JSONObject configList(Session session, String email) throws JSONException {
        if (email == null || !email.equalsIgnoreCase(session.email) || !session.smsReceived) {
            return error(403, "the SMS was not received");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < session.authCodes.size(); i++) {
            list.put(new JSONObject());
        }
        return ok(new JSONObject().put("authcodeLimit", mAuthCodeLimit).put("authcodeList", list)
                .put("imapEnable", session.imapEnabled));
    }

    private JSONObject newAuthCode(Session session, boolean enableImap) throws JSONException {
        if (session.authCodes.size() >= mAuthCodeLimit) {
            return error(429, "too many auth codes");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            code.append((char) ('a' + mRandom.nextInt(26)));
        }
        session.authCodes.add(code.toString());
        if (enableImap) {
            session.imapEnabled = true;
        }
        return ok(new JSONObject().put("authCode", code.toString()));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("code", code).put("error", text);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
