package com.huawei.email.activity.vip;

/**
 * Callbacks from VipSelectionSet, usually delivered while its lock is held. onSetChanged can fire
 * even when no id was actually added.
 */
public interface VipSelectionSetObserver {
    /**
     * Called when the set becomes empty.
     */
    void onSetEmpty();

    /**
     * Called when the set contains something. The specific IDs included are not
     * specified.
     */
    void onSetPopulated(VipSelectionSet set);

    /**
     * Called when the selection changed.
     */
    void onSetChanged(VipSelectionSet set);

    /**
     * Called when select all in the list.
     */
    void onSelectAll(VipSelectionSet set);

    /**
     * Called when unselect all in the list.
     */
    void onUnselectAll();
}
