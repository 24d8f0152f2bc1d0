/*
 * Callbacks sent by QuickResponseSelectionSet: a general change plus populated, emptied,
 * select-all and unselect-all events; only the emptied and unselect-all callbacks receive no set.
 */
package com.huawei.email.activity.setup;

public interface QuickResponseSelectionSetObserver {
    public void onSetChanged(QuickResponseSelectionSet newSet);

    public void onSetPopulated(QuickResponseSelectionSet newSet);

    public void onSetEmpty();

    public void onSelectAll(QuickResponseSelectionSet newSet);

    public void onUnselectAll();
}
