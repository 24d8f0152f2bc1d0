/*
 * Pairs a cookie string with an expiry set 90 minutes after the time given at construction.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 邮箱登录态cookie，创建后90分钟过期
 */
class MailCookie {
    private Date expiredTime;
    private String cookie;


    MailCookie(String cookieHeader, Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, 90);
        this.expiredTime = calendar.getTime();
        this.cookie = cookieHeader;
    }


    String getCookie() {
        return cookie;
    }


    /**
     * Compares against the current clock; at exactly the expiry instant, the cookie still counts
     * as valid.
     */
    boolean isExpired() {
        Date now = new Date();
        return now.after(expiredTime);
    }


    @Override
    public String toString() {
        // Prints only the last four characters of a cookie longer than 10; shorter or empty
        // cookies show as empty.
        return "PetalMailCookie{" + "mExpiredTime=" + expiredTime + ", mCookie='" + ((TextUtils.isEmpty(this.cookie) || this.cookie.length() <= 10) ? "" : this.cookie.substring(this.cookie.length() - 4)) + '\'' + '}';
    }
}
