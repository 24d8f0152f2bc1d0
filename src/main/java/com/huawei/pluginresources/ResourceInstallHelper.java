/*
 * Forwards to ResourceUtils so callers in this package attach a resource file to contexts without
 * using that class directly; the helper itself holds no state.
 */
package com.huawei.pluginresources;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

@SuppressWarnings("JavaDoc")
class ResourceInstallHelper {

    private ResourceInstallHelper() {

    }

    static boolean isNewAssetManager(Context context) {
        return ResourceUtils.isNewAssetManager(context);
    }

    static boolean needAddResources(Context context, Context serviceContext, List<Context> context2s) {
        return ResourceUtils.needAddResources(context, serviceContext, context2s);
    }

    static boolean attachResources(File file, Context context) {
        return ResourceUtils.addResources(context, file);
    }

    /**
     * The file is added to serviceContext first, and only on success to the other contexts. Those
     * sharing serviceContext's assets or an earlier success's are skipped. The result reflects
     * serviceContext alone, and any skipped or failed contexts are only logged.
     */
    static boolean attachResources(String className, File file, Context serviceContext, List<Context> context2s) {
        boolean result = false;
        if (ResourceUtils.addResources(serviceContext, file)) {
            result = true;
            int num = ResourceUtils.addResources(context2s, file, serviceContext);
            if (num > 0) {
                Log.i(className, "the same resource used by the context exists, num=" + num
                        + ", count=" + context2s.size());
            }
        }
        return result;
    }
}
