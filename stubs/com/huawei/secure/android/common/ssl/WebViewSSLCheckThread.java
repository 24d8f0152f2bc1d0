// Stands in for the vendor's secure-coding SDK: on a WebView SSL error, checks the server's
// certificate chain against the system trust store itself, then proceeds or cancels on the main thread.
package com.huawei.secure.android.common.ssl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.SslErrorHandler;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WebViewSSLCheckThread extends Thread {
    private final SslErrorHandler handler;
    private final String url;

    public WebViewSSLCheckThread(SslErrorHandler handler, String url, Context context) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        boolean trusted = false;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            trusted = true;
        } catch (Exception e) {
            Log.e("WebViewSSLCheckThread", "ssl check failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final boolean proceed = trusted;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (proceed) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        });
    }
}
