/*
 * Runnable form of the access request: it posts like AccessCallable, hands the response to
 * ParseResponse so results reach the callback, and closes the response afterwards.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.io.IOException;

import okhttp3.Response;

class AccessRunnable implements Runnable {
    AccessHeader accessHeader;

    AccessInfo accessInfo;

    String accessUrl;

    IAccessCallback accessCallback;

    @Override
    public void run() {
        Response response = null;
        try {
            response = AuthUtil.post(accessUrl + accessInfo.getUrl(), accessInfo.getJsonBody(),
                    accessHeader.toMap(), "access");
            ParseResponse.getInstance().parseResponse(response, accessInfo.getUrl(), accessCallback);

        } catch (IOException e) {
            // An I/O failure in either the post or the parse is reported to the callback as code
            // -1.
            accessCallback.onResultCode(-1, "invalid");

        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
