package com.android.exchange.eas;

import static org.junit.Assert.assertTrue;

import com.android.emailcommon.provider.Mailbox;
import com.huawei.cust.HwCustUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The outbox sync hooks as the sync reaches them, through the base handler type. */
@RunWith(RobolectricTestRunner.class)
public class HwCustEasOutboxSyncHandlerImplTest {
    /** A send that will be retried lets the outbox sync go on with the next mail. */
    @Test
    public void outboxSyncContinuesAfterASendToRetry() {
        HwCustEasOutboxSyncHandler handler = (HwCustEasOutboxSyncHandler) HwCustUtils.createObj(
                HwCustEasOutboxSyncHandler.class, new Object[0]);
        assertTrue(handler.isContinueSyncOutBox(RuntimeEnvironment.getApplication(), 1L,
                Mailbox.TYPE_OUTBOX, HwCustEasOutboxSyncHandlerImpl.SEND_NEED_RETRY, 0));
    }
}
