package petalmailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the hosted mail service's server that the sign-up flow asks (PetalMailAPiImp and
 * its requests, at the routes of src/main/assets/grs_routes.json): the client configuration, which
 * carries the account picker rule ("pickerType"), or, asked for "support_petalmail", the countries
 * where the service is offered. Plain HTTP on loopback, port 8480 by default.
 * The configuration has a version: a request naming that version or a newer one is told it is up
 * to date (20000071), an older one gets the configuration (20000000).
 */
public class PetalMailServer {
    private static final int SUCCESS = 20000000;
    private static final int UP_TO_DATE = 20000071;
    private static final int BAD_REQUEST = 20000001;
    private static final String[] SUPPORTED_COUNTRIES = {"CN", "US", "GB", "DE", "FR"};

    private static final int LOGIN_REFUSED = 70002001;
    private static final int NOT_SIGNED_IN = 70002002;

    private static final class User {
        final String identity;
        final String userId;
        String accessToken;
        String sessionId;
        String mailAddress;

        User(String identity) {
            this.identity = identity;
            this.userId = Integer.toHexString(identity.hashCode());
        }
    }

    private final java.util.Map<String, User> mUsers = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, User> mTokens = new java.util.concurrent.ConcurrentHashMap<>();
    private final int mPort;
    private final long mConfigVersion;
    private final String mPickerType;
    private HttpServer mServer;

    public PetalMailServer() {
        this(8480, 1L, "ON");
    }

    public PetalMailServer(int port, long configVersion, String pickerType) {
        mPort = port;
        mConfigVersion = configVersion;
        mPickerType = pickerType;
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

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject answer;
            if (path.endsWith("/mail-service/v1/open/getClientConfiguration")) {
                answer = clientConfiguration(body);
            } else if (path.endsWith("/mail-account/v1/hwid/login")) {
                answer = login(body);
            } else if (path.endsWith("/mail-account/v1/hwid/getAccountInfo")) {
                answer = accountInfo(userOf(exchange));
            } else {
                send(exchange, 404, "{}");
                return;
            }
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 200, "{\"retCode\":" + BAD_REQUEST + ",\"msg\":\"bad request body\"}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject clientConfiguration(String body) throws JSONException {
        JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
        long known = request.optLong("dataVer", 0L);
        if (known >= mConfigVersion) {
            return new JSONObject().put("retCode", UP_TO_DATE).put("msg", "configuration is up to date")
                    .put("dataVer", mConfigVersion);
        }
        JSONObject data = new JSONObject();
        if ("support_petalmail".equals(request.optString("config"))) {
            // The countries where the service is offered; others fall back to DEFAULT (not offered).
            data.put("DEFAULT", new JSONObject().put("support_petalmail", "0"));
            for (String country : SUPPORTED_COUNTRIES) {
                data.put(country, new JSONObject().put("support_petalmail", "1"));
            }
        } else {
            data.put("pickerType", mPickerType);
        }
        return new JSONObject().put("retCode", SUCCESS).put("msg", "success").put("dataVer", mConfigVersion)
                .put("data", data);
    }

    /**
     * Signs a user in with the account picker's authorization code (it names the identity): a
     * session and an access token for that user.
     */
    private JSONObject login(String body) throws JSONException {
        JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
        String code = java.net.URLDecoder.decode(request.optString("authCode"), StandardCharsets.UTF_8);
        String identity = null;
        if (code.startsWith("picker-code:")) {
            try {
                identity = new String(java.util.Base64.getUrlDecoder().decode(
                        code.substring("picker-code:".length())), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                identity = null;
            }
        }
        if (identity == null || identity.isEmpty()) {
            return new JSONObject().put("code", LOGIN_REFUSED).put("msg", "the authorization code is not valid");
        }
        User user = mUsers.computeIfAbsent(identity, User::new);
        user.accessToken = java.util.UUID.randomUUID().toString();
        user.sessionId = java.util.UUID.randomUUID().toString();
        mTokens.put(user.accessToken, user);
        mTokens.put(user.sessionId, user);
        JSONObject data = new JSONObject().put("accessToken", user.accessToken).put("sessionId", user.sessionId)
                .put("nickName", identity.split("@")[0]).put("regCountry", "CN")
                .put("sessionExpireTime", System.currentTimeMillis() + 3_600_000L);
        return new JSONObject().put("code", 0).put("msg", "success").put("userId", user.userId)
                .put("loginStatus", 0).put("data", data);
    }

    private User userOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null) {
            return null;
        }
        return mTokens.get(token.replaceFirst("(?i)^bearer\\s+", ""));
    }

    /** The signed-in user's account: its hosted mail address once it has one. */
    private JSONObject accountInfo(User user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("code", NOT_SIGNED_IN).put("msg", "the access token is not valid");
        }
        JSONObject data = new JSONObject().put("nickName", user.identity.split("@")[0])
                .put("isChildRefuse", 0).put("needBirthday", 0)
                .put("needPetalMail", user.mailAddress == null ? 1 : 0);
        if (user.mailAddress != null) {
            data.put("mailAddr", user.mailAddress);
        }
        return new JSONObject().put("code", 0).put("msg", "success").put("userId", user.userId)
                .put("data", data);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
