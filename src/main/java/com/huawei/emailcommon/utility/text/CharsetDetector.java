package com.huawei.emailcommon.utility.text;

/** The input the charset recognizers examine. */
public class CharsetDetector {
    /** The raw bytes of the input. */
    byte[] fRawInput = new byte[0];
    /** How many bytes of fRawInput are used. */
    int fRawLength;
}
