package com.huawei.work.email;

import android.app.Activity;

import com.android.mail.ui.AccountController;
import com.android.mail.ui.FolderController;
import com.android.mail.ui.FolderSelector;

/**
 * Contract a module offers so mail UI code can reach its folder selector, its controllers and its
 * host activity without knowing the concrete module.
 */
public interface EmailControllableModule {
    /**
     * Get the FolderSelector of this module
     * @return FolderSelector
     */
    FolderSelector getFolderSelector();

    /**
     * Get the FolderController of this module
     * @return FolderController
     */
    FolderController getFolderController();

    /**
     * Get the AccountController of this module
     * @return AccountController
     */
    AccountController getAccountController();

    /**
     * Add new account to this module, usually it should create a new activity to do the add account app
     */
    void addNewAccount();

    /**
     * Get the running activity that is used by this mudule
     * @return Activity
     */
    Activity getActivity();
}
