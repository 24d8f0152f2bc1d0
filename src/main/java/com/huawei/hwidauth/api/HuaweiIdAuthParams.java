/*
 * Holds sign-in settings and turns them into an Intent that starts WebViewActivity.
 * getWebViewActivity first reports an entry event. It then runs validateForWebView, which checks
 * the activity and redirect URI and, depending on loginMode, either requires a login URL or reads
 * the app id, setting signInOper as it goes. Finally it copies the fields into intent extras.
 * Every failure returns null, and failures while filling the extras also report a 404 event under
 * the same event id.
 */
package com.huawei.hwidauth.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.hms.utils.Util;
import com.huawei.hwidauth.datatype.DeviceInfo;
import com.huawei.hwidauth.ui.WebViewActivity;
import com.huawei.hwidauth.utils.AuthLogger;
import com.huawei.hwidauth.utils.report.EventReporter;

/**
 * Parameter class for getting authorized users
 *
 */
public class HuaweiIdAuthParams {
    /**
     * Filled only by validateForWebView when loginMode is not 1. In mode 1 it stays null and is
     * still passed as key_app_id.
     */
    private String appId;

    /**
     * Set by validateForWebView to one of two operation names and stays null until validation
     * reaches that point.
     */
    private String signInOper;

    private String scopes;

    private String redirectUri;

    private String extendsParam;

    /**
     * Only the value 1 changes behaviour; any other value, including the default 0, takes the
     * app-id branch.
     */
    private int loginMode;

    private String url;

    /**
     * Raw caller string, turned into a Parcelable by DeviceInfo.create when the intent is built.
     */
    private String deviceInfo;

    public HuaweiIdAuthParams() {
    }

    public HuaweiIdAuthParams(String scopes, String redirectUri, String extendsParam, int loginMode, String loginUrl,
        String deviceInfo) {
        this.scopes = scopes;
        this.redirectUri = redirectUri;
        this.extendsParam = extendsParam;
        this.loginMode = loginMode;
        this.url = loginUrl;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Logs and returns false at the first failed check. It must run before the extras are filled,
     * because it sets appId and signInOper.
     */
    private boolean validateForWebView(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            AuthLogger.e("HuaweiIdAuthParams", "getWebViewActivity Activity status invalid", true);
            return false;
        }

        if (TextUtils.isEmpty(this.redirectUri)) {
            AuthLogger.e("HuaweiIdAuthParams", "getWebViewActivity redirectUri is null", true);
            return false;
        }

        // login mode 1 signs in through a login page of another app
        if (this.loginMode == 1) {
            if (TextUtils.isEmpty(this.url)) {
                AuthLogger.e("HuaweiIdAuthParams", "getWebViewActivity url is null", true);
                return false;
            }
            this.signInOper = "from_other_app_signin";
        } else {
            this.appId = Util.getAppId(activity);
            if (TextUtils.isEmpty(this.appId)) {
                AuthLogger.e("HuaweiIdAuthParams", "getWebViewActivity app id error", true);
                return false;
            }
            this.signInOper = "from_v3_signin";
        }

        return true;
    }

    /**
     * Invoke Upper Sign-in Authorization Interface Class
     *
     * @param activity running activity
     * @return Intent Parameters for H5 interfaces
     */
    public Intent getWebViewActivity(Activity activity) {
        AuthLogger.i("HuaweiIdAuthParams", "getWebViewActivity start.", true);

        // One event id links the entry report with any failure report below, so the two can be
        // matched.
        String eventId = EventReporter.generateEventId();
        EventReporter.report(activity, 907115001, 0,
            "getSignInIntent", eventId, "accountPickerH5.signIn_v3", "api_entry");

        // A validation failure returns null without a second event report.
        if (!validateForWebView(activity)) {
            return null;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);
        try {
            intent.putExtra("key_redirecturi", this.redirectUri);
            intent.putExtra("key_app_id", this.appId);
            intent.putExtra("key_scopes", this.scopes);
            intent.putExtra("key_oper", this.signInOper);
            intent.putExtra("key_cp_login_url", this.url);
            // The cast to Parcelable selects the Parcelable overload of putExtra.
            intent.putExtra("key_device_info", (Parcelable) DeviceInfo.create(activity, this.deviceInfo));
            intent.putExtra("key_extends_param", this.extendsParam);
        } catch (IllegalArgumentException e) {
            // Each catch logs, reports status 404 with the exception message prefixed by its type
            // name, and returns null, so the caller never receives a partly filled intent.
            AuthLogger.e("HuaweiIdAuthParams", "IllegalArgumentException", true);
            EventReporter.report(activity, 907115001, 404,
                "IllegalArgumentException" + e.getMessage(), eventId, "accountPickerH5.signIn_v3",
                "api_ret");
            return null;
        } catch (RuntimeException e) {
            AuthLogger.e("HuaweiIdAuthParams", "RuntimeException", true);
            EventReporter.report(activity, 907115001, 404,
                "RuntimeException" + e.getMessage(), eventId, "accountPickerH5.signIn_v3",
                "api_ret");
            return null;
        } catch (Exception e) {
            AuthLogger.e("HuaweiIdAuthParams", "Exception", true);
            EventReporter.report(activity, 907115001, 404,
                "Exception" + e.getMessage(), eventId, "accountPickerH5.signIn_v3",
                "api_ret");
            return null;
        }

        return intent;
    }

}
