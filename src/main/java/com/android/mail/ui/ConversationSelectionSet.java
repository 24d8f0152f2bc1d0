/*
 * Tracks selected conversations keyed by id, in insertion order, and tells registered observers
 * when the set becomes populated, changes or empties. The map changes under the object's lock,
 * while observer callbacks run outside it on a copied observer list, so an observer may call back
 * into the set. A putAll made while selectAll is calling its observers sends no notification of
 * its own; selectAll sends one after they all finish.
 */
package com.android.mail.ui;

import com.android.mail.providers.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The conversations selected in a list, by id, with observers told of each change. */
public class ConversationSelectionSet {
    private final Map<Long, Conversation> mInternalMap = new LinkedHashMap<>();
    private final List<ConversationSetObserver> mObservers = new ArrayList<>();
    /**
     * True only while selectAll is calling onSelectAll on the observers.
     */
    private boolean mIsSelectingAll = false;

    public synchronized void addObserver(ConversationSetObserver observer) {
        // Adding the same observer twice is ignored, so it is never notified twice.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public synchronized void removeObserver(ConversationSetObserver observer) {
        mObservers.remove(observer);
    }

    private List<ConversationSetObserver> observers() {
        synchronized (this) {
            // A snapshot, so observers can add or remove themselves during notification without
            // disturbing the loop.
            return new ArrayList<>(mObservers);
        }
    }

    private void notifyChanged(boolean wasEmpty) {
        boolean isEmpty = isEmpty();
        for (ConversationSetObserver observer : observers()) {
            // Three outcomes: emptied gives onSetEmpty then onSetChanged; non-empty gives
            // onSetChanged, preceded by onSetPopulated if it was empty before; empty before and
            // after sends nothing.
            if (isEmpty && !wasEmpty) {
                observer.onSetEmpty();
                observer.onSetChanged(this);
            } else if (!isEmpty) {
                if (wasEmpty) {
                    observer.onSetPopulated(this);
                }
                observer.onSetChanged(this);
            }
        }
    }

    public synchronized int size() {
        return mInternalMap.size();
    }

    public synchronized boolean isEmpty() {
        return mInternalMap.isEmpty();
    }

    /** Selection mode (the contextual action bar) lasts while anything is selected. */
    public boolean isCabMode() {
        return !isEmpty();
    }

    public synchronized boolean contains(Conversation conversation) {
        return conversation != null && mInternalMap.containsKey(conversation.id);
    }

    public synchronized Collection<Conversation> values() {
        return new ArrayList<>(mInternalMap.values());
    }

    /** The number of messages selected: an aggregated item counts all its members. */
    public synchronized int countMember() {
        int count = 0;
        for (Conversation conversation : mInternalMap.values()) {
            // Math.max counts a plain conversation with 0 members as 1; e.g. one plain item and
            // one with 3 members give 1 + 3 = 4.
            count += Math.max(1, conversation.aggregationMemberCount);
        }
        return count;
    }

    public void put(Conversation conversation) {
        put(conversation.id, conversation);
    }

    public void put(long id, Conversation conversation) {
        // Emptiness is read before the change so notifyChanged can tell a first item from a later
        // one.
        boolean wasEmpty = isEmpty();
        synchronized (this) {
            mInternalMap.put(id, conversation);
        }
        notifyChanged(wasEmpty);
    }

    public void putAll(ConversationSelectionSet other) {
        // A null set or merging the set into itself returns without notifying.
        if (other == null || other == this) {
            return;
        }
        boolean wasEmpty = isEmpty();
        Collection<Conversation> values = other.values();
        synchronized (this) {
            for (Conversation conversation : values) {
                mInternalMap.put(conversation.id, conversation);
            }
        }
        if (!mIsSelectingAll) {
            notifyChanged(wasEmpty);
        }
    }

    public void remove(long id) {
        boolean wasEmpty = isEmpty();
        synchronized (this) {
            if (mInternalMap.remove(id) == null) {
                // An unknown id changes nothing and sends no notification.
                return;
            }
        }
        notifyChanged(wasEmpty);
    }

    public void toggle(Conversation conversation) {
        if (contains(conversation)) {
            remove(conversation.id);
        } else {
            put(conversation);
        }
    }

    /** Replaces a selected conversation by a newer copy of it. */
    public synchronized void update(Conversation conversation) {
        // Only ids already selected are replaced, and no observer is notified, since membership is
        // unchanged.
        if (mInternalMap.containsKey(conversation.id)) {
            mInternalMap.put(conversation.id, conversation);
        }
    }

    public void clear() {
        boolean wasEmpty = isEmpty();
        synchronized (this) {
            mInternalMap.clear();
        }
        notifyChanged(wasEmpty);
    }

    /**
     * Asks the observers to select every item they show, then tells them of the change: onSelectAll first, then
     * onSetChanged, as VipSelectionSet does.
     */
    public void selectAll() {
        boolean wasEmpty = isEmpty();
        mIsSelectingAll = true;
        for (ConversationSetObserver observer : observers()) {
            observer.onSelectAll(this);
        }
        mIsSelectingAll = false;
        notifyChanged(wasEmpty);
    }

    public void deselectAll() {
        boolean wasEmpty = isEmpty();
        synchronized (this) {
            mInternalMap.clear();
        }
        for (ConversationSetObserver observer : observers()) {
            observer.onDeselectAll(this);
        }
        notifyChanged(wasEmpty);
    }
}
