// Stands in for the device vendor's DarkThemeUtils: a device without a forced dark web view leaves the view as it is.
package com.huawei.darkmode;

import android.content.Context;
import android.webkit.WebView;

public class DarkThemeUtils {
    public static void initWebviewIfNeed(Context context, WebView webView) {
    }
}
