package com.android.mail.ui;

import android.content.Context;
import android.net.Uri;

import com.android.mail.providers.Folder;
import com.huawei.extension.HwExtensionUtils;

/**
 * To extend some features in abstractActivityController.
 *
 */
public class HwAbstractActivityControllerEx {
    /**
     * To get instance of HwAbstractActivityController.
     * @return instance of HwAbstractActivityController
     */
    public static HwAbstractActivityControllerEx getInstance() {
        // Uses the object createObj builds for this class when there is one.
        HwAbstractActivityControllerEx instance = (HwAbstractActivityControllerEx) HwExtensionUtils
                .createObj(HwAbstractActivityControllerEx.class);
        // On null, falls back to this base class, whose methods do nothing, so getInstance never
        // returns null.
        if (instance == null) {
            instance = new HwAbstractActivityControllerEx();
        }
        return instance;
    }

    /**
     * Triggers a DRAFT sync.
     * @param context Context
     * @param folder the folder's Info, if it is a DRAFT box, triger sync
     * @param accountUri the uri to refresh
     * @param asyncRefreshTask the previous refresh task, cancelled if present
     */
    public void triggerDraftSync(Context context, Folder folder, Uri accountUri,
            AsyncRefreshTask asyncRefreshTask) {
        // No-op by default.
    }
}
