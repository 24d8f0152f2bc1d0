package com.huawei.email.activity.authcode;

import com.huawei.email.BaseView;
import com.huawei.email.InBasePresenter;

/**
 * Screens that sign in to a mail account with an authorization code from its provider, and their
 * presenter.
 */
public interface AuthcodeContact {
    /** The sign-in screen. */
    interface View extends BaseView {
        /** The account was added: show its mail. */
        void backToConversationList(long accountId);

        void finishActivity();
    }

    /** Signs in with the code. */
    interface Presenter extends InBasePresenter<View> {
    }
}
