/*
 * Applies an MDM-pushed Exchange account configuration in the same steps as EmailAccountPolicy. It
 * builds a LoginRecord and skips it if the same login is already recorded. Otherwise it saves the
 * record's JSON under a preferences entry keyed by account name and type, caches it in the account
 * data source and posts a notification with the un-login count.
 */
package com.huawei.emailmdm;

import android.content.Context;

import com.android.baseutils.LogUtils;

public class ExchangeAccountPolicy {
    private Context mContext;

    public ExchangeAccountPolicy(Context context) {
        this.mContext = context;
    }

    public void configExchangeAccount(ExchangeAccount easAccount) {
        LogUtils.info("HwEmailMDM->ExchangeAccountPolicy->", "configExchangeAccount start.");

        // A null account is logged and ignored, with nothing saved or notified.
        if (null == easAccount) {
            LogUtils.warn("HwEmailMDM->ExchangeAccountPolicy->",
                "configExchangeAccount->easAccount is null, return!");
            return;
        }

        LoginRecord loginRecord = new LoginRecord(easAccount, 1);

        // Check whether the same account has logged in
        // If the account has logged in, it will not
        // log in again
        if (!MdmAccountPolicyPreferences.isSameAccountLogin(mContext, loginRecord)) {
            MdmAccountPolicyPreferences.get(mContext,
                loginRecord.getAccountName(), loginRecord.getType())
                .saveRecordJson(mContext, loginRecord);

            AccountSettingPresenter presenter = AccountSettingPresenter.getInstance();
            presenter.getAccountDataSource().cacheAccount(loginRecord);

            // The count is read only after cacheAccount has run for this record.
            int unLoginCount = presenter.getAccountDataSource().getUnLoginCount();
            MdmUtils.sendNotification(mContext, unLoginCount);
        } else {
            LogUtils.info("HwEmailMDM->ExchangeAccountPolicy->", "configExchangeAccount->same Account had login");
        }
    }
}
