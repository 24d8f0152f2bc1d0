// Stands in for the vendor's route service SDK (GRS) client. Routes come from the app's own route
// table, the asset grs_routes.json: {"<service>": {"<key>": "<url>", ...}, ...}, optionally with
// per-country tables {"<service>": {"<SERCOUNTRY>": {"<key>": "<url>"}}}. A missing route answers "".
package com.huawei.hms.framework.network.grs;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GrsClient {
    private static final String ROUTES_ASSET = "grs_routes.json";
    private static JSONObject routes;

    private final GrsBaseInfo baseInfo;

    public GrsClient(Context context, GrsBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
        loadRoutes(context);
    }

    private static synchronized void loadRoutes(Context context) {
        if (routes != null || context == null) {
            return;
        }
        try (InputStream in = context.getAssets().open(ROUTES_ASSET)) {
            routes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w("GrsClient", "no route table: " + e.getMessage());
            routes = new JSONObject();
        }
    }

    public String synGetGrsUrl(String serviceName, String key) {
        JSONObject service = routes == null ? null : routes.optJSONObject(serviceName);
        if (service == null) {
            return "";
        }
        String country = baseInfo == null ? null : baseInfo.getSerCountry();
        JSONObject byCountry = country == null ? null : service.optJSONObject(country.toUpperCase(java.util.Locale.ROOT));
        if (byCountry != null && byCountry.has(key)) {
            return byCountry.optString(key, "");
        }
        return service.optString(key, "");
    }
}
