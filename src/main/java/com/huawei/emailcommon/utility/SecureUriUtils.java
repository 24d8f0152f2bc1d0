/*
 * Wraps three Uri operations so that null input or runtime exceptions are logged and replaced by
 * empty results rather than thrown. On failure, fromFile returns an empty Optional,
 * getQueryParameter returns "" and getQueryParameters returns a new empty list. The methods share
 * nothing but the log tag.
 */
package com.huawei.emailcommon.utility;

import android.net.Uri;

import com.android.baseutils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

//To avoid the common problem that NPE or IllegalArgException or UnsupportOperationException.
public class SecureUriUtils {
    private static final String TAG = "SecureStringUtils";

    private SecureUriUtils() {

    }

    public static Optional<Uri> fromFile(File file) {
        if (null == file) {
            LogUtils.warn(TAG, "fromFile -> file is null.");
            return Optional.empty();
        }
        try {
            // ofNullable also covers a null result, so callers only ever see a present Uri or an
            // empty Optional.
            return Optional.ofNullable(Uri.fromFile(file));
        } catch (IllegalArgumentException e) {
            LogUtils.warn(TAG, "fromFile IllegalArgumentException: ", e);
        } catch (Exception e) {
            LogUtils.warn(TAG, "fromFile unknown exception: ", e);
        }
        return Optional.empty();
    }

    public static String getQueryParameter(Uri uri, String key) {
        if (null == uri) {
            LogUtils.warn(TAG, "getQueryParameter -> uri is null.");
            return "";
        }
        try {
            // Uri.getQueryParameter throws UnsupportedOperationException on non-hierarchical URIs
            // such as mailto:x, and that case becomes "" here. A missing key still returns null
            // from the Uri call.
            return uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            LogUtils.warn(TAG, "getQueryParameter UnsupportedOperationException: ", e);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getQueryParameter unknown exception: ", e);
        }
        return "";
    }

    public static List<String> getQueryParameters(Uri uri, String key) {
        if (null == uri) {
            LogUtils.warn(TAG, "getQueryParameters -> uri is null.");
            return new ArrayList<>(0);
        }
        try {
            return uri.getQueryParameters(key);
        } catch (UnsupportedOperationException e) {
            LogUtils.warn(TAG, "getQueryParameters UnsupportedOperationException: ", e);
        } catch (Exception e) {
            LogUtils.warn(TAG, "getQueryParameters unknown exception: ", e);
        }
        return new ArrayList<>(0);
    }
}
