package com.huawei.emailcommon.utility.text;

/**
 * A charset recognizer. A charset recognizer knows how to identify data in a particular character
 * encoding.
 */
abstract class CharsetRecognizer {

    // Constructor
    CharsetRecognizer() {}

    /**
     * Get the IANA name of this charset
     *
     * @return The charset name
     */
    abstract String getName();

    /**
     * Returns null by default, meaning no language is tied to this charset. Subclasses may
     * override it.
     */
    public String getLanguage() {
        return null;
    }

    /**
     * Test the match of this charset with the input text data which is obtained via the CharsetDetector object.
     *
     * @param det The CharsetDetector, which contains the input text to be checked for being in this charset.
     * @return A CharsetMatch object containing details of match with this charset, or null if no match.
     */
    abstract CharsetMatch match(CharsetDetector det);
}
