package com.huawei.hwidauth.api;

import android.content.Intent;

/**
 * Get authorization or account service
 *
 */
public interface HuaweiIdAuthService {
    /**
     * Intent of the page for obtaining authorized users
     *
     * @return Intent
     */
    Intent getSignInIntent();
}
