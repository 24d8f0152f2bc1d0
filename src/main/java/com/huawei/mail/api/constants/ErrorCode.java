/*
 * Groups the integer result codes a response's retCode can carry. Shared codes 0 to 10 live in
 * CommonErrCode, and each per-call interface extends it. Because of that, a per-call name such as
 * SignInErrCode.FAIL_NEED_INIT reaches the shared value 3. Codes that belong to one call sit in
 * their own ranges: 51 for init, 101 to 113 for sign-in and 201 for silent sign-in.
 */
package com.huawei.mail.api.constants;

/**
 * Fields in these nested interfaces are implicitly public static final, so callers read them
 * without an instance, e.g. ErrorCode.SignInErrCode.FAIL_SET_BIRTHDAY. GetUserAttrErrCode and
 * SignOutErrCode add no codes beyond the common ones.
 */
public interface ErrorCode {

    /**
     * 公共错误码
     */
    interface CommonErrCode {
        // 成功，返回码。
        int SUCCESS = 0;
        // 未知异常，返回码。
        int FAIL = -1;
        // 检查网络异常，返回码。
        int FAIL_CHECK_NETWORK = 1;
        // 参数校验异常，返回码。
        int FAIL_CHECK_PARAM = 2;
        // 未初始化，返回码。
        int FAIL_NEED_INIT = 3;
        // 用户取消更新协议，返回码。
        int FAIL_USER_CANCEL_AGREEMENT_UPDATE = 4;
        // 用户取消邮箱选择，返回码。
        int FAIL_PICKER_USER_CANCEL = 5;
        // 用户取消邮箱下载注册，返回码。
        int FAIL_PICKER_CANCEL_DOWNLOADING = 6;
        // 邮箱注册接口调用失败，返回码。
        int FAIL_PICKER_FAIL = 7;
        // 获取服务信息失败接口调用失败，返回码。
        int FAIL_GET_MAIL_HOST = 8;
        // 查询邮箱协议状态接口调用失败，返回码。
        int FAIL_QUERY_MAIL_AGREEMENT = 9;
        // 未登录异常，返回码。
        int FAIL_NOT_LOGGED_IN = 10;
    }

    /**
     * 初始化接口错误码
     */
    interface InitErrCode extends CommonErrCode {
        // 邮箱选择规则校验失败，返回码。
        int FAIL_CHECK_PICKER_RULE = 51;
    }

    /**
     * 注册接口错误码
     */
    interface SignInErrCode extends CommonErrCode {
        // 获取国家和地区列表失败，返回码。
        int FAIL_GET_COUNTRY_LIST = 101;
        // 获取accessToken失败，返回码。
        int FAIL_GET_ACCESS_TOKEN = 104;
        // 获取账户信息失败，返回码。
        int FAIL_GET_ACCOUNT_INFO = 105;
        // 云空间服务不支持未成年用户服务，返回码。
        int FAIL_NO_SUPPORT_CHILD = 106;
        // 获取邮箱开户状态失败，返回码。
        int FAIL_QUERY_MAIL_STATE = 107;
        // 用户所在国家和地区不在支持列表中，返回码。
        int FAIL_NO_SUPPORT_COUNTRY = 109;
        // 创建邮箱时，写入邮箱地址失败，返回码。
        int FAIL_SET_MAIL_ADDRESS = 111;
        // 创建邮箱时，写入生日失败，返回码。
        int FAIL_SET_BIRTHDAY = 112;
        // 用户取消邮箱开户协议，返回码。
        int FAIL_USER_CANCEL_AGREEMENT = 113;
    }

    /**
     * 静默登录接口错误码
     */
    interface SilentSignInErrCode extends CommonErrCode {
        // 数据清除或账号被清除，返回码。
        int FAIL_NEED_SIGN = 201;
    }

    /**
     * 获取用户属性接口错误码
     */
    interface GetUserAttrErrCode extends CommonErrCode {
    }

    /**
     * 注销接口错误码
     */
    interface SignOutErrCode extends CommonErrCode {
    }
}
