/*
 * Maps login modes to the int values that SignInRequest stores, and maps those ints back.
 */
package com.huawei.mail.api.constants;

public enum LoginTypeEnum {
    // 使用会员中心提供的网页登录。
    LOGIN_H5(0),
    // 使用免密方式登录。
    LOGIN_SYSTEM(1),
    // 无需登录。
    LOGIN_NONE(2);

    private int value;

    LoginTypeEnum(int value) {
        this.value = value;
    }

    public static LoginTypeEnum getLoginType(int value) {
        for (LoginTypeEnum type : LoginTypeEnum.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // Any value that matches no constant, e.g. 5, falls back to LOGIN_NONE instead of failing.
        return LOGIN_NONE;
    }

    public int getValue() {
        return value;
    }
}
