package com.huawei.email.activity.authcode;

import android.webkit.JavascriptInterface;

/**
 * Adds SMS verification hooks for Sina mail to the common JS bridge.
 */
public class SinaAuthJsInterface extends AuthcodeJsInterface {
    private static final String TAG = "SinaAuthJsInterface";

    /**
     * This is the same object passed to super, kept under the Sina callback type so the SMS
     * methods can be reached.
     */
    private SinaAuthJsInterface.Callback mCallback;

    /**
     * Construction method to get ui callback
     *
     * @param callback ui callback
     */
    public SinaAuthJsInterface(SinaAuthJsInterface.Callback callback) {
        super(callback);
        this.mCallback = callback;
    }

    /**
     * Global Sina Mailbox SMS authorization
     *
     * @param number phone number is used to receive verification code
     */
    @JavascriptInterface
    public void setMsgVerifyNumber(String number) {
        // Called by page script on a WebView thread, not the UI thread. Implementations must post
        // any UI work themselves.
        mCallback.setMsgVerifyNumber(number);
    }

    /**
     * Global Sina Mailbox SMS authorization
     *
     * @param code verification code is SMS authorization code
     */
    @JavascriptInterface
    public void setMsgVerifyContent(String code) {
        mCallback.setMsgVerifyContent(code);
    }

    /**
     * SinaAuthJsInterface callback. When the callback from js has a result,
     * the UI is modified
     */
    public interface Callback extends AuthcodeJsInterface.Callback {
        /**
         * Global Sina Mailbox SMS authorization
         *
         * @param number phone number is used to receive verification code
         */
        void setMsgVerifyNumber(String number);

        /**
         * Global Sina Mailbox SMS authorization
         *
         * @param code verification code is SMS authorization code
         */
        void setMsgVerifyContent(String code);
    }
}
