/*
 * Splits a byte array into consecutive copied chunks of splitSize bytes, with a shorter final
 * chunk for any remainder.
 */
package com.huawei.hiai.translation;

import java.util.ArrayList;
import java.util.List;

public class StreamSplitUtil {
    private StreamSplitUtil() {
    }

    /**
     * Null or empty data gives an empty list, and a splitSize of zero throws ArithmeticException.
     * For example, 10 bytes with size 4 give chunks of 4, 4 and 2, since 10/4 is 2 and 8 is less
     * than 10.
     */
    public static synchronized List<byte[]> getListByteArray(byte[] data, int splitSize) {
        List<byte[]> returnList = new ArrayList<>();
        if (data == null) {
            return returnList;
        }
        for (int i = 0, len = data.length / splitSize; i < len; i++) {
            byte[] buf = new byte[splitSize];
            for (int j = 0; j < splitSize; j++) {
                buf[j] = data[i * splitSize + j];
            }
            returnList.add(buf);
        }
        if (splitSize * (data.length / splitSize) < data.length) {
            byte[] last = new byte[data.length - splitSize * (data.length / splitSize)];
            for (int i = 0; i < last.length; i++) {
                last[i] = data[i + splitSize * (data.length / splitSize)];
            }
            returnList.add(last);
        }
        return returnList;
    }
}
