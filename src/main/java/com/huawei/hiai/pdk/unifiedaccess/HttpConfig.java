/*
 * Parses the audio/mp3 media type once when the class loads; the private constructor prevents
 * instances.
 */
package com.huawei.hiai.pdk.unifiedaccess;

import okhttp3.MediaType;

/**
 * HTTP的一些配置项
 */
public class HttpConfig {
    static {
        MediaType.parse("audio/mp3");
    }

    private HttpConfig() {

    }
}
