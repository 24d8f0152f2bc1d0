/*
 * Detects UTF-16 and UTF-32 byte orders from the raw bytes held by a CharsetDetector, each
 * recognizer returning a CharsetMatch with a confidence or null. The UTF-16 recognizers look only
 * at a leading byte order mark. The shared UTF-32 logic reads every whole four-byte unit through a
 * subclass getChar that fixes the byte order, counts valid and invalid code points, and turns
 * those counts plus BOM presence into a score. The UTF-16LE check steps aside for UTF-32LE when
 * its mark is followed by two zero bytes.
 */
package com.huawei.emailcommon.utility.text;

/**
 * Recognizers for the Unicode encodings UTF-16 and UTF-32.
 */
abstract class CharsetRecog_Unicode extends CharsetRecognizer {

    // Constructor
    CharsetRecog_Unicode() {}

    static class CharsetRecog_UTF_16_BE extends CharsetRecog_Unicode {
        String getName() {
            return "UTF-16BE";
        }

        /**
         * Matches only when the first two bytes are FE FF, with no content bytes examined; masking
         * with 0xFF compares unsigned values because Java bytes are signed.
         */
        CharsetMatch match(CharsetDetector det) {
            byte[] input = det.fRawInput;

            if (input.length >= 2 && (input[0] & 0xFF) == 0xfe && (input[1] & 0xFF) == 0xff) {
                return new CharsetMatch(det, this, 100);
            }

            return null;
        }
    }

    static class CharsetRecog_UTF_16_LE extends CharsetRecog_Unicode {
        String getName() {
            return "UTF-16LE";
        }

        /**
         * FF FE begins both the UTF-16LE and UTF-32LE marks, so the two following bytes decide
         * between them.
         */
        CharsetMatch match(CharsetDetector det) {
            byte[] input = det.fRawInput;

            if (input.length >= 2 && (input[0] & 0xFF) == 0xff && (input[1] & 0xFF) == 0xfe) {
                if (input.length >= 4 && input[2] == 0x00 && input[3] == 0x00) {
                    // It is UTF-32LE, whose BOM is the same as the
                    // UTF-16 LE BOM
                    // followed by 00 00.
                    return null;
                }
                return new CharsetMatch(det, this, 100);
            }

            return null;
        }
    }

    static abstract class CharsetRecog_UTF_32 extends CharsetRecog_Unicode {
        abstract int getChar(byte[] input, int index);

        CharsetMatch match(CharsetDetector det) {
            byte[] input = det.fRawInput;
            // Rounds the length down to a multiple of four so getChar never reads past the last
            // whole unit; for 10 bytes limit is 8 and the trailing 2 bytes are ignored.
            int limit = (det.fRawLength / 4) * 4;
            int numValid = 0;
            int numInvalid = 0;
            boolean hasBOM = false;
            int confidence = 0;

            // Fewer than four bytes leave no unit to judge, so there is no match.
            if (limit == 0) {
                return null;
            }
            if (getChar(input, 0) == 0x0000FEFF) {
                hasBOM = true;
            }

            for (int i = 0; i < limit; i += 4) {
                int ch = getChar(input, i);

                // A unit counts as invalid when negative (top bit set), at or above 0x10FFFF, or
                // in the surrogate range D800 to DFFF.
                if (ch < 0 || ch >= 0x10FFFF || (ch >= 0xD800 && ch <= 0xDFFF)) {
                    numInvalid += 1;
                } else {
                    numValid += 1;
                }
            }

            // Cook up some sort of confidence score, based on presence of a
            // BOM
            // and the existence of valid and/or invalid multi-byte sequences.
            if (hasBOM && numInvalid == 0) {
                // Worked cases: with a BOM, 50 valid and 3 invalid fails the first test, and 50 >
                // 30 gives 80; without a BOM, 2 valid and 0 invalid gives 80, while 4 valid and 0
                // invalid gives 100.
                confidence = 100;
            } else if (hasBOM && numValid > numInvalid * 10) {
                confidence = 80;
            } else if (numValid > 3 && numInvalid == 0) {
                confidence = 100;
            } else if (numValid > 0 && numInvalid == 0) {
                confidence = 80;
            } else if (numValid > numInvalid * 10) {
                // Probably corrupt utf-32 data. Valid sequences aren't
                // likely by chance.
                confidence = 25;
            }

            // Confidence stays 0 when invalid units are not under a tenth of the valid ones, for
            // example 5 valid and 1 invalid (5 > 10 fails), and that yields null.
            return confidence == 0 ? null : new CharsetMatch(det, this, confidence);
        }
    }

    static class CharsetRecog_UTF_32_BE extends CharsetRecog_UTF_32 {
        String getName() {
            return "UTF-32BE";
        }

        /**
         * Assembles the bytes most significant first, so 00 00 FE FF gives 0x0000FEFF, the BOM
         * value tested in match.
         */
        int getChar(byte[] input, int index) {
            return (input[index + 0] & 0xFF) << 24 | (input[index + 1] & 0xFF) << 16
                    | (input[index + 2] & 0xFF) << 8 | (input[index + 3] & 0xFF);
        }
    }

    static class CharsetRecog_UTF_32_LE extends CharsetRecog_UTF_32 {
        String getName() {
            return "UTF-32LE";
        }

        /**
         * Assembles the bytes least significant first, so FF FE 00 00 gives 0x0000FEFF.
         */
        int getChar(byte[] input, int index) {
            return (input[index + 3] & 0xFF) << 24 | (input[index + 2] & 0xFF) << 16
                    | (input[index + 1] & 0xFF) << 8 | (input[index + 0] & 0xFF);
        }
    }
}
