package com.huawei.hms.network.networkkit.api;

/**
 * The outcome of one HTTP exchange as the request classes read it (PanshiResponse): status is the
 * code the request layer acts on, response code the HTTP one.
 */
public interface k0 {
    int getStatusCode();

    void setStatusCode(int statusCode);

    int getResponseCode();

    void setResponseCode(int responseCode);

    GrowableByteBuffer getContentBytes();

    long getContentLength();

    String getContentString();

    String getLastModified();

    Exception getException();

    String getResultMessage();

    void setResultMessage(String resultMessage);

    String getResultDetail();

    String getTotalTime();

    String getFirstByteTime();

    default void a(int statusCode) {
        setStatusCode(statusCode);
    }

    default int b() {
        return getStatusCode();
    }

    default int i() {
        return getResponseCode();
    }

    default void b(int responseCode) {
        setResponseCode(responseCode);
    }

    default w0 a() {
        return getContentBytes();
    }

    default long c() {
        return getContentLength();
    }

    default String d() {
        return getContentString();
    }

    default String l() {
        return getLastModified();
    }

    default Exception g() {
        return getException();
    }

    default String f() {
        return getResultMessage();
    }

    default void b(String resultMessage) {
        setResultMessage(resultMessage);
    }

    /** The address the request went to. */
    default String k() {
        return getResultDetail();
    }

    default String e() {
        return getTotalTime();
    }

    default String j() {
        return getFirstByteTime();
    }
}
