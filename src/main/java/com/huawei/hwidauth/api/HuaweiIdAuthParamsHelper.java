package com.huawei.hwidauth.api;

/**
 * Builder for login call parameters
 *
 */
public class HuaweiIdAuthParamsHelper {
    /**
     * Defaults to 0, so the app-id sign-in path is used unless the mode is set to 1.
     */
    private int loginMode;

    private String scopes = null;

    private String redirectUri = null;

    private String extendsParam = null;

    private String url = null;

    private String deviceInfo = null;

    /**
     * Creates a helper for building login call parameters
     */
    public HuaweiIdAuthParamsHelper() {

    }

    /**
     * Strong authentication, parameters required to create an HuaweiIdAuthParams object
     *
     * @return Login parameter class
     */
    public HuaweiIdAuthParams createParams() {
        // Each call builds a new params object from the current values, so one helper can produce
        // several.
        return new HuaweiIdAuthParams(this.scopes, this.redirectUri, this.extendsParam, this.loginMode, this.url,
            deviceInfo);
    }

    /**
     * Set the authorization scope you need to apply
     *
     * @param scopes scopes
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setScopes(String[] scopes) {
        // A null or empty array stores "", not null.
        if (scopes == null || scopes.length == 0) {
            this.scopes = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String scope : scopes) {
                // Every scope is followed by one space, including the last: {"a", "b"} gives "a b
                // ".
                sb.append(scope).append(" ");
            }
            this.scopes = sb.toString();
        }
        return this;
    }

    /**
     * Set the redirect URI
     *
     * @param redirectUri redirectUri
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    /**
     * Other additional parameters are defined by yourself or you can pass it as needed.
     *
     * @param extendsParam extendsParam
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setExtendsParam(String extendsParam) {
        this.extendsParam = extendsParam;
        return this;
    }

    /**
     * The address of the cp login page actively entered by the user
     *
     * @param url url
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Set the Inter-application synchronization device information
     *
     * @param deviceInfo deviceInfo
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    /**
     * Set the login mode
     *
     * @param mode mode
     * @return HuaweiIdAuthParamsHelper
     */
    public HuaweiIdAuthParamsHelper setLoginMode(int mode) {
        this.loginMode = mode;
        return this;
    }

}
