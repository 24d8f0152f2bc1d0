package com.huawei.mail.api;

import android.content.Intent;

import com.huawei.mail.api.request.NotificationRequest;
import com.huawei.mail.api.request.SignInRequest;
import com.huawei.mail.api.request.SignOutRequest;
import com.huawei.mail.api.request.SilentSignInRequest;
import com.huawei.mail.api.request.UserInfoRequest;
import com.huawei.mail.api.response.PetalMailResponse;

/**
 * 对外提供的API接口
 */
public interface PetalMailApi {

    /**
     * The implementation constructor writes this value to the log each time an API object is
     * created.
     */
    String PETAL_MAIL_API_VERSION = "1.0.6.301";

    /**
     * 响应回调接口
     */
    interface OnResponseListener {
        /**
         * API回调接口
         *
         * @param petalMailResponse 响应结果
         */
        void onResult(PetalMailResponse petalMailResponse);
    }


    /**
     * ResponseType内部类
     */
    enum PetalMailResponseType {
        /**
         * This is the only type. For any other value, parsePetalMailResponse could not build an
         * error response and would return null for an ERROR_MESSAGE result.
         */
        SIGN_RESPONSE
    }

    /**
     * 账号登录
     *
     * @param signInRequest     请求参数信息
     * @return 返回Intent
     */
    Intent signIntent(SignInRequest signInRequest);


    /**
     * 账号登出
     *
     * @param signOutRequest     登出请求体
     * @param responseListener SDK回调接口
     */
    void signOut(SignOutRequest signOutRequest, OnResponseListener responseListener);

    /**
     * SDK初始化
     *
     * @param responseListener SDK回调接口
     */
    void init(OnResponseListener responseListener);

    /**
     * 解析请求结果
     *
     * @param type   解析接口类型
     * @param intent 返回结果
     * @return 返回PetalMailResponse
     */
    PetalMailResponse parsePetalMailResponse(PetalMailResponseType type, Intent intent);

    /**
     * 静默登录
     *
     * @param silentSignInRequest     请求体
     * @param responseListener SDK回调接口
     */
    void silentSignIn(SilentSignInRequest silentSignInRequest, OnResponseListener responseListener);

    /**
     * 获取用户属性
     *
     * @param request          请求参数信息
     * @param responseListener SDK回调接口
     */
    void getUserAttr(UserInfoRequest request, OnResponseListener responseListener);

    /**
     * 开关新邮件提醒
     *
     * @param request         通知请求体
     * @param responseListener SDK回调接口
     */
    void notification(NotificationRequest request, OnResponseListener responseListener);

}
