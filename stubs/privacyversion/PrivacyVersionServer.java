// Stand-in for the agreement version service that the privacy statement screens ask: HTTP on loopback, for tests.
package privacyversion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the agreement version service that PrivacyStatementActivity asks (PrivacyRequest
 * posts to the privacy_version_url string, {@code http://localhost:8470/privacy_version_url}): the
 * body names the client version and the agreements asked ({@code agrInfo}: agrType, country,
 * branchId); the answer gives each known agreement's current statement version
 * ({@code versionInfo}: latestVersion, matchedVersion, newestVersion), with errorCode 0. A body
 * without a client version or agreements gets errorCode 1 and errorMessage. Plain HTTP on
 * loopback, port 8470 by default.
 */
public class PrivacyVersionServer {
    private static final int SUCCESS = 0;
    private static final int BAD_REQUEST = 1;
    /** The current statement version of each agreement (agrType: 10065 mail, 10317 translation). */
    private static final int[][] STATEMENT_VERSIONS = {{10065, 20230410}, {10317, 20230410}};

    private final int mPort;
    private HttpServer mServer;

    public PrivacyVersionServer() {
        this(8470);
    }

    public PrivacyVersionServer(int port) {
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/privacy_version_url", this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, versions(body).toString());
        } finally {
            exchange.close();
        }
    }

    /** For each agreement asked whose version is known, its version; others are left out. */
    private static JSONObject versions(String body) {
        try {
            JSONObject request = new JSONObject(body);
            if (request.optString("clientVersion").isEmpty()) {
                return error("no clientVersion");
            }
            JSONArray asked = request.getJSONArray("agrInfo");
            JSONArray info = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                JSONObject agreement = asked.getJSONObject(i);
                int type = agreement.getInt("agrType");
                for (int[] statement : STATEMENT_VERSIONS) {
                    if (statement[0] == type) {
                        info.put(new JSONObject().put("agrType", type)
                                .put("country", agreement.optString("country"))
                                .put("branchId", Integer.parseInt(agreement.optString("branchId", "0")))
                                .put("latestVersion", statement[1]).put("matchedVersion", statement[1])
                                .put("newestVersion", statement[1]));
                    }
                }
            }
            return new JSONObject().put("errorCode", SUCCESS).put("errMsg", "success").put("versionInfo", info);
        } catch (JSONException | NumberFormatException e) {
            return error("bad request body");
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("errorCode", BAD_REQUEST).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
