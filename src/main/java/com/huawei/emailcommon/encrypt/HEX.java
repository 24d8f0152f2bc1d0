package com.huawei.emailcommon.encrypt;

import java.util.Locale;

/**
 * A simple class to encode binary data as HEX strings and decode them back.
 */
public class HEX {

    /**
     * Encode the binary data into a hex string.
     *
     * @param data binary data which will be encoded.
     * @param byteCount the byte count of data need to be converted into hex
     * string. if it is not positive or larger than the data length, then the whole data will be encoded.
     * @return the hex string.
     */
    public static String encode(byte[] data, int byteCount) {
        StringBuffer stringBuffer = new StringBuffer();
        if (data == null) {
            return null;
        }
        // A count of 0 or a negative count encodes everything, and so does one past the end. For
        // example, {0x0A, 0xFF} with count 1 gives "0A".
        int count = byteCount <= 0 || byteCount > data.length ? data.length : byteCount;
        for (int i = 0; i < count; i++) {
            // convert bytes to hex string
            String hexStr = Integer.toHexString(data[i] & 0xFF);
            if (hexStr.length() == 1) {
                hexStr = '0' + hexStr;
            }
            stringBuffer.append(hexStr.toUpperCase(Locale.ENGLISH));
        }
        return stringBuffer.toString();
    }

    /**
     * Decode the HEX format string into byte[].
     *
     * @param inputStr string in HEX format.
     * @return binary data. return null if the input data
     * is not legal HEX string.
     */
    public static byte[] decode(String inputStr) {
        if (inputStr == null) {
            return null;
        }
        /**
         * 2 characters make up one byte
         */
        if (inputStr.length() % 2 != 0) {
            return null;
        }
        // Uppercasing first means lowercase input such as "0a" is accepted.
        inputStr = inputStr.toUpperCase(Locale.ENGLISH);
        /**
         * A regular char includes '0'~'9' and 'A' ~ 'F'
         */
        for (int i = 0; i < inputStr.length(); i++) {
            char next = inputStr.charAt(i);
            if (('0' <= next && next <= '9')) {
                continue;
            }
            if ('A' <= next && next <= 'F') {
                continue;
            }
            /**
             * If input char is not regular, then input is not rule of hex.
             */
            return null;
        }
        /**
         * every two characters are composed into a byte.
         * after transform, each char's value is in the range of 0~15; the first char
         * becomes the higher 4 bits and the second the lower 4 bits.
         * such as 'A' (65) transform to the value of 10 and '1' (49) becomes 1
         */
        byte[] res = new byte[inputStr.length() / 2];
        // This two-slot buffer is reused for every pair, and each pass overwrites both slots.
        byte[] resH = new byte[2];
        /**
         * scroll through the string to get the value step by step
         */
        int index = 0;
        for (int i = 0; i < res.length; i++) {
            // Get the current two chars
            resH[0] = (byte) inputStr.charAt(index++);
            resH[1] = (byte) inputStr.charAt(index++);
            // All into uppercase letters, A ~ F for the upper case value (uppercase letters 65-70)
            for (int k = 0; k < 2; k++) {
                // numeric 0-9 characters have ASCII 48-57
                if (65 <= resH[k] && resH[k] <= 70) {
                    // Letters map to 10-15, for example 'F' (70) - 55 = 15. Digits map to 0-9, for
                    // example '9' (57) - 48 = 9.
                    resH[k] -= 55;
                } else {
                    resH[k] -= 48;
                }
            }
            // Example: "A1" gives 10 << 4 | 1 = 161. That is stored as the signed byte -95.
            res[i] = (byte) (resH[0] << 4 | resH[1]);
        }
        return res;
    }

    /**
     * All methods of this class are static, it DOES NOT need constructor for creating the instance of it.
     */
    private HEX() {
    }
}
