/*
 * Keeps one shared record of the current locale and of registered contexts, and hands
 * language-resource work to a store helper. The helper exists only after install succeeds with
 * support enabled; install also registers a lifecycle monitor on the application and reinitialises
 * with the default locale. register attaches resources to a new context and records it, while
 * updateResources reattaches without recording. onConfigurationChanged either asks the helper to
 * prepare packages for an unchanged locale or reinitialises with the new one and every registered
 * context.
 */
package com.huawei.pluginresources;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public final class LanguageMgr {
    private static final String TAG = "Login_LanguageMgr";
    /**
     * Set only by install when support is enabled, and never reset.
     */
    private static boolean sIsSupportStoreLanguage;
    /**
     * Registered contexts without duplicates; 10 is only the initial capacity, not a limit.
     */
    private final ArrayList<Context> mContexts = new ArrayList<>(10);
    private Locale mCurrentLocale = Locale.getDefault();

    private LanguageMonitor mMonitor;

    private LanguageStoreHelper mStoreHelper;
    private static volatile LanguageMgr sInstance = null;

    private LanguageMgr() {
    }

    /**
     * Double-checked locking; the volatile field lets threads outside the lock see a fully built
     * instance.
     */
    public static LanguageMgr getInstance() {
        if (sInstance == null) {
            synchronized (LanguageMgr.class) {
                if (sInstance == null) {
                    sInstance = new LanguageMgr();
                }
            }
        }
        return sInstance;
    }

    public static boolean isSupportStoreLanguage() {
        return sIsSupportStoreLanguage;
    }

    private static void setSupportStoreLanguage(boolean newValue) {
        sIsSupportStoreLanguage = newValue;
    }

    @TargetApi(14)
    public void install(Application app, boolean supportStoreLanguage) {
        if (app == null) {
            throw new IllegalArgumentException("install argument is illegal");
        }

        // A non-null monitor means an earlier install got this far, so a second one throws; a call
        // with support off returns before this point and can be repeated.
        if (mMonitor != null) {
            throw new IllegalStateException("language package feature enabled.");
        }

        if (!supportStoreLanguage) {
            Log.i(TAG, "language package feature not supported.");
            return;
        }

        setSupportStoreLanguage(supportStoreLanguage);
        Log.i(TAG, "install language package feature, support list("
                + isSupportStoreLanguage() + ").");

        mMonitor = new LanguageMonitor();
        app.registerActivityLifecycleCallbacks(mMonitor);

        // Always true here, since the flag was just set.
        if (isSupportStoreLanguage()) {
            mStoreHelper = new LanguageStoreHelper();
        }
        reinitLanguageEnvironment("locale reInit", Locale.getDefault());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig == null) {
            Log.e(TAG, "newConfig == null");
            return;
        }
        Locale l = newConfig.locale;
        if (l == null) {
            Log.e(TAG, "newConfig.locale == null");
            return;
        }
        // An equal locale leaves mCurrentLocale as is and only refreshes packages.
        if (l.equals(mCurrentLocale)) {
            if (mStoreHelper != null) {
                mStoreHelper.prepareLanguagePackages("locale not changed", newConfig);
            }
            return;
        }
        reinitLanguageEnvironment("locale changed", newConfig.locale);
    }

    private Locale getCurrentLocale() {
        return mCurrentLocale;
    }

    private void reinitLanguageEnvironment(final String reason, Locale locale) {
        mCurrentLocale = locale;
        if (mStoreHelper != null) {
            mStoreHelper.reinitLanguageEnvironment(reason, mCurrentLocale, mContexts);
        }
    }

    private void attachLanguageResources(final Context context) {
        boolean isNewAssetManager = ResourceInstallHelper.isNewAssetManager(context);
        boolean isNeedAddResources = ResourceInstallHelper.needAddResources(
                context, AppHolder.getInstance().getContext(), mContexts);

        // Returns early only if no resources are needed and the asset manager is not new;
        // otherwise the helper gets both flags.
        if (!isNeedAddResources) {
            Log.i(TAG, "use existing resources, asset="
                    + context.getAssets() + ", " + context);
            if (!isNewAssetManager) {
                return;
            }
        }
        if (mStoreHelper != null) {
            mStoreHelper.attachLanguageResources(getCurrentLocale(),
                    isNewAssetManager, isNeedAddResources, context, mContexts);
        }
    }

    public void register(Context context) {
        // Resources are attached before adding, so needAddResources sees the list without this
        // context.
        if (context == null || mContexts.contains(context)) {
            return;
        }
        attachLanguageResources(context);
        mContexts.add(context);
    }

    public void unregister(Context context) {
        if (context == null) {
            return;
        }
        mContexts.remove(context);
    }

    public void updateResources(Context context) {
        if (context == null) {
            return;
        }
        // Unlike register, this does not record the context.
        attachLanguageResources(context);
    }

}
