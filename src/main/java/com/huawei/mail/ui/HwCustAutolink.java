package com.huawei.mail.ui;

import android.app.Activity;
import android.webkit.WebView;

import com.android.mail.ui.AbstractConversationWebViewClient;

/**
 * Customization hook for URL loading in the conversation WebView.
 */
public class HwCustAutolink {

    /**
     * Customization hook for URL loading; the default implementation does not handle the URL.
     * @param webViewClient webViewClient
     * @param view view
     * @param imeUrl imeUrl
     * @param currentAct currentAct
     * @return true if the URL loading was handled here
     */
    public boolean shouldOverrideUrlLoading(AbstractConversationWebViewClient webViewClient,
        WebView view, String imeUrl, Activity currentAct) {
        // Always false, so the WebView loads the URL itself unless a subclass overrides this.
        return false;
    }
}
