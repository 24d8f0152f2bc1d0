/*
 * Answers whether a content URI is a DRM object the platform DRM framework can handle and whether
 * it is forward-locked. Both checks work only when a system property reads "true"; otherwise they
 * return false. Each check uses the caller's DrmManagerClient, or creates one from the given or
 * application context and closes only a client it created. URIs are converted through
 * DocumentsUIUtil before they reach the client.
 */
package com.huawei.email.utils;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.android.drm.DrmStoreEx;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

import java.lang.reflect.Field;

public class DrmUtil {

    private static final String LOG_TAG = "HwDrm";

    /**
     * Read once when the class loads, so a later property change has no effect in the running
     * process.
     */
    private static final boolean HAS_DRM_CONFIG = getDrmConfig();

    private DrmUtil() {
    }

    private static boolean getDrmConfig() {
        final String value = (String) (HwUtility.operateSystemPropertiesString
                ("ro.huawei.cust.oma_drm", "", "get"));
        // parseBoolean yields true only for "true" in any letter case; an empty or missing value
        // turns DRM handling off.
        return Boolean.parseBoolean(value);
    }

    public static boolean canHandle(final Uri contentUri,
            final DrmManagerClient drmClient, final Context context) {
        if (!HAS_DRM_CONFIG) {
            return false;
        }
        boolean canHandle = false;
        final Context appContext = context == null ? HwUtils.getAppContext() : context;
        DrmManagerClient realDrmClient = drmClient;

        // Kept so that the finally block closes only a client made here and never the caller's.
        final boolean needCloseClient = realDrmClient == null;
        if (needCloseClient) {
            realDrmClient = new DrmManagerClient(appContext);
        }

        try {
            // Convert the uri before handing it to the DRM client
            canHandle = realDrmClient.canHandle(DocumentsUIUtil.convertUri(appContext, contentUri),
                    null);
        } catch (final IllegalArgumentException ex) {
            // An IllegalArgumentException is logged and leaves the result false.
            LogUtils.error(LOG_TAG, "canHandle->ex:", ex);
        } finally {
            if (needCloseClient) {
                realDrmClient.close();
            }
        }

        return canHandle;
    }

    public static boolean isForwardLock(final String contentUri,
            final DrmManagerClient drmClient, final Context context) {
        if (TextUtils.isEmpty(contentUri)) {
            LogUtils.warn(LOG_TAG, "isForwardLock->contentUri is empty.");
            return false;
        }

        if (!HAS_DRM_CONFIG) {
            return false;
        }

        int fileDrmType;
        boolean isForwardLock = false;
        final Context appContext = context == null ? HwUtils.getAppContext() : context;
        DrmManagerClient realDrmClient = drmClient;

        final boolean needCloseClient = realDrmClient == null;
        if (needCloseClient) {
            realDrmClient = new DrmManagerClient(appContext);
        }

        try {
            final Uri uri = DocumentsUIUtil.convertUri(appContext, Uri.parse(contentUri));
            if (realDrmClient.canHandle(uri, null)) {
                fileDrmType = realDrmClient.getDrmObjectType(uri, null);
                // Any object type other than separate delivery counts as forward-locked; if the
                // reflected field can't be read, the comparison is made against -1.
                isForwardLock = fileDrmType != getDrmObjectField(DrmStoreEx.DrmObjectType.class,
                        "DRM_SEPARATE_DELIVERY");
            }
        } catch (final IllegalArgumentException ex) {
            // IllegalArgumentException and SecurityException are logged and leave the result
            // false.
            LogUtils.error(LOG_TAG, "isForwardLock->IllegalArgumentException->ex:", ex);
        } catch (final SecurityException ex) {
            LogUtils.error(LOG_TAG, "isForwardLock->happen SecurityException");
        } finally {
            if (needCloseClient) {
                realDrmClient.close();
            }
        }

        return isForwardLock;
    }

    /**
     * Reads a static int constant by name through reflection and returns -1 when the field is
     * missing or inaccessible; for a static field, the argument passed to get is ignored.
     */
    private static int getDrmObjectField(final Class aClass, final String fieldName) {
        int result = -1;

        try {
            final Field field = aClass.getDeclaredField(fieldName);
            result = (Integer) field.get(aClass);
        } catch (final NoSuchFieldException | IllegalAccessException ex) {
            LogUtils.error(LOG_TAG, "getDrmObjectField->ex:", ex);
        }

        return result;
    }

}
