/*
 * Mutable holder for one token string, read by getValue and replaced by setValue.
 */
package com.huawei.panshi.foundation.network.base;

public class TokenHolder {
    private String value;

    public TokenHolder(String value, String extra) {
        this.value = value;
    }

    public void reset(String old) {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
