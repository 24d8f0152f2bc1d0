// Stand-in for the hosted mail service's server of the sign-up flow: HTTP on loopback, for tests.
package petalmailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the hosted mail service's server that the sign-up flow asks (PetalMailAPiImp and
 * its requests, at the routes of src/main/assets/grs_routes.json): the client configuration, which
 * carries the account picker rule ("pickerType"), or, asked for "support_petalmail", the countries
 * where the service is offered; the sign-in with the account picker's (or web sign-in's) code and the account
 * information (with the identity shown masked, anonymousInfo); the mailbox status, the check and choice of the user's mail address and the
 * service's user status; and the terms service's agreement records (as.user.query tells which of
 * the two agreements, user agreement 430 and mail privacy notice 10195, the user must sign for their
 * current version; as.user.sign records the user's signature). Plain HTTP on loopback, port 8480
 * by default.
 * The mail servers of a run take the access token that the sign-in issued ({@link #mailAddressOf}).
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
    private static final int ADDRESS_TAKEN = 20000001;
    private static final int NO_MAILBOX = 20000042;
    private static final String MAIL_DOMAIN = "@petalmail.com";
    /** The current version of each agreement (agrType: 430 user agreement, 10195 privacy notice). */
    private static final int[][] AGREEMENT_VERSIONS = {{430, 3}, {10195, 2}};

    private static final class User {
        final String identity;
        final String userId;
        String accessToken;
        String sessionId;
        String mailAddress;
        String userStatus;
        /** The version of each agreement the user has signed, by agrType. */
        final java.util.Map<Integer, Integer> signed = new java.util.HashMap<>();

        User(String identity) {
            this.identity = identity;
            this.userId = Integer.toUnsignedString(identity.hashCode());
        }
    }

    private final java.util.Map<String, User> mUsers = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, User> mTokens = new java.util.concurrent.ConcurrentHashMap<>();
    private final int mPort;
    private final long mConfigVersion;
    private final String mPickerType;
    private HttpServer mServer;
    private String mImapServer = "localhost:993";
    private String mSmtpServer = "localhost:465";

    public PetalMailServer() {
        this(8480, 1L, "ON");
    }

    public PetalMailServer(int port, long configVersion, String pickerType) {
        mPort = port;
        mConfigVersion = configVersion;
        mPickerType = pickerType;
    }

    /** The mail servers ("host:port") that a sign-in names for the user's mailbox. */
    public PetalMailServer mailServers(String imapServer, String smtpServer) {
        mImapServer = imapServer;
        mSmtpServer = smtpServer;
        return this;
    }

    /**
     * The hosted mail address whose access token this is, null for none: the check that the service's
     * mail servers make of an XOAUTH2 sign-in (a run gives it to GreenMail's token validator).
     */
    public String mailAddressOf(String token) {
        User user = token == null ? null : mTokens.get(token);
        return user != null && token.equals(user.accessToken) ? user.mailAddress : null;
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
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            if (path.endsWith("/mail-service/v1/open/getClientConfiguration")) {
                answer = clientConfiguration(body);
            } else if (path.endsWith("/mail-account/v1/hwid/login")) {
                answer = login(body);
            } else if (path.endsWith("/mail-account/v1/hwid/getAccountInfo")) {
                answer = accountInfo(userOf(exchange));
            } else if (path.endsWith("/mail-service/v1/open/queryMailboxStatus")) {
                answer = mailboxStatus(userOf(exchange));
            } else if (path.endsWith("/mail-service/v1/open/updateUserStatus")) {
                answer = updateUserStatus(userOf(exchange), body);
            } else if (path.endsWith("/mail-account/v1/hwid/chkMailAddr")) {
                answer = mailAddress(userOf(exchange), body, false);
            } else if (path.endsWith("/mail-account/v1/hwid/setMailAddr")) {
                answer = mailAddress(userOf(exchange), body, true);
            } else if (path.endsWith("/agreementservice/user")) {
                answer = agreements(body);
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
     * Signs a user in with the authorization code of the account picker or of the web sign-in (it
     * names the identity): a session and an access token for that user.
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
                .put("siteIMAPServer", mImapServer).put("siteSMTPServer", mSmtpServer)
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
                .put("needPetalMail", user.mailAddress == null ? 1 : 0).put("anonymousInfo", anonymous(user.identity));
        if (user.mailAddress != null) {
            data.put("mailAddr", user.mailAddress);
        }
        return new JSONObject().put("code", 0).put("msg", "success").put("userId", user.userId)
                .put("data", data);
    }

    /** The identity as the service shows it to its user: the middle of its name hidden (t***r@example.com). */
    private static String anonymous(String identity) {
        int at = identity.indexOf('@');
        String name = at < 0 ? identity : identity.substring(0, at);
        String masked = name.length() <= 2 ? name.charAt(0) + "***"
                : name.charAt(0) + "***" + name.charAt(name.length() - 1);
        return at < 0 ? masked : masked + identity.substring(at);
    }

    /** The mailbox of the signed-in user: none until the user has chosen a mail address. */
    private JSONObject mailboxStatus(User user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("retCode", NOT_SIGNED_IN).put("msg", "the access token is not valid");
        }
        if (user.mailAddress == null) {
            return new JSONObject().put("retCode", NO_MAILBOX).put("msg", "the user has no mailbox");
        }
        JSONObject data = new JSONObject().put("blockStatus", new JSONObject().put("blockStatus", "1"))
                .put("experienceImproveStatus", new JSONObject().put("experienceImproveStatus", "0")
                        .put("showSwitch", "0"));
        return new JSONObject().put("retCode", SUCCESS).put("msg", "success").put("data", data.toString());
    }

    private JSONObject updateUserStatus(User user, String body) throws JSONException {
        if (user == null) {
            return new JSONObject().put("retCode", NOT_SIGNED_IN).put("msg", "the access token is not valid");
        }
        user.userStatus = new JSONObject(body.isEmpty() ? "{}" : body).getString("userStatus");
        return new JSONObject().put("retCode", SUCCESS).put("msg", "success");
    }

    /**
     * Checks (or, with set, gives the user) a mail address of the service's domain: one that
     * another user holds is refused with free names built from it.
     */
    private JSONObject mailAddress(User user, String body, boolean set) throws JSONException {
        if (user == null) {
            return new JSONObject().put("retCode", NOT_SIGNED_IN).put("retDesc", "the access token is not valid");
        }
        String address = new JSONObject(body.isEmpty() ? "{}" : body).optString("mailAddress")
                .toLowerCase(java.util.Locale.ROOT);
        if (!address.endsWith(MAIL_DOMAIN) || address.length() == MAIL_DOMAIN.length()) {
            return new JSONObject().put("retCode", BAD_REQUEST).put("retDesc", "not an address of the service")
                    .put("retResult", new org.json.JSONArray());
        }
        if (holderOf(address) != null && holderOf(address) != user) {
            String name = address.substring(0, address.length() - MAIL_DOMAIN.length());
            org.json.JSONArray free = new org.json.JSONArray();
            for (int i = 1; free.length() < 3; i++) {
                if (holderOf(name + i + MAIL_DOMAIN) == null) {
                    free.put(name + i + MAIL_DOMAIN);
                }
            }
            return new JSONObject().put("retCode", ADDRESS_TAKEN).put("retDesc", "the address is taken")
                    .put("retResult", free);
        }
        if (set) {
            user.mailAddress = address;
        }
        return new JSONObject().put("retCode", SUCCESS).put("retDesc", "success");
    }

    private User holderOf(String address) {
        for (User user : mUsers.values()) {
            if (address.equals(user.mailAddress)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The terms service (form body: access_token, nsp_svc, request): as.user.query answers, for each
     * agreement asked for, whether the user must sign its current version (needSign) and whether
     * the user has agreed to a version before (isAgree); a user who has signed none gets an empty
     * list. as.user.sign records the agreements of the request at their current versions.
     */
    private JSONObject agreements(String body) throws JSONException {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        User user = mTokens.get(String.valueOf(form.get("access_token")));
        if (user == null) {
            return new JSONObject().put("error", "invalid access_token");
        }
        JSONObject request = new JSONObject(form.getOrDefault("request", "{}"));
        if ("as.user.sign".equals(form.get("nsp_svc"))) {
            org.json.JSONArray signs = request.getJSONArray("signInfo");
            for (int i = 0; i < signs.length(); i++) {
                JSONObject sign = signs.getJSONObject(i);
                if (sign.optBoolean("isAgree")) {
                    user.signed.put(sign.getInt("agrType"), currentVersion(sign.getInt("agrType")));
                }
            }
            return new JSONObject().put("errorCode", 0);
        }
        if (!"as.user.query".equals(form.get("nsp_svc"))) {
            return new JSONObject().put("error", "unknown nsp_svc");
        }
        org.json.JSONArray info = new org.json.JSONArray();
        if (!user.signed.isEmpty()) {
            org.json.JSONArray asked = request.getJSONArray("agrInfo");
            for (int i = 0; i < asked.length(); i++) {
                int type = asked.getJSONObject(i).getInt("agrType");
                Integer version = user.signed.get(type);
                info.put(new JSONObject().put("agrType", type).put("country", asked.getJSONObject(i).optString("country"))
                        .put("latestVersion", currentVersion(type)).put("version", version == null ? 0 : version)
                        .put("needSign", version == null || version < currentVersion(type))
                        .put("isAgree", version != null));
            }
        }
        return new JSONObject().put("errorCode", 0).put("signInfo", info);
    }

    private static int currentVersion(int agrType) {
        for (int[] agreement : AGREEMENT_VERSIONS) {
            if (agreement[0] == agrType) {
                return agreement[1];
            }
        }
        return 1;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
