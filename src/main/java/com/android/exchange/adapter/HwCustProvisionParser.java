/*
 * Supplies no-op defaults for provisioning customization: policy parsing is left unchanged and no
 * unsupported policy is reported.
 */
package com.android.exchange.adapter;

import com.android.emailcommon.provider.Policy;

import java.util.ArrayList;

public class HwCustProvisionParser {
    public void customizeParseProvisionDocWbxml(Policy resultPolicy, String value) {}
    public boolean addManualSyncRoamingToUnsupported(Policy tmpPolicy,
            ArrayList<Integer> unsupported) {
        return false;
    }
}
