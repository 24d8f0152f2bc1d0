/*
 * Fixed build constants for the app bundle: assemble mode on, an empty dynamic-feature list, and
 * the application id and version strings.
 */
package com.huawei.email;

import androidx.annotation.Keep;

@Keep
public final class AppBundleBuildConfig {
    public static final boolean ASSEMBLE_MODE = true;

    public static final String[] DYNAMIC_FEATURES = {};

    public static final String APPLICATION_ID = "com.huawei.email";

    public static final String APP_BUNDLE_ID = "13.0.3.380_b59f98fab";

    public static final String VERSION_NAME = "13.0.3.380";

    public static final String DEFAULT_MODULE_INFO_VERSION = "13.0.3.380_1.0.0";
}
