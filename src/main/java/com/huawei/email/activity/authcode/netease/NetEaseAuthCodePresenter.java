/*
 * Runs the steps that obtain an authorization code from the mail provider's web API. Each step
 * builds a URL from configured fragments, sends a blocking GET with the stored cookie, parses the
 * JSON with Gson and accepts only response code 200. Results go to the view only while it is
 * cached and still attached. initView and initData must run first, because every request method
 * returns early while the domain base URL is empty. getConfigList shows the waiting page. In this
 * class, only the success paths of createAuthCode and setImapConfig dismiss it.
 */
package com.huawei.email.activity.authcode.netease;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.email.BasePresenter;
import com.huawei.email.R;
import com.huawei.email.activity.authcode.netease.model.CreateAuthCodeResult;
import com.huawei.email.activity.authcode.netease.model.NetEaseConfigListResult;
import com.huawei.email.activity.authcode.netease.model.NetEaseSmsResult;
import com.huawei.email.activity.authcode.netease.model.SetImapConfigResult;
import com.huawei.email.utils.HttpConnectionUtil;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * NetEase authcode presenter
 */
public class NetEaseAuthCodePresenter extends BasePresenter<NetEaseAuthCodeContract.NetEaseAuthCodeView>
        implements NetEaseAuthCodeContract.InNetEaseAuthCodePresenter {
    private static final String TAG = "NetEaseAuthCodePresenter";

    /**
     * The header map is shared by every request and holds only the Cookie entry that initData
     * sets.
     */
    private HashMap<String, String> mHeaders = new HashMap<>();

    /**
     * mNetEaseAuthCodeView stays null unless initView ran while a view was attached, and each
     * callback also rechecks attachment.
     */
    private NetEaseAuthCodeContract.NetEaseAuthCodeView mNetEaseAuthCodeView;

    private String mApiBaseUrl;

    private String mApiGetSmsCode;

    private String mApiGetConfig;

    private String mApiCreateAuthCode;

    private String mApiSetImapConfig;

    private String mParametersSid;

    /**
     * mNetEaseBaseUrl stays null when initData finds no domain in the email, which makes every
     * request method return at its first check.
     */
    private String mNetEaseBaseUrl;

    public void initView() {
        if (isAttachView()) {
            mNetEaseAuthCodeView = getView();
        }
    }

    public void initData(Context context, String email, String cookie) {
        // The configured fragments are concatenated in this order: base URL, endpoint, the email
        // or SMS code, the sid parameter, then the device id.
        mApiBaseUrl = HwUtils.getConfigByKey(context, R.string.netease_api_base_url);
        mApiGetSmsCode = HwUtils.getConfigByKey(context, R.string.netease_api_get_sms_code);
        mApiGetConfig = HwUtils.getConfigByKey(context, R.string.netease_api_get_config);
        mApiCreateAuthCode = HwUtils.getConfigByKey(context, R.string.netease_api_create_auth_code);
        mApiSetImapConfig = HwUtils.getConfigByKey(context, R.string.netease_api_set_imap_config);
        mParametersSid = HwUtils.getConfigByKey(context, R.string.netease_parameters_id);
        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            String[] split = email.split("@");
            if (split.length > 1) {
                mNetEaseBaseUrl = String.format(Locale.ENGLISH, mApiBaseUrl, split[1]);
            }
        }
        // The cookie is stored as given and replaces any cookie from an earlier initData call.
        mHeaders.put("Cookie", cookie);
    }

    public void getSmsCode(String email, String xDevId) {
        if (TextUtils.isEmpty(mNetEaseBaseUrl) || TextUtils.isEmpty(email) || TextUtils.isEmpty(xDevId)) {
            LogUtils.warn(TAG, "parameters is empty");
            return;
        }
        // Values are appended as-is, with no encoding.
        String url = mNetEaseBaseUrl + mApiGetSmsCode + email + mParametersSid + xDevId;
        // getRequset returns the response body directly, so the calling thread waits for the
        // request to finish.
        String responseJson = HttpConnectionUtil.getHttp().getRequset(url, mHeaders);
        Gson gson = new Gson();
        NetEaseSmsResult netEaseSmsResult = gson.fromJson(responseJson, NetEaseSmsResult.class);
        if (netEaseSmsResult == null) {
            LogUtils.warn(TAG, "netEaseSmsResult is null");
            return;
        }
        // In this step, a non-200 code or missing data is only logged and the view gets no error
        // callback.
        if (netEaseSmsResult.getCode() != 200) {
            logError(netEaseSmsResult.getCode(), netEaseSmsResult.getError());
            return;
        }
        NetEaseSmsResult.NeteaseSmsData neteaseSmsData = netEaseSmsResult.getData();
        if (neteaseSmsData == null || neteaseSmsData.getUplinks() == null || neteaseSmsData.getUplinks().size() <= 0) {
            LogUtils.warn(TAG, "neteaseSmsData is null or uplinks is length<=0");
            return;
        }
        // Only the first uplink entry is passed to the view.
        NetEaseSmsResult.NeteaseSmsCodeInfo netEaseSmsCodeInfo =
                neteaseSmsData.getUplinks().get(0);
        // With &, both operands are evaluated, and the view is called only when it is cached and
        // isAttachView also holds.
        boolean haveAttach = mNetEaseAuthCodeView != null & isAttachView();
        if (haveAttach) {
            mNetEaseAuthCodeView.setSmsCodeInfo(netEaseSmsCodeInfo);
        }
    }

    public void getConfigList(String smsCode, String xDevId) {
        if (TextUtils.isEmpty(mNetEaseBaseUrl) || TextUtils.isEmpty(smsCode) || TextUtils.isEmpty(xDevId)) {
            LogUtils.warn(TAG, "parameters is empty");
            return;
        }
        boolean exists = mNetEaseAuthCodeView != null & isAttachView();
        if (exists) {
            // The waiting page is shown before the request so it covers the blocking call.
            mNetEaseAuthCodeView.showWaitingPage();
        }
        String url = mNetEaseBaseUrl + mApiGetConfig + smsCode + mParametersSid + xDevId;
        String responseJson = HttpConnectionUtil.getHttp().getRequset(url, mHeaders);
        Gson gson = new Gson();
        NetEaseConfigListResult neteaseConfigListResult = gson.fromJson(responseJson,
                NetEaseConfigListResult.class);
        if (neteaseConfigListResult == null) {
            LogUtils.warn(TAG, "netEaseConfigListResult is null");
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                // Code 0 marks an unparsable response or absent data, as distinct from a server
                // error code passed through below.
                mNetEaseAuthCodeView.onError(0);
            }
            return;
        }
        if (neteaseConfigListResult.getCode() != 200) {
            logError(neteaseConfigListResult.getCode(), neteaseConfigListResult.getError());
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(neteaseConfigListResult.getCode());
            }
            return;
        }
        NetEaseConfigListResult.NetEaseConfigListData neteaseConfigListData =
                neteaseConfigListResult.getData();
        if (neteaseConfigListData == null) {
            LogUtils.warn(TAG, "netEaseConfigListData is null");
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(0);
            }
            return;
        }
        List<NetEaseConfigListResult.NetEaseAuthCodeInfo> authcodeList = neteaseConfigListData.getAuthcodeList();
        int authCodeLimit = neteaseConfigListData.getAuthcodeLimit();
        // The limit is reached when the list size is at least the limit. For example, a limit of 5
        // with 5 codes reports the limit, and a limit of 0 with an empty list also does. A null
        // list skips this check.
        if (authcodeList != null && authcodeList.size() >= authCodeLimit) {
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onAuthCodeMaxLimit(authCodeLimit);
            }
            return;
        }
        if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
            // The view receives whether IMAP is already enabled and decides which request follows.
            mNetEaseAuthCodeView.getAuthCodeAndOpenImap(neteaseConfigListData.isImapEnable());
        }
    }

    public void createAuthCode(String email, String xDevId) {
        if (TextUtils.isEmpty(mNetEaseBaseUrl) || TextUtils.isEmpty(email) || TextUtils.isEmpty(xDevId)) {
            LogUtils.warn(TAG, "parameters is empty");
            return;
        }
        String url = mNetEaseBaseUrl + mApiCreateAuthCode + email + mParametersSid + xDevId;
        String responseJson = HttpConnectionUtil.getHttp().getRequset(url, mHeaders);
        Gson gson = new Gson();
        CreateAuthCodeResult createAuthCodeResult = gson.fromJson(responseJson,
                CreateAuthCodeResult.class);
        if (createAuthCodeResult == null) {
            LogUtils.warn(TAG, "createAuthCodeResult is null");
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(0);
            }
            return;
        }
        if (createAuthCodeResult.getCode() != 200) {
            logError(createAuthCodeResult.getCode(), createAuthCodeResult.getError());
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(createAuthCodeResult.getCode());
            }
            return;
        }
        // The data object is forwarded as parsed, with no null check.
        CreateAuthCodeResult.AuthCodeInfo authCodeInfo =
                createAuthCodeResult.getData();

        if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
            // The waiting page is dismissed before the success callback, so the view handles the
            // result with the page already gone.
            mNetEaseAuthCodeView.dismissWaitingPage();
            mNetEaseAuthCodeView.createAuthCodeSuccess(authCodeInfo);
        }
    }

    public void setImapConfig(String email, String xDevId) {
        if (TextUtils.isEmpty(mNetEaseBaseUrl) || TextUtils.isEmpty(email) || TextUtils.isEmpty(xDevId)) {
            LogUtils.warn(TAG, "parameters is empty");
            return;
        }
        String url = mNetEaseBaseUrl + mApiSetImapConfig + email + mParametersSid + xDevId;
        // setImapConfig follows the same parse and 200 check as createAuthCode, but its data is
        // the type passed to getAuthCodeSuccess.
        String responseJson = HttpConnectionUtil.getHttp().getRequset(url, mHeaders);
        Gson gson = new Gson();
        SetImapConfigResult setImapConfigResult = gson.fromJson(responseJson,
                SetImapConfigResult.class);
        if (setImapConfigResult == null) {
            LogUtils.warn(TAG, "setImapConfigResult is null");
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(0);
            }
            return;
        }
        if (setImapConfigResult.getCode() != 200) {
            logError(setImapConfigResult.getCode(), setImapConfigResult.getError());
            if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
                mNetEaseAuthCodeView.onError(setImapConfigResult.getCode());
            }
            return;
        }
        SetImapConfigResult.AuthCodeInfo authCodeInfo =
                setImapConfigResult.getData();

        if ((mNetEaseAuthCodeView == null ? false : true) & isAttachView()) {
            mNetEaseAuthCodeView.dismissWaitingPage();
            mNetEaseAuthCodeView.getAuthCodeSuccess(authCodeInfo);
        }
    }

    /**
     * Both the numeric code and the server's error text go into one warning line.
     */
    private void logError(int code, String error) {
        LogUtils.warn(TAG, "code=" + code + ";error=" + error);
    }
}
