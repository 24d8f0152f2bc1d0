package com.huawei.hiai.pdk.unifiedaccess;

import java.io.InputStream;

/**
 * AccessCallback is to define the behavior of callback.
 */
public interface IAccessCallback {
    /**
     * This function is to set text response.
     * @param text - return string
     */
    void onResult(String text);

    /**
     * This function is to set audio response.
     * @param audioStream - response audio stream
     */
    void onResult(InputStream audioStream);

    /**
     * This function is to set retCode and retMessage.
     *
     * @param retCode - return code
     * @param retMessage - return message
     */
    void onResultCode(int retCode, String retMessage);
}
