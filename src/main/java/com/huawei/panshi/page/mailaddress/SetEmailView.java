/*
 * Callbacks a screen implements so the presenter can toggle loading, show verification outcomes
 * and errors, and close with a result.
 */
package com.huawei.panshi.page.mailaddress;

import android.content.Intent;

public interface SetEmailView {

    void showRetryableError();

    void showLoading();

    void hideLoading();

    void showErrorMessage(int title, int titleRes);

    void showAccountOptions(String[] retResult);

    void showEmailSuccess(String email);

    void showResultCode(String str);

    /**
     * Receives either Activity.RESULT_OK with an intent or 11006 with null from the presenter.
     */
    void setResultAndFinish(int errorCode, Intent intent);

}
