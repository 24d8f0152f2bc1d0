/*
 * Callable that posts the AuthBody JSON text to authenticationUrl with the auth header map and
 * returns the open Response.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import java.util.concurrent.Callable;

import okhttp3.Response;

class AuthCallable implements Callable<Response> {
    AuthBody authBody;

    AuthHeader authHeader;

    String authenticationUrl;

    @Override
    public Response call() throws Exception {
        return AuthUtil.post(authenticationUrl, authBody.toString(), authHeader.toMap(), "auth");
    }
}
