/*
 * Feeds MainThreadMonitor the two lines that Looper writes to its message-logging printer before
 * and after each message, with 150 ms between them, and checks that a suspected block is then
 * logged under the HAF_ThreadMonitor tag, as ShadowLog records it.
 */
package com.huawei.haf.common.dfx.block;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainThreadMonitorTest {
    @Test
    public void aSlowMessageOnTheMainLooperIsLogged() throws InterruptedException {
        MainThreadMonitor monitor = new MainThreadMonitor(500);
        // As the main looper calls its printer around a message that runs for 150 ms.
        monitor.println(">>>>> Dispatching to Handler (android.os.Handler) {1} null: 0");
        // Stands in for the message's run time between the dispatch and finish lines.
        Thread.sleep(150);
        monitor.println("<<<<< Finished to Handler (android.os.Handler) {1} null");
        assertTrue(ShadowLog.getLogsForTag("HAF_ThreadMonitor").stream()
                .anyMatch(log -> log.msg.startsWith("Suspected block msg:")));
    }
}
