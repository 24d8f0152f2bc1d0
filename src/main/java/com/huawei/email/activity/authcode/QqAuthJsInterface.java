/*
 * Gives the page's JavaScript four QQ-specific calls on top of the base bridge, each passed
 * unchanged to the Callback, which extends the base callback with matching methods. The callback
 * is kept here as well so these added methods can reach it.
 */
package com.huawei.email.activity.authcode;

import android.webkit.JavascriptInterface;

public class QqAuthJsInterface extends AuthcodeJsInterface {

    private static final String TAG = "QqAuthJsInterface";

    private Callback mCallback;

    public QqAuthJsInterface(Callback callback) {
        super(callback);
        mCallback = callback;
    }

    @JavascriptInterface
    public void leaveWhenAccountLessThan14Days() {
        mCallback.leaveWhenAccountLessThan14Days();
    }

    @JavascriptInterface
    public void leaveWhenAccountSecurityProtects() {
        mCallback.leaveWhenAccountSecurityProtects();
    }

    /**
     * Timer ids pass through untouched for the callback to keep.
     */
    @JavascriptInterface
    public void setCheckSettingPageOpenedTimerId(int timerId) {
        mCallback.setCheckSettingPageOpenedTimerId(timerId);
    }

    @JavascriptInterface
    public void setGeneratedAuthCodeTimerId(int timerId) {
        mCallback.setGeneratedAuthCodeTimerId(timerId);
    }

    public interface Callback extends AuthcodeJsInterface.Callback{

        void leaveWhenAccountLessThan14Days();

        void leaveWhenAccountSecurityProtects();

        void setCheckSettingPageOpenedTimerId(int timerId);

        void setGeneratedAuthCodeTimerId(int timerId);

    }

}
