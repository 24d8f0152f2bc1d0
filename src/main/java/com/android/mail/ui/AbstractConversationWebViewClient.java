/*
 * Keeps links tapped in the conversation view from loading inside the view. A customization
 * object, when one exists, may claim the URL first; otherwise the URL goes out as a browsable view
 * intent to whatever app handles it.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.mail.providers.Account;
import com.android.mail.utils.Utils;
import com.huawei.cust.HwCustUtils;
import com.huawei.mail.ui.HwCustAutolink;

/** Web view client of the conversation view: links open in other apps, not in the view. */
public class AbstractConversationWebViewClient extends WebViewClient {
    private final HwCustAutolink mCustAutolink =
            (HwCustAutolink) HwCustUtils.createObj(HwCustAutolink.class, new Object[0]);
    protected final Account mAccount;

    public AbstractConversationWebViewClient(Account account) {
        mAccount = account;
    }

    /** The device-specific link handler (dates, addresses), or null. */
    public HwCustAutolink getCustAbstractConversationWebViewClient() {
        return mCustAutolink;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        Context context = view.getContext();
        // The view's context may not be an activity, and then the customization gets null.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (mCustAutolink != null && mCustAutolink.shouldOverrideUrlLoading(this, view, url, activity)) {
            return true;
        }
        // The application id extra names this app as the caller, and the browsable category limits
        // handlers to those that accept links opened from a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Utils.safeStartActivity(context, intent);
        // Returning true even when no app started keeps the web view from loading the URL itself.
        return true;
    }
}
