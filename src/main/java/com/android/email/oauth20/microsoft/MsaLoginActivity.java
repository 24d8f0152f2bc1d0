/*
 * Runs the OAuth sign-in page in an embedded WebView and turns the result into a new account. When
 * the page is sent to the redirect address, the auth client receives that URL instead of the
 * WebView loading it. onAuthSuccess then asks the client for the user's profile, which onComplete
 * handles. onComplete stores the tokens under the profile's address, builds incoming and outgoing
 * HostAuth records from the provider list with OAuth flagged, and passes the account to the
 * presenter for a settings check off the main thread. Every failure path shows the same error
 * through displayAuthLoginMsg.
 */
package com.android.email.oauth20.microsoft;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.oauth20.LoginBaseActivity;
import com.android.email.oauth20.LoginBasePresenter;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.huawei.email.oauth.live.LiveAuthClient;
import com.huawei.email.oauth.live.LiveAuthListener;
import com.huawei.email.oauth.live.LiveConnectSession;
import com.huawei.email.oauth.live.Oauth;

import org.json.JSONObject;

import java.net.URISyntaxException;

/**
 * Signs in to a Microsoft personal account (outlook.com, hotmail...) with OAuth 2.0 in a web
 * page, then adds the account with IMAP and SMTP that use the tokens.
 */
public class MsaLoginActivity extends LoginBaseActivity implements LiveAuthListener {
    private static final String TAG = "MsaLoginActivity";
    /** The app's client id registered with the Microsoft account service. */
    private static final String CLIENT_ID = "email-live-client";

    private LoginBasePresenter mPresenter;
    private LiveAuthClient mAuthClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new LoginBasePresenter(getApplicationContext(), this);
        // Scopes are joined with spaces, the separator OAuth uses in its scope parameter.
        mAuthClient = new LiveAuthClient(this, CLIENT_ID, TextUtils.join(" ", MsaConfig.SCOPES), this);
        final String redirect = Oauth.getOauthDesktopUri(this).toString();
        final WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match also catches the redirect when a query is appended to it.
                // Returning true stops the WebView from loading that URL, and the finished page is
                // hidden.
                if (url.startsWith(redirect)) {
                    mAuthClient.handleOauthDesktopUri(Uri.parse(url));
                    view.setVisibility(ViewGroup.GONE);
                    return true;
                }
                return false;
            }
        });
        addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(mAuthClient.getAuthorizeUri());
    }

    @Override
    public void onAuthSuccess(LiveAuthClient client) {
        client.loadUserInfo("me");
    }

    @Override
    public void onError(String tokenError) {
        LogUtils.warn(TAG, "onError->sign-in failed");
        displayAuthLoginMsg(3);
    }

    /** The user's profile arrived: the account is created from its address. */
    @Override
    public void onComplete(LiveConnectSession session, JSONObject response) {
        // A missing emails object or account field ends sign-in with the error before anything is
        // stored.
        final JSONObject emails = response.optJSONObject("emails");
        final String address = emails == null ? null : emails.optString("account", null);
        if (TextUtils.isEmpty(address)) {
            displayAuthLoginMsg(3);
            return;
        }
        // The tokens are saved before the server settings are looked up, so they stay stored even
        // if the lookup below fails.
        LiveSessionManager.getInstance(this).writeSession(new LiveSession(
                session.getExpireDate().toString(), session.getAccessToken(),
                session.getRefreshToken()), address);
        final Account account = new Account();
        account.setEmailAddress(address);
        account.setDisplayName(address);
        // The profile's name becomes the sender name, or the address when the profile has no name.
        account.setSenderName(response.optString("name", address));
        // The servers come from the provider list, as for any address set up by hand.
        final VendorPolicyLoader.Provider provider =
                AccountSettingsUtils.updateProvider(this, null, false, address, account);
        final HostAuth recvAuth = new HostAuth();
        final HostAuth sendAuth = new HostAuth();
        try {
            // A missing provider is thrown as URISyntaxException, so it shares the error path of
            // server URIs that fail to parse.
            if (provider == null) {
                throw new URISyntaxException(address, "no provider settings");
            }
            provider.expandTemplates(address, address, false);
            recvAuth.setHostAuthFromString(provider.incomingUri);
            sendAuth.setHostAuthFromString(provider.outgoingUri);
        } catch (URISyntaxException e) {
            LogUtils.warn(TAG, "onComplete->no server settings for the address");
            displayAuthLoginMsg(3);
            return;
        }
        // The password is left empty, and FLAG_OAUTH is added to whatever flags the provider URI
        // already set on each record.
        recvAuth.setLogin(address, "");
        recvAuth.mFlags |= HostAuth.FLAG_OAUTH;
        sendAuth.setLogin(address, "");
        sendAuth.mFlags |= HostAuth.FLAG_OAUTH;
        account.mHostAuthRecv = recvAuth;
        account.mHostAuthSend = sendAuth;
        mPresenter.setSyncInterval(this, account);
        // The settings check runs on the shared AsyncTask thread pool rather than on the main
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mPresenter.doCheckSettings(account));
    }

    @Override
    protected LoginBasePresenter getPresenter() {
        return mPresenter;
    }
}
