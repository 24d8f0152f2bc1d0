// Stands in for the vendor's secure-coding SDK: a WebView that loads only URLs under its whitelist
// (scheme, host and path prefix).
package com.huawei.secure.android.common.webview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class SafeWebView extends WebView {
    private String[] whitelistWithPath;

    public SafeWebView(Context context) {
        super(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWhitelistWithPath(String[] whitelist) {
        this.whitelistWithPath = whitelist == null ? null : whitelist.clone();
    }

    private boolean isWhitelisted(String url) {
        if (whitelistWithPath == null || whitelistWithPath.length == 0) {
            return true;
        }
        Uri target = Uri.parse(url);
        for (String allowed : whitelistWithPath) {
            Uri rule = Uri.parse(allowed);
            String path = rule.getPath() == null ? "" : rule.getPath();
            if (rule.getScheme() != null && rule.getScheme().equalsIgnoreCase(target.getScheme())
                    && rule.getHost() != null && rule.getHost().equalsIgnoreCase(target.getHost())
                    && (target.getPath() == null ? "" : target.getPath()).startsWith(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadUrl(String url) {
        if (url != null && isWhitelisted(url)) {
            super.loadUrl(url);
        } else {
            Log.e("SafeWebView", "url is not in the whitelist");
        }
    }
}
