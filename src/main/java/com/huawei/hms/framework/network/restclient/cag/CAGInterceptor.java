/*
 * Sends a request through a gateway host and records gateway failures with CAGManager. intercept
 * passes requests on unchanged. transferToCag clears any stored error for the gateway, rewrites
 * the URL and host header, and proceeds on the chain. An error flag in the response, or an
 * IOException with one of a fixed set of codes, makes the manager downgrade the gateway. The
 * response is returned, or the exception is rethrown, in either case.
 */
package com.huawei.hms.framework.network.restclient.cag;

import com.huawei.hms.framework.common.ContextHolder;
import com.huawei.hms.framework.common.ExceptionCode;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.network.base.common.Headers;
import com.huawei.hms.network.httpclient.Interceptor;
import com.huawei.hms.network.httpclient.Request;
import com.huawei.hms.network.httpclient.Response;
import com.huawei.hms.network.httpclient.ResponseBody;

import java.io.IOException;

public class CAGInterceptor extends Interceptor {

    @Override
    public Response<ResponseBody> intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public Response transferToCag(Chain chain, String cagHost, String host) throws IOException {
        CAGManager cagManager = CAGManager.getInstance();
        // The old error record is cleared in memory and in preferences before the attempt, so a
        // successful call leaves none behind.
        cagManager.getCagErrorMap().remove(cagHost);
        SharePreferenceUtil.remove(ContextHolder.getAppContext(), cagHost);
        Request request = chain.request();
        String url = request.getUrl();
        String newUrl = url.replaceFirst(host, cagHost);
        // The header is removed before it is added so that only one host header remains.
        // X-WiseStack-Host carries the original host to the gateway.
        Request cagRequest = request.newBuilder().removeHeader("host").addHeader("host", cagHost).url(newUrl).addHeader("X-WiseStack-Host", host).build();
        Logger.v("CAGInterceptor", "cag new request: %s", cagRequest);
        try {
            Response<ResponseBody> response = chain.proceed(cagRequest);
            final Headers headers = Headers.of(response.getHeaders());
            String cagErrorCode = headers.get("X-CAG-Server-Error");
            Logger.v("CAGInterceptor", "CAGInterceptor query cagErrorCode is: %s", cagErrorCode);
            // Only the exact value "1" downgrades; a missing header or any other value leaves the
            // gateway's state unchanged.
            if (cagErrorCode != null && cagErrorCode.equals("1")) {
                cagManager.downgrade(cagHost, host, cagManager);
            }
            return response;
        }catch (IOException ioError){
            Logger.e("CAGInterceptor","cag intercept occur error",ioError);
            int errorCode = ExceptionCode.getErrorCodeFromException(ioError);
            Logger.v("CAGInterceptor","request cag error and error code is: %s",errorCode);
            // Error codes outside this list are still rethrown, but they do not mark the gateway
            // as failed.
            if (errorCode == 10000803 || errorCode == 10000300 || errorCode == 10000501 ||
                    errorCode == 10000403 || errorCode == 10000400 || errorCode == 10000600 ||
                    errorCode == 10000700 || errorCode==10000502) {
                cagManager.downgrade(cagHost, host, cagManager);
            }
            // The exception is rethrown after the downgrade is recorded, so the caller still sees
            // the failure.
            throw ioError;
        }
    }

}
