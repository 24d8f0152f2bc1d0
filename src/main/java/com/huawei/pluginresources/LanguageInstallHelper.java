package com.huawei.pluginresources;

import android.content.Context;

/**
 * Entry point for screens: reattaches the installed language package resources to a context.
 */
public final class LanguageInstallHelper {
    private LanguageInstallHelper() {
    }

    public static void updateResources(Context context) {
        LanguageMgr.getInstance().updateResources(context);
    }
}
