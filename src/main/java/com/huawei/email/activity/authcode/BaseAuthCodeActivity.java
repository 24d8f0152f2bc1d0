package com.huawei.email.activity.authcode;

import com.huawei.email.BaseActivity;
import com.huawei.email.InBasePresenter;

/**
 * Base of the authorization code sign-in screens (QQ, Sina, NetEase): an activity driven by its
 * presenter.
 */
public abstract class BaseAuthCodeActivity<P extends InBasePresenter> extends BaseActivity<P> {
}
