/*
 * Attaches an extra resource file to a Context's AssetManager by calling AssetManager's non-public
 * methods through reflection. On API 21 and up the file is added in place to the context's own
 * assets; below that a fresh AssetManager is rebuilt from the app's source directory, every
 * earlier path and the new one, then swapped into the context's Resources. State is static and
 * shared across calls: a weak map of asset managers already prepared, plus the rebuilt manager
 * with its parallel lists of paths and cookies. The list overload calls the single-context
 * overload once per context, skipping contexts whose assets are already covered.
 */
package com.huawei.pluginresources;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

@SuppressWarnings("JavaDoc")
public class ResourceUtils {

    /**
     * Asset managers already passed through preInitAssetManager; only the keys matter, and as a
     * WeakHashMap an entry drops once its AssetManager is garbage collected, so a replacement
     * manager counts as new again.
     */
    private static final WeakHashMap<AssetManager, Integer> ASSETS_MAP = new WeakHashMap<AssetManager, Integer>(16);

    /**
     * Set only by updateAssetManager below API 21: the most recently rebuilt AssetManager that
     * addResourcesForOldVersion installs into each context's Resources.
     */
    private static AssetManager sAssetManager = null;

    /**
     * Paths added below API 21, in the order they were added; each rebuild re-adds all of them, so
     * order fixes their cookies.
     */
    private static ArrayList<String> sResourceFilePathList = null;

    /**
     * Cookies parallel to sResourceFilePathList, index for index; a size mismatch makes
     * addResourcesForOldVersion rebuild instead of reusing a cookie.
     */
    private static ArrayList<Integer> sResourceFilePathResult = null;

    private ResourceUtils() {

    }

    /**
     * add resources to target context
     * @param context target context
     * @param resourceFile resource file
     * @return true , add resource successful; false, add resource failure
     */
    public static boolean addResources(Context context, File resourceFile) {
        if (context == null) {
            Log.e("Login_ResourcesUtils", "context == null");
            return false;
        }
        if (resourceFile == null) {
            Log.e("Login_ResourcesUtils", "resourceFile == null");
            return false;
        }

        return addResourcesInternal(context, resourceFile, false);
    }

    /**
     * add resources
     * @param contexts List<Context>
     * @param resourceFile resource file
     * @param serviceContext contexts sharing its assets are skipped
     * @return number which has the same resource
     */
    public static int addResources(List<Context> contexts, File resourceFile, Context serviceContext) {
        if (contexts == null) {
            Log.e("Login_ResourcesUtils", "contexts == null");
            return 0;
        }

        if (contexts.isEmpty()) {
            return 0;
        }
        int length = contexts.size();
        List<Context> dealedList = new ArrayList<Context>(length);

        for (Context context : contexts) {
            // dealedList records only successful additions, so a later context sharing assets with
            // one that failed is still tried.
            if (needAddResources(context, serviceContext, dealedList) && addResources(context, resourceFile)) {
                dealedList.add(context);
            }
        }

        // Counts contexts skipped or failed. Example: three contexts where the second shares the
        // first's assets and the third shares serviceContext's; only the first is added, so 3 - 1
        // = 2.
        return contexts.size() - dealedList.size();
    }

    public static boolean isNewAssetManager(Context context) {
        if (context == null) {
            Log.w("Login_ResourcesUtils", "isNewAssetManager");
            return false;
        }
        // Compares by AssetManager identity, so a context whose assets were replaced reads as new
        // even if an earlier one was prepared.
        return !ASSETS_MAP.containsKey(context.getAssets());
    }

    /**
     * Returns true only when context's AssetManager is a different object from serviceContext's
     * and from every context in contexts; a null contexts list yields false, not true.
     */
    public static boolean needAddResources(Context context, Context serviceContext, List<Context> contexts) {
        if (context == null) {
            return false;
        }

        AssetManager assets = context.getAssets();
        if (serviceContext != null) {
            Context appContext = serviceContext;
            if (appContext.getAssets() == assets) {
                return false;
            }
        }

        if (contexts == null) {
            return false;
        }
        for (Context ctx : contexts) {
            if (ctx.getAssets() == assets) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must run before the first addAssetPath on an asset manager, because creating a WebView can
     * change which AssetManager the context returns.
     */
    private static void preInitAssetManager(Context context) {
        AssetManager assetManager = context.getAssets();
        if (ASSETS_MAP.containsKey(assetManager)) {
            return;
        }

        AssetManager newAssetManager = assetManager;
        // From API 24 a throwaway WebView is created and destroyed, except in the process matched
        // by isExchangeProcess, and getAssets is read again afterwards.
        if (Build.VERSION.SDK_INT >= 24) {
            if (isExchangeProcess(context)) {
                Log.i("Login_ResourcesUtils", "isExchangeProcess and ignore new WebView");
            } else {
                Log.i("Login_ResourcesUtils", "is not ExchangeProcess and new WebView");
                WebView webView = new WebView(context);
                webView.destroy();
            }
            newAssetManager = context.getAssets();

        }

        // Only the manager read after the WebView step is recorded; the value is never read.
        ASSETS_MAP.put(newAssetManager, Integer.MAX_VALUE);
        if (assetManager != newAssetManager) {
            Log.i("Login_ResourcesUtils",
                    "the context resources have changed, oldAsset=" + assetManager + "+ newAsset=" + newAssetManager);
        }
    }

    /**
     * True only when a running process entry has this process's pid and a name matching the fixed
     * name ignoring case; a failed or empty process query gives false.
     */
    private static boolean isExchangeProcess(Context context) {
        if (context == null) {
            Log.w("Login_ResourcesUtils", "isExchangeProcess->context is null");
            return false;
        }

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        try {
            // A RuntimeException here is logged and treated like an empty list.
            runningAppProcesses = activityManager.getRunningAppProcesses();
        } catch (RuntimeException e) {
            Log.w("Login_ResourcesUtils", "activityManager->getRunningAppProcesses is RuntimeException");
        }
        if (runningAppProcesses == null || runningAppProcesses.size() == 0) {
            Log.w("Login_ResourcesUtils", "activityManager->getRunningAppProcesses is null");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == pid && "com.android.exchange".equalsIgnoreCase(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * add resource File to Context
     * @param context target context
     * @param resourceFile resource file
     * @param isCheckImmediately is need check immediately
     * @return true, resource add successful, false, resource add failed
     */
    private static boolean addResourcesInternal(Context context, File resourceFile, boolean isCheckImmediately) {
        // The canonical path is computed before the existence check, so an IOException fails the
        // call even for a missing file.
        String resourcePath = null;
        try {
            resourcePath = resourceFile.getCanonicalPath();
        } catch (IOException exception) {
            Log.e("Login_ResourcesUtils", "addResources:getCanonicalPath IOException");
            return false;
        }

        // isCheckImmediately only picks the log level; the only caller passes false, so a missing
        // file is logged as an error.
        if (!resourceFile.exists()) {
            if (!isCheckImmediately) {
                Log.e("Login_ResourcesUtils", resourceFile.getName() + " does not exists.");
            } else {
                Log.i("Login_ResourcesUtils", resourceFile.getName() + " does not exists.");
            }
            return false;
        }

        if (isNewAssetManager(context)) {
            preInitAssetManager(context);
        }
        try {
            int versionCode;
            AssetManager assetManager;
            // API 21 and up adds the path straight to the context's current manager; older levels
            // rebuild a shared one, after which getAssets is read to log the swapped-in manager.
            if (Build.VERSION.SDK_INT >= 21) {
                assetManager = context.getAssets();
                versionCode = (Integer) assetManagerMethod("addAssetPath", new Class[] {String.class}).invoke(
                        assetManager, resourcePath);
            } else {
                versionCode = addResourcesForOldVersion(context, resourcePath);
                assetManager = context.getAssets();
            }
            Log.i("Login_ResourcesUtils",
                    "addResources " + resourceFile.getName() + ", result=" + versionCode + ", asset=" + assetManager);
            // addAssetPath's returned cookie is taken as success when non-zero; every reflection
            // failure also returns false.
            return versionCode != 0;
        } catch (IllegalAccessException e) {
            Log.e("Login_ResourcesUtils", "addResources Exception");
            return false;
        } catch (IllegalArgumentException e) {
            Log.e("Login_ResourcesUtils", "addResources Exception");
            return false;
        } catch (InvocationTargetException e) {
            Log.e("Login_ResourcesUtils", "addResources Exception");
            return false;
        } catch (NoSuchMethodException e) {
            Log.e("Login_ResourcesUtils", "addResources Exception");
            return false;
        }
    }

    /**
     * Reuses a cached cookie when the path is already known and the lists agree; otherwise it
     * rebuilds the shared manager. Either way it then points this context's Resources at the
     * shared manager.
     */
    private static int addResourcesForOldVersion(Context context, String resourcePath) {
        if (sResourceFilePathList == null) {
            sResourceFilePathList = new ArrayList<String>(3);
        }
        // indexOf uses String equality, so the same canonical path maps to one cached slot.
        int index = sResourceFilePathList.indexOf(resourcePath);
        boolean updateEnable = sResourceFilePathResult == null || sResourceFilePathResult.size() != sResourceFilePathList
                .size();
        int cookie = 0;
        if (index < 0 || updateEnable) {
            cookie = updateAssetManager(context.getApplicationInfo().sourceDir, resourcePath);
        } else {
            cookie = sResourceFilePathResult.get(index);
        }

        final Resources mResources = context.getResources();
        // With no shared manager yet, for example when the rebuild failed on the first call, 0 is
        // returned without touching the context.
        if (mResources == null || sAssetManager == null) {
            return 0;
        } else if (mResources.getAssets() != sAssetManager) {
            try {
                // Resources' private mAssets field is replaced directly, and updateConfiguration
                // then refreshes Resources against the new manager.
                Field mAssets = Resources.class.getDeclaredField("mAssets");
                mAssets.setAccessible(true);
                mAssets.set(mResources, sAssetManager);
                mResources.updateConfiguration(mResources.getConfiguration(), mResources.getDisplayMetrics());
            } catch (NoSuchFieldException e) {
                Log.e("Login_ResourcesUtils", "addResourcesOtherImpl, Exception.");
                return 0;
            } catch (IllegalArgumentException e) {
                Log.e("Login_ResourcesUtils", "addResourcesOtherImpl, Exception.");
                return 0;
            } catch (IllegalAccessException e) {
                Log.e("Login_ResourcesUtils", "addResourcesOtherImpl, Exception.");
                return 0;
            }
        }

        return cookie;
    }

    /**
     * Builds a new AssetManager holding, in order, baseResourcePath, every earlier path and
     * resourcePath, and returns the cookie of resourcePath. The statics change only after every
     * step succeeds; an exception returns 0 and leaves the previous manager in place.
     */
    private static int updateAssetManager(String baseResourcePath, String resourcePath) {
        try {
            AssetManager mAssets = AssetManager.class.newInstance();
            Method mAddAssetPath = assetManagerMethod("addAssetPath", new Class[] {String.class});
            if (mAddAssetPath == null || mAssets == null) {
                return 0;
            }

            // A failed base path is only logged; the build continues with the added files.
            int result = addSingleAssetPath(mAssets, mAddAssetPath, baseResourcePath);
            if (result == 0) {
                Log.w("Login_ResourcesUtils", "addResources fail. baseResourcePath=" + baseResourcePath);
            }
            // One slot per earlier path plus one for the new path, so once resourcePath is
            // appended both lists have equal size. Example: list ["a"] gives results [cookie of a,
            // cookie of b] when "b" is added, and the list becomes ["a", "b"].
            ArrayList<Integer> mResourceFilePathResult = new ArrayList<Integer>(sResourceFilePathList.size() + 1);
            for (String mResourceFilePath : sResourceFilePathList) {
                result = addSingleAssetPath(mAssets, mAddAssetPath, mResourceFilePath);
                if (result == 0) {
                    Log.w("Login_ResourcesUtils", "addResources fail. resourcePath=" + mResourceFilePath);
                }
                mResourceFilePathResult.add(result);
            }

            result = addSingleAssetPath(mAssets, mAddAssetPath, resourcePath);
            mResourceFilePathResult.add(result);
            // ensureStringBlocks is called on the new manager before it is published through the
            // statics.
            assetManagerMethod("ensureStringBlocks").invoke(mAssets);

            sAssetManager = mAssets;
            sResourceFilePathResult = mResourceFilePathResult;
            sResourceFilePathList.add(resourcePath);
            return result;
        } catch (InstantiationException e) {
            Log.e("Login_ResourcesUtils", "updateAssetManager, Exception");
            return 0;
        } catch (IllegalAccessException e) {
            Log.e("Login_ResourcesUtils", "updateAssetManager, Exception");
            return 0;
        } catch (IllegalArgumentException e) {
            Log.e("Login_ResourcesUtils", "updateAssetManager, Exception");
            return 0;
        } catch (InvocationTargetException e) {
            Log.e("Login_ResourcesUtils", "updateAssetManager, Exception");
            return 0;
        } catch (NoSuchMethodException e) {
            Log.e("Login_ResourcesUtils", "updateAssetManager, Exception");
            return 0;
        }
    }

    /**
     * Returns the cookie from one addAssetPath call, or 0 for a null path, a reflection failure or
     * a non-Integer result, so callers can treat 0 uniformly as failure.
     */
    private static int addSingleAssetPath(AssetManager mAssets, Method mAddAssetPath, String resourcePath) {
        if (resourcePath == null) {
            return 0;
        }
        Object cookie = 0;
        try {
            cookie = mAddAssetPath.invoke(mAssets, resourcePath);
        } catch (IllegalAccessException exception) {
            Log.e("Login_ResourcesUtils", "addSingleAssetPath, Exception.");
        } catch (InvocationTargetException exception) {
            Log.e("Login_ResourcesUtils", "addSingleAssetPath, Exception.");
        }

        if (cookie instanceof Integer) {
            return (Integer) cookie;
        }
        return 0;
    }

    /**
     * Looks up a declared, possibly non-public AssetManager method and makes it accessible; a
     * missing method surfaces as NoSuchMethodException, which callers catch and turn into failure.
     */
    private static Method assetManagerMethod(String name, Class<?>... args) throws NoSuchMethodException {
        Method method = AssetManager.class.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method;
    }
}
