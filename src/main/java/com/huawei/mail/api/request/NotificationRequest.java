package com.huawei.mail.api.request;

/**
 * 同步开关接口API的入参。
 */
public class NotificationRequest {
    // 邮箱地址。
    private String mailAddress;

    // 开关，true：开启；false：关闭。
    private boolean on;

    /**
     * 获取同步开关信息场景，构造对象。
     *
     * @param mailAddress 邮箱地址。
     */
    public NotificationRequest(String mailAddress) {
        // In this constructor, on is not set and stays false.
        this.mailAddress = mailAddress;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    /**
     * Meaningful only for objects built with the two-argument constructor. Otherwise this returns
     * false.
     */
    public boolean isOn() {
        return on;
    }

    /**
     * 修改邮箱同步开关场景，构造对象。
     *
     * @param mailAddress 邮箱地址。
     * @param on          同步开关，true：开启；false：关闭。
     */
    public NotificationRequest(String mailAddress, boolean on) {
        this.mailAddress = mailAddress;
        this.on = on;
    }
}
