/*
 * Shows a privacy statement page in a web view and chooses the statement version at runtime.
 * initData fills in the URL host, content tag, agreement type and a fallback version, then
 * initVersionRequestData serializes a version query from that type and the app's version name.
 * doPrivacyRequest sends the query through a PrivacyRequestTask. The callback then either loads
 * the URL for the version the server reports for mAgrType, or loads the default URL on error.
 * initWebViewSettings registers one JavaScript bridge object, and its "check more" flag depends on
 * holding the privacy center launch permission.
 */
package com.huawei.aitranslation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.huawei.aitranslation.privacy.PrivacyHelper;
import com.huawei.aitranslation.privacy.PrivacyJsInterface;
import com.huawei.aitranslation.privacy.PrivacyRequest;
import com.huawei.aitranslation.privacy.PrivacyRequestTask;
import com.huawei.aitranslation.privacy.PrivacyResponse;
import com.huawei.aitranslation.privacy.VersionQueryBean;
import com.huawei.aitranslation.privacy.VersionResponseBean;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.GsonUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;
import java.util.List;

public class PrivacyStatementActivity extends PrivacyBaseActivity
        implements View.OnClickListener, PrivacyResponse.PrivacyVersionCallback {
    private PrivacyJsInterface mJsInterface;
    private String mQueryVersionArgs; // 查询隐私声明版本号的请求参数

    /**
     * The agreement type is written into the version query and also used in onSuccess to pick the
     * matching response entry, so both uses see the same value.
     */
    protected int mAgrType;
    protected String mMatchedVersion; // 服务端准许的隐私声明版本

    /**
     * Reads mAgrType while building the query, so it must run after the type is assigned; called
     * earlier, the query carries the int default 0. If the package lookup fails, the client
     * version is the prefix followed by one space and an empty name.
     */
    protected void initVersionRequestData() {
        String clientVersion = "HwEmailHm " + getVersionName();
        this.mQueryVersionArgs = initVersionParams(this.mAgrType, clientVersion);
    }

    @Override
    protected void initData() {
        this.mUrlHost = getString(R.string.translate_privacy_url_prefix);
        this.mContentTag = "default";
        this.mAgrType = 10317;
        // Fallback version used to build the URL when the response has no entry for mAgrType.
        this.mMatchedVersion = "20211225";
        initVersionRequestData();
    }

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doPrivacyRequest() {
        doPrivacyVersionRequest();
    }

    /**
     * Serializes with GsonUtil a query that holds a one-element agreement list (country "CN",
     * branch "0", the given type) plus the client version.
     */
    private String initVersionParams(int agrType, String clientVersion) {
        VersionQueryBean.AgreementInfo mAgreementInfo = new VersionQueryBean.AgreementInfo();
        mAgreementInfo.setCountry("CN");
        mAgreementInfo.setAgrType(agrType);
        mAgreementInfo.setBranchId("0");
        List<VersionQueryBean.AgreementInfo> agreementInfoList = new ArrayList<>();
        agreementInfoList.add(mAgreementInfo);
        VersionQueryBean mQueryVersionBean = new VersionQueryBean();
        mQueryVersionBean.setAgreementInfo(agreementInfoList);
        mQueryVersionBean.setClientVersion(clientVersion);

        return GsonUtil.toJson(mQueryVersionBean);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Looks up the email package name from HwUtils rather than this activity's own package. A
     * NameNotFoundException is logged and yields an empty string instead of propagating.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(HwUtils.getEmailPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.warn("PrivacyStatementActivity", "getVersionName -> get NameNotFoundException");
        }
        return versionName;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initWebViewSettings() {
        super.initWebViewSettings();
        // 仅在具有启动隐私中心权限时显示“查看更多”
        mJsInterface = new PrivacyJsInterface(this);
        if (!isActivityNeedShowBottomUi()) {
            mJsInterface.setIsShowCheckMore(false);
        } else {
            mJsInterface.setIsShowCheckMore(true);
        }
        // The same bridge object is registered under two script names, so page code can reach it
        // as either checkMore or agrattr.
        mWebView.addJavascriptInterface(mJsInterface, "checkMore");
        mWebView.addJavascriptInterface(mJsInterface, "agrattr");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean isActivityNeedShowBottomUi() {
        int hiDataPrivacyPermission =
                this.checkSelfPermission("com.huawei.dataprivacycenter.permission.LAUNCH_DATA_PRIVACY_CENTER");
        // checkSelfPermission returns PackageManager.PERMISSION_DENIED, which is -1, when the
        // permission is not held, so this is true only when it is granted.
        return hiDataPrivacyPermission != -1;
    }

    private void doPrivacyVersionRequest() {
        // Posts the JSON prepared by initVersionRequestData to the version URL resource; the
        // outcome comes back to this activity through onSuccess or onError.
        PrivacyRequest mRequest = new PrivacyRequest(this.getString(R.string.privacy_version_url),
                this.mQueryVersionArgs);
        PrivacyRequestTask mRequestTask = new PrivacyRequestTask(mRequest, this);
        mRequestTask.execute();
    }
    @Override
    public void onSuccess(VersionResponseBean responseBean) {
        List<VersionResponseBean.VersionInfo> versionInfoList =
                responseBean.getVersionInfo();
        // Takes the first entry whose type equals mAgrType and stops there; with no match or an
        // empty list, mMatchedVersion keeps the value set in initData.
        for (VersionResponseBean.VersionInfo versionInfo : versionInfoList) {
            if (this.mAgrType == versionInfo.getAgrType()) {
                this.mMatchedVersion = String.valueOf(versionInfo.getMatchedVersion());
                break;
            }
        }
        // The normal layout is shown even when no web view exists; only the page load is skipped
        // in that case.
        super.showNormalLayout();
        String url = PrivacyHelper.getPrivacyUrl(this.mUrlHost, this.mContentTag, this.mMatchedVersion);
        if (this.mWebView != null) {
            this.mWebView.loadUrl(url);
        }
    }

    @Override
    public void onError() {
        // Failure loads the default URL, which carries the default version.
        super.showNormalLayout();
        if (this.mWebView != null) {
            this.mWebView.loadUrl(PrivacyHelper.getDefaultPrivacyUrl(this.mUrlHost));
        }
    }
}
