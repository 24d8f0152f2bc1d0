/*
 * Holds the conversations an action applies to and an integer action id, while subclasses supply
 * performAction to run it. The constructor drops null entries and keeps an immutable copy of the
 * rest. A null target gives an empty list instead.
 */
package com.android.mail.ui;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Conversation;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents an action that may or may not initiate an operation.
 */
public abstract class DestructiveAction {
    private final List<Conversation> mTarget;
    private final int mActionId;

    public DestructiveAction(final int actionId, final Collection<Conversation> target) {
        super();

        if (target == null) {
            mTarget = new ArrayList<Conversation>();
        } else {
            Collection<Conversation> conversationList = target.stream().
                    filter((onlyTarget) -> onlyTarget != null).collect(Collectors.toList());
            // Sizes differ only when nulls were filtered out, e.g. three entries with one null
            // leave two conversations and log one warning.
            if (conversationList.size() != target.size()) {
                LogUtils.warn("DestructiveAction", "null exists in target");
            }
            mTarget = ImmutableList.copyOf(conversationList);
        }
        mActionId = actionId;
    }

    public int getActionId() {
        return mActionId;
    }

    public List<Conversation> getConversationList() {
        return mTarget;
    }

    public abstract void performAction();
}
