/*
 * Drives a two-step mail address flow for a SetEmailView. verifyEmailAddress checks a candidate
 * address through CheckEmailAddressUseCase, and setEmailAddress submits the stored address through
 * SetEmailAddressUseCase. Both run on the shared UseCaseHandler and report through callbacks that
 * hide the loading indicator before branching on the reply. The address is copied into
 * setEmailData only when a check returns code 0, so setEmailAddress submits the last successfully
 * checked address, or whatever setEmailData held from construction if no check has succeeded.
 */
package com.huawei.panshi.page.mailaddress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.network.networkkit.api.NetworkLogger;
import com.huawei.panshi.foundation.network.base.ErrorStatus;
import com.huawei.panshi.foundation.usecase.UseCase;
import com.huawei.panshi.foundation.usecase.UseCaseHandler;
import com.huawei.panshi.network.usecase.CheckEmailAddressUseCase;
import com.huawei.panshi.network.usecase.SetEmailAddressUseCase;
import com.huawei.petalmail.R;

public class RegisterSetHwEmailPresenter extends BasePresenter2 {

    private SetEmailView view;

    protected UseCaseHandler useCaseExecutor = null;

    /**
     * Request for the check step; when null, verifyEmailAddress does nothing, and each
     * verification overwrites its check code.
     */
    private CheckEmailAddressUseCase.RequestValues registerData;

    /**
     * Request for the set step, built once from registerData in the constructor; its email is
     * filled only by a successful check.
     */
    private SetEmailAddressUseCase.RequestValues setEmailData;



    public RegisterSetHwEmailPresenter(UseCaseHandler useCaseHandler, SetEmailView view,
                                       CheckEmailAddressUseCase.RequestValues registerData) {

        this.useCaseExecutor = useCaseHandler;
        this.view = view;
        this.registerData = registerData;

        setEmailData = new SetEmailAddressUseCase.RequestValues(this.registerData);
    }

    /**
     * 验证邮箱
     */
    public void verifyEmailAddress(final String email) {

        // Without request data nothing is shown or sent; the call only logs and returns.
        if (registerData == null) {
            NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "mRegisterData is null", true);
            return;
        }

        view.showLoading();
        // The address travels as the check code of the shared request object, so each call
        // replaces the previous value.
        registerData.setCheckCode(email);

        useCaseExecutor.execute(new CheckEmailAddressUseCase(), registerData, new UseCase.UseCaseCallback() {

            @Override
            public void onSuccess(final Bundle response) {

                view.hideLoading();
                // A missing code reads as -1 and is treated like any nonzero code; for example,
                // code 5 reaches the view as the string "5".
                int codeString = response.getInt("code", -1);

                if (codeString != 0) {
                    view.showResultCode(Integer.toString(codeString));
                    return;
                }

                view.showEmailSuccess(email);
                // Stored only after success, for a later setEmailAddress call.
                setEmailData.setEmail(email);
            }

            @Override
            public void onError(final Bundle response) {

                view.hideLoading();
                // Without an ErrorStatus, the generic unable-to-get-data message is shown.
                ErrorStatus errorStatus = response.getParcelable("requestError");
                if (errorStatus == null) {
                    NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "set email address error is null", true);
                    view.showErrorMessage(R.string.petal_mail_common_unable_get_data, R.string.mail_common_known);
                    return;
                }
                int errorCode = errorStatus.getErrorCode();
                NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "set email address errorCode:" + errorCode, true);
                // When retResult is absent, showAccountOptions receives null.
                String[] resultArray = response.getStringArray("retResult");

                // Codes 20000001 and 20000004 both lead to account options; 20000002, 20000003 and
                // 20000008 offer a retry; any other code gets the generic message.
                if (20000001 == errorCode) {
                    view.showAccountOptions(resultArray);

                } else if (20000004 == errorCode) {
                    view.showAccountOptions(resultArray);

                } else if (20000002 == errorCode || 20000003 == errorCode
                        || 20000008 == errorCode) {
                    view.showRetryableError();

                } else {
                    view.showErrorMessage(R.string.petal_mail_common_unable_get_data, R.string.mail_common_known);

                }
            }
        });
    }

    public void setEmailAddress(final Intent intent) {

        NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "enter setEmailAddress", true);

        view.showLoading();

        // setEmailData carries the address from the last successful check.
        useCaseExecutor.execute(new SetEmailAddressUseCase(), setEmailData, new UseCase.UseCaseCallback() {

            @Override
            public void onError(final Bundle errorStatus) {
                NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "SetPhoneEmailCallback onFail", true);

                view.hideLoading();

                ErrorStatus error = errorStatus.getParcelable("requestError");
                if (error == null) {
                    NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "set email address error is null", true);
                    view.showErrorMessage(R.string.petal_mail_common_unable_get_data, R.string.mail_common_known);
                    return;
                }
                int errorCode = error.getErrorCode();

                NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "set email address errorCode:" + errorCode, true);

                // Code 20020018 closes the screen with result code 11006 and no intent instead of
                // showing a dialog.
                if (20020018 == errorCode) {
                    NetworkLogger.logInfo("RegisterSetHwEmailPresenter",
                            "set email address error, the account type is not match", true);
                    view.setResultAndFinish(11006, null);
                    return;
                }
                view.showErrorMessage(R.string.petal_mail_common_unable_get_data, R.string.mail_common_known);

            }

            @Override
            public void onSuccess(final Bundle result) {
                NetworkLogger.logInfo("RegisterSetHwEmailPresenter", "set email address Success", true);

                view.hideLoading();
                // The caller's intent is returned with the submitted address under mailAddr,
                // together with RESULT_OK.
                intent.putExtra("mailAddr", setEmailData.getEmail());
                view.setResultAndFinish(Activity.RESULT_OK, intent);
            }
        });
    }


}
