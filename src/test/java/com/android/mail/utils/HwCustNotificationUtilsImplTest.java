/*
 * Builds the notification customization through HwCustUtils.createObj with an empty argument array
 * and checks that it counts a MessagingException built from 218 as a too-large or send-retry
 * failure.
 */
package com.android.mail.utils;

import static org.junit.Assert.assertTrue;

import com.android.emailcommon.mail.MessagingException;
import com.huawei.cust.HwCustUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HwCustNotificationUtilsImplTest {
    /** The customization, made as NotificationUtils makes it, tells a too-large send failure. */
    @Test
    public void tooLargeSendFailureIsTold() {
        HwCustNotificationUtils cust = (HwCustNotificationUtils) HwCustUtils
                .createObj(HwCustNotificationUtils.class, new Object[0]);
        assertTrue(cust.getIsTooLargeOrSendRetryException(new MessagingException(218)));
    }
}
