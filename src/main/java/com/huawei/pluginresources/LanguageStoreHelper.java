/*
 * Looks up the language package file stored for a locale and attaches it as resources.
 * prepareLanguagePackages only logs whether a file exists; reinitLanguageEnvironment records the
 * file found in mAttached and attaches it to a copy of the contexts given; attachLanguageResources
 * reuses that recorded file for one context, looking the locale up again only when none is
 * recorded.
 */
package com.huawei.pluginresources;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the language package stored for a locale (files/languages/&lt;lang&gt;.apk or
 * &lt;lang&gt;-&lt;country&gt;.apk in the app's files folder) and attaches it to the tracked contexts.
 */
class LanguageStoreHelper {
    private static final String TAG = "Login_LanguageStoreHelper";
    private static final String DIR = "languages";

    private File mAttached;

    /**
     * Tries the language-and-country file first, then the language-only one: for language en and
     * country US it checks en-US.apk, then en.apk, and returns null when neither is a regular file
     * or there is no app context or locale.
     */
    private static File packageFor(Locale locale) {
        Context app = AppHolder.getInstance().getContext();
        if (app == null || locale == null) {
            return null;
        }
        File dir = new File(app.getFilesDir(), DIR);
        File full = new File(dir, locale.getLanguage() + "-" + locale.getCountry() + ".apk");
        if (full.isFile()) {
            return full;
        }
        File lang = new File(dir, locale.getLanguage() + ".apk");
        return lang.isFile() ? lang : null;
    }

    void prepareLanguagePackages(String reason, Configuration config) {
        File file = packageFor(config.locale);
        Log.i(TAG, "prepareLanguagePackages " + reason + ", found=" + (file != null));
    }

    void reinitLanguageEnvironment(String reason, Locale locale, List<Context> contexts) {
        File file = packageFor(locale);
        Log.i(TAG, "reinitLanguageEnvironment " + reason + ", found=" + (file != null));
        // Overwritten even with null, so after a failed lookup attachLanguageResources looks the
        // locale up again.
        mAttached = file;
        if (file != null) {
            ResourceInstallHelper.attachResources(TAG, file, AppHolder.getInstance().getContext(),
                    new ArrayList<>(contexts));
        }
    }

    void attachLanguageResources(Locale locale, boolean isNewAssetManager, boolean isNeedAddResources,
            Context context, List<Context> contexts) {
        File file = mAttached != null ? mAttached : packageFor(locale);
        // Attaches only when a file exists and at least one of the two flags is set.
        if (file == null || !(isNewAssetManager || isNeedAddResources)) {
            return;
        }
        ResourceInstallHelper.attachResources(file, context);
    }
}
