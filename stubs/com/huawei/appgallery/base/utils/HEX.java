// Stands in for the vendor's app-store base library: lower-case hex encoding.
package com.huawei.appgallery.base.utils;

public final class HEX {
    private HEX() {
    }

    public static String encodeString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
