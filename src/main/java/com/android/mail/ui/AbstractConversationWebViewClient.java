package com.android.mail.ui;

import android.webkit.WebViewClient;

/** Web view client of the conversation view: opens links outside. */
public class AbstractConversationWebViewClient extends WebViewClient {
}
