// Stands in for the device vendor's framework PhoneNumberUtilsEx, on Android's PhoneNumberUtils.
package com.huawei.android.telephony;

import android.telephony.PhoneNumberUtils;

public class PhoneNumberUtilsEx {
    /** Turns the pause characters of a dial string into the ones a dialer takes (p to a pause, w to a wait). */
    public static String convertPreDial(String number) {
        return number == null ? null : number.replace('p', PhoneNumberUtils.PAUSE).replace('w', PhoneNumberUtils.WAIT);
    }

    public static boolean isUriNumber(String number) {
        return number != null && (number.contains("@") || number.contains("%40"));
    }
}
