/*
 * Applies an MDM-pushed email account configuration by turning it into a LoginRecord. Unless the
 * same login is already recorded, it saves the record under a preferences entry keyed by account
 * name and type, caches it in the account data source and posts a notification with the un-login
 * count.
 */
package com.huawei.emailmdm;

import android.content.Context;

import com.android.baseutils.LogUtils;

public class EmailAccountPolicy {

    private Context mContext;

    public EmailAccountPolicy(Context context){
        this.mContext = context;
    }

    public void configEmailAccount(EmailAccount emailAccount) {
        LogUtils.info("HwEmailMDM->EmailAccountPolicy->", "configEmailAccount start.");

        // A null account is logged and dropped, with nothing saved or notified.
        if(null == emailAccount){
            LogUtils.warn("HwEmailMDM->EmailAccountPolicy->", "configEmailAccount->emailAccount is null, return!");
            return;
        }

        LoginRecord loginRecord = new LoginRecord(emailAccount, 1);

        // Check whether the same account has logged in. If the account has logged in, it will not
        // log in again
        if (!MdmAccountPolicyPreferences.isSameAccountLogin(mContext, loginRecord)) {
            //if named as "mail address" + "mail type"
            MdmAccountPolicyPreferences.get(mContext,
                loginRecord.getAccountName(), loginRecord.getType())
                .saveRecordJson(mContext, loginRecord);

            AccountSettingPresenter presenter = AccountSettingPresenter.getInstance();
            presenter.getAccountDataSource().cacheAccount(loginRecord);

            // The count is read only after cacheAccount has run for this record.
            int unLoginCount = presenter.getAccountDataSource().getUnLoginCount();
            MdmUtils.sendNotification(mContext, unLoginCount);
        } else {
            LogUtils.info("HwEmailMDM->EmailAccountPolicy->", "configEmailAccount->same Account had login");
        }
    }

}
