/*
 * Adds a placeholder "no matches" entry when predictive address support is on and a search ends
 * with nothing. It removes that entry three seconds later if it is still the only one. The adapter
 * given to the constructor supplies constructEntryList and updateEntries. One registered observer,
 * replaced on each registration, receives search start and finish.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.huawei.email.HwCustConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class HwCustBaseRecipientAdapterImpl extends HwCustBaseRecipientAdapter {
    private static final int MSG_ID_CLEAR_NOMATCHES = 1;
    /**
     * A no-argument Handler binds to the constructing thread's looper. It removes only a lone
     * entry with contact id -9999, so lists holding real results are left unchanged.
     */
    Handler mTimeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1 && HwCustBaseRecipientAdapterImpl.this.mBaseRecipientAdapter.getEntries().size() == 1 && HwCustBaseRecipientAdapterImpl.this.mBaseRecipientAdapter.getEntries().get(0).getContactId() == -9999) {
                HwCustBaseRecipientAdapterImpl.this.mBaseRecipientAdapter.getEntries().remove(0);
                HwCustBaseRecipientAdapterImpl.this.mBaseRecipientAdapter.updateEntries(HwCustBaseRecipientAdapterImpl.this.mBaseRecipientAdapter.getEntries());
            }
        }
    };
    private BaseRecipientAdapter mBaseRecipientAdapter;
    private Context mContext;
    private SearchingObserver mSearchingObserver = null;

    public HwCustBaseRecipientAdapterImpl(BaseRecipientAdapter adapter) {
        super(adapter);
        this.mContext = adapter.mContext;
        this.mBaseRecipientAdapter = adapter;
    }

    /**
     * Any pending removal is cancelled first, so only the newest placeholder's timer can fire. The
     * placeholder is added only when remainingDirectoryLimit is 0 and the built list is empty.
     */
    public void addCustEntry(LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations, int remainingDirectoryLimit) {
        if (HwCustConstants.IS_PREDICTIVE_ADDRESS_SUPPORTED) {
            List<RecipientEntry> finalEntries;
            cancelTimeOut();
            finalEntries = this.mBaseRecipientAdapter.constructEntryList(entryMap, nonAggregatedEntries);
            if (remainingDirectoryLimit == 0 && finalEntries.size() == 0) {
                BaseRecipientAdapter.putOneEntry(getNoMatchesEntry(), true, entryMap, nonAggregatedEntries, existingDestinations);
                finalEntries = this.mBaseRecipientAdapter.constructEntryList(entryMap, nonAggregatedEntries);
                this.mBaseRecipientAdapter.updateEntries(finalEntries);
                this.mTimeoutHandler.sendMessageDelayed(this.mTimeoutHandler.obtainMessage(1), 3000);
            }
        }
    }

    private void cancelTimeOut() {
        this.mTimeoutHandler.removeMessages(1);
    }

    private BaseRecipientAdapter.TemporaryEntry getNoMatchesEntry() {
        // Empty strings plus contact id -9999, the value the timeout handler matches.
        return new BaseRecipientAdapter.TemporaryEntry("", "", 1, "", -9999, 0, "", 0, false);
    }

    public void onSearchStart() {
        if (this.mSearchingObserver != null) {
            this.mSearchingObserver.onSearchStart();
        }
    }

    public void onSearchFinish() {
        if (this.mSearchingObserver != null) {
            this.mSearchingObserver.onSearchFinish();
        }
    }

    public void registerSearchingObserver(SearchingObserver observer) {
        this.mSearchingObserver = observer;
    }
}
