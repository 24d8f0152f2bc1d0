/*
 * Base for one network call that yields a LiveResponse. handleResponse gives subclasses a JSON
 * body that is never null: a null response, an unreadable entity or text that is not a JSON object
 * all become an empty JSONObject. That empty object then surfaces as invalid data further on
 * rather than as an exception here.
 */
package com.huawei.email.oauth.live;

import com.android.baseutils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LiveRequest {
    JSONObject handleResponse(HttpResponse response) {
        HttpEntity entity = null;
        String body = null;
        try {
            if (response != null) {
                entity = response.getEntity();
                body = EntityUtils.toString(entity);
                return new JSONObject(body);
            }
        } catch (IOException e) {
            LogUtils.error("LiveResponse", "IOException while read entity");
        } catch (JSONException e) {
            LogUtils.error("LiveResponse", "JSONException while parse string");
        }
        return new JSONObject();
    }

    abstract LiveResponse execute() throws LiveAuthException, IOException;
}
