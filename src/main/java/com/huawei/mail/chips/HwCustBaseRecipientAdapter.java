/*
 * Base hooks called by the recipient adapter around searches. The constructor ignores its adapter
 * and every method is empty. SearchingObserver defines the start and finish notifications that a
 * subclass can forward.
 */
package com.huawei.mail.chips;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class HwCustBaseRecipientAdapter {

    public interface SearchingObserver {
        public void onSearchFinish();

        public void onSearchStart();
    }

    public HwCustBaseRecipientAdapter(BaseRecipientAdapter adapter) {
    }

    public void onSearchStart() {
    }

    public void onSearchFinish() {
    }

    public void addCustEntry(LinkedHashMap<Long, List<RecipientEntry>> linkedHashMap, List<RecipientEntry> nonAggregatedEntries, Set<String> addrs, int remainingDirectoryLimit) {
    }

    public void registerSearchingObserver(SearchingObserver observer) {
    }
}
