/*
 * Checks that AES128_HEX.encode turns bytes into a string other than their plain hex form, and
 * that decode with the same 16-byte key and flags gives the original bytes back. Also checks that
 * HEX.decode reads both letter cases and returns null for input of odd length or with a non-hex
 * digit.
 */
package com.huawei.emailcommon.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AES128_HEXTest {
    /**
     * Sixteen ASCII bytes, the key length AES-128 takes; the same array serves for encoding and
     * decoding.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void encodedPasswordDecodesBackWithItsKey() throws Exception {
        byte[] plain = "secret password".getBytes(StandardCharsets.UTF_8);
        String hex = AES128_HEX.encode(plain, plain.length, KEY, KEY.length, true, true);
        assertNotEquals(HEX.encode(plain, 0), hex);
        assertArrayEquals(plain, AES128_HEX.decode(hex, KEY, KEY.length, true, true));
    }

    @Test
    public void hexRejectsOddLengthAndNonHexInput() {
        // Case is ignored: "0a" is 10 and "A1" is 0xA1, while an odd length or a digit such as G
        // gives null.
        assertArrayEquals(new byte[] {10, (byte) 0xA1}, HEX.decode("0aA1"));
        assertNull(HEX.decode("abc"));
        assertNull(HEX.decode("0G"));
    }
}
