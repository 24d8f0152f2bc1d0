/*
 * Adds MIME fetch options to an ItemOperations request, but only on a retry with S/MIME enabled.
 */
package com.android.exchange.eas;

import com.android.emailcommon.security.SmimeUtilities;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;

public class HwEasItemOperationsFetchExImpl extends HwEasItemOperationsFetchEx {
    @Override
    public boolean setEntry(Serializer s, boolean isRetry) throws IOException {
        // Returning false means nothing was written to the serializer.
        if (!SmimeUtilities.isSmimeEnabled() || !isRetry || s == null) {
            return false;
        }

        // request the message as MIME
        s.data(34, "2");
        // The start is matched by end, so the nested element is closed before true is returned.
        s.start(1093);
        s.data(1094, "4");
        s.end();
        return true;
    }
}
