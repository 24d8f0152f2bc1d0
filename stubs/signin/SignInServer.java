// Stand-in for the OAuth 2.0 sign-in services of the sign-in screens: HTTPS on loopback, for tests.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the OAuth 2.0 sign-in services the app's sign-in screens talk to: the OpenID
 * Connect provider of the Gmail screen (AppAuth: discovery document, authorize, token and
 * user-info endpoints), the Microsoft account service of LiveAuthClient (authorize page, token
 * and the "me" user-info call) and the Azure AD authority that ADAL asks (its authorize and
 * token endpoints under /{tenant}/oauth2/). One HTTPS server on loopback, port 443 by default:
 * LiveAuthClient's user-info client registers https on 443 only and AppAuth takes https only.
 * Its certificate is made at start for localhost; {@link #trustStore()} holds it for a run's
 * javax.net.ssl.trustStore.
 *
 * Clients are registered with their redirect URI, users with their password. The authorize page
 * is a form (login, password); a right password redirects to the client's redirect URI with a
 * one-time code, a wrong one shows the form again, "cancel" redirects with access_denied. The
 * token endpoint exchanges a code (checking client, redirect URI and the PKCE verifier) or a
 * refresh token for a new bearer token; user-info answers for the token's user.
 */
public class SignInServer {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final Map<String, String> mClients = new ConcurrentHashMap<>();
    private final Map<String, String[]> mUsers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final int mPort;
    private static javax.net.ssl.KeyManager[] sKeyManagers;
    private static File sTrustStore;
    private HttpsServer mServer;

    public SignInServer() {
        this(443);
    }

    public SignInServer(int port) {
        mPort = port;
    }

    /** Registers a client id and the redirect URI (or its start) its authorize requests name. */
    public SignInServer addClient(String clientId, String redirectUri) {
        mClients.put(clientId, redirectUri);
        return this;
    }

    public SignInServer addUser(String email, String password, String name) {
        mUsers.put(email.toLowerCase(java.util.Locale.ROOT), new String[] {email, password, name});
        return this;
    }

    /** The user an access token was issued to, or null: what a resource server asks the authority. */
    public String userOf(String accessToken) {
        return mAccessTokens.get(accessToken);
    }

    public String base() {
        return "https://localhost" + (mPort == 443 ? "" : ":" + mPort);
    }

    /** A PKCS#12 store (password "changeit") holding the server's certificate. */
    public static File trustStore() throws Exception {
        keyManagers();
        return sTrustStore;
    }

    public void start() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The key and certificate, made once a process: a run's default trust, once read, stays.
     */
    private static synchronized javax.net.ssl.KeyManager[] keyManagers() throws Exception {
        if (sKeyManagers == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 86_400_000L),
                    name, pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                    new GeneralName[] {new GeneralName(GeneralName.dNSName, "localhost"),
                            new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("server", pair.getPrivate(), password, new X509Certificate[] {cert});
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", cert);
            sTrustStore = File.createTempFile("signin-trust", ".p12");
            sTrustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(sTrustStore)) {
                trust.store(out, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            sKeyManagers = kmf.getKeyManagers();
        }
        return sKeyManagers;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            }
            if (path.endsWith("/.well-known/openid-configuration")) {
                discovery(exchange);
            } else if (path.endsWith("/authorize")) {
                authorize(exchange, params);
            } else if (path.endsWith("/token")) {
                token(exchange, params);
            } else if (path.endsWith("/userinfo") || path.endsWith("/me")) {
                userInfo(exchange);
            } else {
                send(exchange, 404, "text/plain", "no such endpoint: " + path);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void discovery(HttpExchange exchange) throws IOException, JSONException {
        String b = base();
        // The document names a /jwks endpoint, but handle has no branch for that path and answers
        // it with 404, whereas a real OpenID Connect provider serves its signing keys at the
        // jwks_uri it advertises.
        JSONObject doc = new JSONObject()
                .put("issuer", b)
                .put("authorization_endpoint", b + "/authorize")
                .put("token_endpoint", b + "/token")
                .put("userinfo_endpoint", b + "/userinfo")
                .put("jwks_uri", b + "/jwks")
                .put("response_types_supported", new org.json.JSONArray().put("code"))
                .put("subject_types_supported", new org.json.JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", new org.json.JSONArray().put("RS256"))
                .put("code_challenge_methods_supported", new org.json.JSONArray().put("S256").put("plain"));
        send(exchange, 200, "application/json", doc.toString());
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String redirect = params.get("redirect_uri");
        String registered = clientId == null ? null : mClients.get(clientId);
        // Only client_id and the redirect URI are checked here, and the redirect URI only by
        // prefix; response_type is never checked, whereas an RFC 6749 authorization server rejects
        // a request whose response_type is missing or unsupported.
        if (registered == null || (redirect != null && !redirect.startsWith(registered))) {
            send(exchange, 400, "text/html", "<html><body>Unknown client or redirect URI.</body></html>");
            return;
        }
        if (redirect == null) {
            redirect = registered;
        }
        if (params.containsKey("cancel")) {
            redirect(exchange, redirect, "error=access_denied" + stateParam(params));
            return;
        }
        String login = params.get("login");
        String[] user = login == null ? null : mUsers.get(login.toLowerCase(java.util.Locale.ROOT));
        if (user == null || !user[1].equals(params.get("password"))) {
            send(exchange, 200, "text/html", loginForm(params, login != null));
            return;
        }
        String code = newToken();
        Map<String, String> grant = new LinkedHashMap<>(params);
        grant.put("user", user[0]);
        mCodes.put(code, grant);
        redirect(exchange, redirect, "code=" + enc(code) + stateParam(params));
    }

    private static String stateParam(Map<String, String> params) {
        return params.get("state") == null ? "" : "&state=" + enc(params.get("state"));
    }

    private String loginForm(Map<String, String> params, boolean failed) {
        StringBuilder form = new StringBuilder("<html><body>");
        if (failed) {
            form.append("<p id=\"error\">The user name or password is wrong.</p>");
        }
        form.append("<form method=\"post\" action=\"authorize\">");
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("login") && !e.getKey().equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(html(e.getKey()))
                        .append("\" value=\"").append(html(e.getValue())).append("\">");
            }
        }
        form.append("<input name=\"login\" type=\"email\"><input name=\"password\" type=\"password\">")
                .append("<button type=\"submit\">Sign in</button>")
                .append("<button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button>")
                .append("</form></body></html>");
        return form.toString();
    }

    private void token(HttpExchange exchange, Map<String, String> params)
            throws IOException, JSONException {
        String clientId = params.get("client_id");
        String grantType = params.get("grant_type");
        String user = null;
        // ADAL names the resource in its authorize request and in refresh requests.
        String resource = params.get("resource");
        if ("authorization_code".equals(grantType)) {
            Map<String, String> grant = mCodes.remove(String.valueOf(params.get("code")));
            // A token request that leaves out redirect_uri still passes here even when the
            // authorize request named one, whereas RFC 6749 requires the token request to repeat
            // that same redirect_uri in that case.
            if (grant != null && grant.get("client_id").equals(clientId)
                    && (params.get("redirect_uri") == null || grant.get("redirect_uri") == null
                            || params.get("redirect_uri").equals(grant.get("redirect_uri")))
                    && verifierMatches(grant, params.get("code_verifier"))) {
                user = grant.get("user");
                resource = resource == null ? grant.get("resource") : resource;
            }
        } else if ("refresh_token".equals(grantType)) {
            user = mRefreshTokens.get(String.valueOf(params.get("refresh_token")));
        }
        if (user == null || clientId == null || !mClients.containsKey(clientId)) {
            JSONObject error = new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The code or refresh token is not valid.");
            send(exchange, 400, "application/json", error.toString());
            return;
        }
        String access = newToken();
        String refresh = newToken();
        // Tokens stored here never expire and are never revoked in this stub, although the answer
        // states expires_in of 3600 seconds; userInfo and userOf keep accepting an access token
        // for as long as the server runs, while a real service refuses it once its lifetime has
        // passed.
        mAccessTokens.put(access, user);
        mRefreshTokens.put(refresh, user);
        JSONObject answer = new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS).put("refresh_token", refresh)
                .put("user_id", user);
        // When the request carries a scope, which is how AppAuth's OpenID Connect requests arrive,
        // the answer carries no id_token, whereas OpenID Connect requires the token response to a
        // code grant with the openid scope to include one.
        if (params.get("scope") != null) {
            answer.put("scope", params.get("scope"));
        } else if (resource != null) {
            answer.put("resource", resource).put("id_token", idToken(clientId, user));
            if (params.get("client_info") != null) {
                answer.put("client_info", Base64.getUrlEncoder().withoutPadding().encodeToString(
                        new JSONObject().put("uid", objectId(user)).put("utid", tenantId(user)).toString()
                                .getBytes(StandardCharsets.UTF_8)));
            }
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /**
     * The Azure AD id token of ADAL's answers: an unsigned JWT whose claims name the user (object
     * id computed from the address, upn and unique_name the address) and the tenant (from the
     * domain); client_info, when asked for, carries the same two ids.
     */
    private String idToken(String clientId, String user) throws JSONException {
        String[] known = mUsers.get(user.toLowerCase(java.util.Locale.ROOT));
        JSONObject claims = new JSONObject().put("aud", clientId).put("iss", base() + "/")
                .put("oid", objectId(user)).put("tid", tenantId(user))
                .put("sub", user).put("upn", user).put("unique_name", user).put("name", known[2]);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String objectId(String user) {
        return java.util.UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** One tenant a mail domain. */
    private static String tenantId(String user) {
        return objectId(user.substring(user.indexOf('@') + 1));
    }

    private static boolean verifierMatches(Map<String, String> grant, String verifier) {
        String challenge = grant.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if (!"S256".equals(grant.get("code_challenge_method"))) {
            return challenge.equals(verifier);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException, JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? null : header.replaceFirst("(?i)^bearer\\s+", "");
        String email = token == null ? null : mAccessTokens.get(token);
        if (email == null) {
            JSONObject error = new JSONObject().put("error", new JSONObject()
                    .put("code", "request_token_invalid").put("message", "The access token is not valid."));
            send(exchange, 401, "application/json", error.toString());
            return;
        }
        String[] user = mUsers.get(email.toLowerCase(java.util.Locale.ROOT));
        JSONObject info = new JSONObject().put("sub", email).put("id", email).put("email", email)
                .put("email_verified", true).put("name", user[2])
                .put("emails", new JSONObject().put("account", email).put("preferred", email));
        send(exchange, 200, "application/json", info.toString());
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void redirect(HttpExchange exchange, String target, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + query);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }


    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
