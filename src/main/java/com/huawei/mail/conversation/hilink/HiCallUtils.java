/*
 * Places a call through the platform TelecomManager. makeCall rejects a null context or an empty
 * number, then builds an intent. The intent's data is a tel or sip URI for the number after
 * PhoneNumberUtilsEx.convertPreDial, and its extras carry call options. Only that data and those
 * extras are passed to placeCall.
 */
package com.huawei.mail.conversation.hilink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.huawei.android.content.IntentEx;
import com.huawei.android.telephony.PhoneNumberUtilsEx;

public class HiCallUtils {

    private HiCallUtils() {
    }

    /**
     * Returns false without calling anything for a null context or an empty number, and true once
     * placeCall has been invoked.
     */
    public static boolean makeCall(Context context, String phoneNum) {
        if (context == null || TextUtils.isEmpty(phoneNum)) {
            return false;
        }

        Intent hicallIntent = getHiCallIntentProvider(phoneNum);

        TelecomManager tm = context.getSystemService(TelecomManager.class);
        tm.placeCall(hicallIntent.getData(), hicallIntent.getExtras());
        return true;
    }

    private static Intent getHiCallIntentProvider(String number) {
        number = PhoneNumberUtilsEx.convertPreDial(number);
        Uri callUri = HiCallUtils.getCallUri(number);
        Intent intent = new Intent(IntentEx.getActionCallPrivileged(), callUri);
        intent.setPackage("com.android.server.telecom");
        intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoState.AUDIO_ONLY);
        intent.putExtra("extra_is_hicall", true);
        intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoState.BIDIRECTIONAL);
        intent.putExtra("extra_device_type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static Uri getCallUri(String number) {
        // Numbers that PhoneNumberUtilsEx.isUriNumber accepts get the sip scheme, and all others
        // get tel.
        if (PhoneNumberUtilsEx.isUriNumber(number)) {
            return Uri.fromParts(PhoneAccount.SCHEME_SIP, number, null);
        } else {
            return Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null);
        }
    }

    /**
     * Bit flags for sending and receiving video, so BIDIRECTIONAL is 1 | 2 = 3 and AUDIO_ONLY, 0,
     * has neither bit set.
     */
    static class VideoState {
        public static final int AUDIO_ONLY = 0;

        public static final int TX_ENABLED = 1;

        public static final int RX_ENABLED = 2;

        public static final int BIDIRECTIONAL = TX_ENABLED | RX_ENABLED;
    }
}
