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
 * carries the account picker rule ("pickerType"). Plain HTTP on loopback, port 8480 by default.
 * The configuration has a version: a request naming that version or a newer one is told it is up
 * to date (20000071), an older one gets the configuration (20000000).
 */
public class PetalMailServer {
    private static final int SUCCESS = 20000000;
    private static final int UP_TO_DATE = 20000071;
    private static final int BAD_REQUEST = 20000001;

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
        return new JSONObject().put("retCode", SUCCESS).put("msg", "success").put("dataVer", mConfigVersion)
                .put("data", new JSONObject().put("pickerType", mPickerType));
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
