package com.huawei.emailcommon.utility.text;

/** A recognizer's verdict on the input: the charset and how sure it is (0-100). */
public class CharsetMatch {
    final String mCharsetName;
    final int mConfidence;

    CharsetMatch(CharsetDetector det, CharsetRecognizer rec, int confidence) {
        mCharsetName = rec.getName();
        mConfidence = confidence;
    }
}
