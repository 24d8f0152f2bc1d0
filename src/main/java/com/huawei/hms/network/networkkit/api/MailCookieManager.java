/*
 * Holds process-wide cookie state in one lazily created singleton, and each public instance method
 * is synchronized. saveCookie keeps the first segment of a Set-Cookie header as a MailCookie,
 * which getSessionCookie returns until it expires or clearCookie drops it. saveSetCookies
 * separately keeps every Set-Cookie value, and addCookieHeader folds these into a Cookie request
 * header.
 */
package com.huawei.hms.network.networkkit.api;

import android.text.TextUtils;

import com.huawei.hms.framework.network.restclient.Headers;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * cookie管理
 * 1. 保存登录态cookie
 * 2. 保存Set-Cookie响应头
 */
public final  class MailCookieManager {
    private MailCookie mailCookie = null;

    private List<String> setCookieHeaders = null;

    public static MailCookieManager getInstance() {
        return MailCookieManager.SingletonHolder.instance;
    }

    /**
     * 拿到请求响应后保存cookie
     *
     * @param refreshToken 是否刷新cookie
     * @param headers      请求响应
     */
    public synchronized void saveCookie(boolean refreshToken, Headers headers) {
        if (!refreshToken) {
            // 不需要更新cookie
            return;
        }
        String sessionCookieValue = extractCookieHeader(headers);
        MailCookie mailCookie = new MailCookie(sessionCookieValue, new Date());
        // A missing or empty header value returns here, so any existing cookie is kept rather than
        // replaced.
        if (TextUtils.isEmpty(sessionCookieValue) || (!refreshToken)) {
            return;
        }
        String key = "";
        int cookieLen = sessionCookieValue.length();
        NetworkLogger.logWarn("MailCookieManager", "cookie length :" + cookieLen, true);
        if (cookieLen > 40) {
            key = sessionCookieValue.substring(cookieLen - 2);
        }
        NetworkLogger.logWarn("MailCookieManager", "key:" + key, true);
        this.mailCookie = mailCookie;
    }

    private MailCookieManager() {

    }

    /**
     * 从响应头中获取原始的cookie，即Set-Cookie中第一个分号前的部分
     *
     * @param headers 响应头
     * @return 原始cookie
     */
    private String extractCookieHeader(Headers headers) {
        if (headers != null) {
            String cookieInfo = headers.get("Set-Cookie");
            // Takes the text before the first semicolon: SID=x; Path=/ gives SID=x.
            if (cookieInfo != null && cookieInfo.split("\\;").length > 0) {
                return cookieInfo.split("\\;")[0];
            }
        }
        return null;
    }

    public synchronized void saveSetCookies(Headers headers) {
        // Replaces the saved list with every Set-Cookie value from this response instead of
        // merging with it.
        setCookieHeaders = headers.values("Set-Cookie");
    }

    public synchronized void addCookieHeader(HashMap<String, String> headerParams) {
        String result = "";
        if (setCookieHeaders != null) {
            // Each name=value part is prepended, so the order reverses: saved a=1; Path=/ then b=2
            // gives Cookie b=2;a=1; with a trailing semicolon.
            for (String cookie : setCookieHeaders) {
                int end = cookie.indexOf(';');
                result = (end >= 0 ? cookie.substring(0, end) : cookie) + ";" + result;
            }
            // With no saved list, the map is left untouched; an empty list puts an empty Cookie
            // value.
            headerParams.put("Cookie", result);
        }
    }


    public synchronized String getSessionCookie(boolean needSafeCheck) throws SessionExpireException {
        String result = "";
        if (this.mailCookie != null) {
            if (!this.mailCookie.isExpired()) {
                result = this.mailCookie.getCookie();
            } else {
                // An expired cookie is dropped on read, so later calls skip the expiry check.
                this.mailCookie = null;
            }
        }

        // Without the check, a missing or expired cookie returns an empty string instead of
        // throwing.
        if (needSafeCheck && TextUtils.isEmpty(result)) {
            NetworkLogger.logInfo("MailCookieManager", "SessionExpireException", true);
            throw new SessionExpireException("cookie is null");
        }
        return result;
    }

    /**
     * 清除Cookie
     */
    public synchronized void clearCookie() {
        mailCookie = null;
    }

    private static class SingletonHolder {
        private static MailCookieManager instance = new MailCookieManager();
    }
}
