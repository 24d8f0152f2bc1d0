/*
 * Bridges JavaScript on a sign-in web page to the screen: each annotated method passes its
 * arguments and return value straight to the Callback given at construction, with no checks,
 * conversion or thread switch of its own. Two getters let the script read values from the screen;
 * the other methods push values or requests to it.
 */
package com.huawei.email.activity.authcode;

import android.webkit.JavascriptInterface;

/**
 * The calls that a provider's web page, driven by the app's script, makes while the user gets an
 * authorization code there. Page scripts call these on a WebView thread.
 */
public class AuthcodeJsInterface {
    private final Callback mCallback;

    public AuthcodeJsInterface(Callback callback) {
        mCallback = callback;
    }

    @JavascriptInterface
    public String getEmailAddress() {
        return mCallback.getEmailAddress();
    }

    @JavascriptInterface
    public void setEmailAddress(String emailAddress) {
        mCallback.setEmailAddress(emailAddress);
    }

    @JavascriptInterface
    public String getRequiredProtocol() {
        return mCallback.getRequiredProtocol();
    }

    @JavascriptInterface
    public void setEnabledProtocol(String protocol) {
        mCallback.setEnabledProtocol(protocol);
    }

    @JavascriptInterface
    public void setAuthCode(String authCode) {
        mCallback.setAuthCode(authCode);
    }

    /**
     * Coordinates and size come from JavaScript numbers as floats and are passed on in whatever
     * units the script uses.
     */
    @JavascriptInterface
    public void showPopup(float x, float y, float size) {
        mCallback.showPopup(x, y, size);
    }

    @JavascriptInterface
    public void showBackDialog() {
        mCallback.showBackDialog();
    }

    @JavascriptInterface
    public void showStartServiceDialog() {
        mCallback.showStartServiceDialog();
    }

    @JavascriptInterface
    public void updateHeader(int status) {
        mCallback.updateHeader(status);
    }

    @JavascriptInterface
    public void updateBottom(int status) {
        mCallback.updateBottom(status);
    }

    /** The sign-in screen. */
    public interface Callback {
        String getEmailAddress();

        void setEmailAddress(String emailAddress);

        String getRequiredProtocol();

        void setEnabledProtocol(String protocol);

        void setAuthCode(String authCode);

        void showPopup(float x, float y, float size);

        void showBackDialog();

        void showStartServiceDialog();

        void updateHeader(int status);

        void updateBottom(int status);
    }
}
