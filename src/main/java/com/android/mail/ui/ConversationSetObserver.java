package com.android.mail.ui;

/**
 * An observer of selected conversations.
 */
public interface ConversationSetObserver {

    /**
     * Called when the set has become populated.
     */
    void onSetPopulated(ConversationSelectionSet set);

    /**
     * Called when the set contents have changed, and the set is now empty.
     */
    void onSetEmpty();

    /**
     * Called when the set contents have changed; once the set is empty, after onSetEmpty.
     * Note that this may be called in response to both one item being checked
     * or unchecked (where the set ends up with the same contents that it had
     * before the operation).
     */
    void onSetChanged(ConversationSelectionSet set);

    /**
     * Called when every conversation has been selected at once.
     */
    void onSelectAll(ConversationSelectionSet confSet);

    /**
     * Called when all selections are cleared at once.
     */
    void onDeselectAll(ConversationSelectionSet confSet);
}
