/*
 * Handles the result of a preconnect request to a gateway host. A successful response clears the
 * host's failure record from both the manager's map and preferences. An unsuccessful response or a
 * transport failure records the host as downgraded. The host, context and cagManager fields must
 * be set before the callback fires, because both handlers read them directly.
 */
package com.huawei.hms.framework.network.restclient.cag;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.network.httpclient.Callback;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;
import com.huawei.hms.network.httpclient.Submit;

class PreconnectCallback extends Callback<ResponseBody> {

     String host;
     Context context;
     CAGManager cagManager;

    @Override
    public void onResponse(Submit<ResponseBody> submit, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            Logger.v("CAGManager", "CAG %s preconnect success.", host);
            if (cagManager.cagErrorMap.containsKey(host)) {
                Logger.v("CAGManager", host+" preconnect success and remove host from cag error info.");
                cagManager.cagErrorMap.remove(host);
            }
            // Runs even when the map has no entry, because a record persisted earlier may still be
            // in preferences.
            SharePreferenceUtil.remove(context, host);
        } else {
            Logger.v("CAGManager", "cag preconnect failed.And the error code is: %s", response.getCode());
            // The original host is not known here, so null is passed, and the persisted record
            // begins with "null".
            cagManager.downgrade(host, null, CAGManager.getInstance());
        }
    }

    @Override
    public void onFailure(Submit<ResponseBody> submit, Throwable e) {
        Logger.e("CAGManager", "the CAG preConnection is error!", e);
        cagManager.downgrade(host, null, CAGManager.getInstance());
    }
}
