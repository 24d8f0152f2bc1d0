package com.huawei.email.activity.authcode.netease;

import com.huawei.email.BaseView;
import com.huawei.email.InBasePresenter;
import com.huawei.email.activity.authcode.netease.model.CreateAuthCodeResult;
import com.huawei.email.activity.authcode.netease.model.NetEaseSmsResult;
import com.huawei.email.activity.authcode.netease.model.SetImapConfigResult;

/**
 * Netease Authcode contract
 */
public interface NetEaseAuthCodeContract {
    /**
     * Get the Netease Authcode View
     */
    interface NetEaseAuthCodeView extends BaseView {
        /**
         * Set ui
         *
         * @param netEaseSmsCodeInfo
         */
        void setSmsCodeInfo(NetEaseSmsResult.NeteaseSmsCodeInfo netEaseSmsCodeInfo);

        /**
         * Get auth code and open imap
         *
         * @param isOpenImap
         */
        void getAuthCodeAndOpenImap(boolean isOpenImap);

        /**
         * Create auth code success
         *
         * @param authCodeInfo
         */
        void createAuthCodeSuccess(CreateAuthCodeResult.AuthCodeInfo authCodeInfo);

        /**
         * Get auth code success
         *
         * @param authCodeInfo
         */
        void getAuthCodeSuccess(SetImapConfigResult.AuthCodeInfo authCodeInfo);

        /**
         * Request error code
         *
         * @param code
         */
        void onError(int code);

        /**
         * Auth code count is max limit
         *
         * @param authCodeLimit
         */
        void onAuthCodeMaxLimit(int authCodeLimit);
    }

    /**
     * Get the Netease Authcode Presenter
     */
    interface InNetEaseAuthCodePresenter extends InBasePresenter<NetEaseAuthCodeView> {}
}
