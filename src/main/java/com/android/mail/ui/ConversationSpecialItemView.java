package com.android.mail.ui;

import android.app.LoaderManager;
import android.os.Bundle;

import com.android.mail.browse.ConversationCursor;
import com.android.mail.providers.Folder;

/**
 * An interface that views that appear inline with the conversation list must
 * implement.
 */
public interface ConversationSpecialItemView {
    /**
     * Return <code>true</code> if this view should appear in the current list view, or may
     * become available soon. Return <code>false</code> if, for some positive reason,
     * this view should never appear.
     */
    public boolean getShouldDisplayInList(int position);

    /**
     * Provide a reference to the current list's adapter. If this view needs to
     * adjust the height of its own header, it can do so by adjusting the
     * corresponding entry in the adapter.
     */
    public void setAdapter(AnimatedAdapter adapter);

    /**
     * The view is about to be rendered
     */
    public void onGetView();

    /**
     * Return <code>true</code> if the view is a list item, <code>false</code> otherwise.
     * The user can't interact with non-list items views.
     */
    public boolean acceptsUserTaps();

    /**
     * Called before the fragment has been initialized.
     */
    public void bindFragment(LoaderManager loaderManager, Bundle savedState);

    /**
     * Called when a conversation is selected.
     */
    public void onConversationSelected();

    /**
     * Called when Cab mode starts, and this View should hide.
     */
    public void onCabModeEntered();

    /**
     * Called when Cab mode ends, and this View can re-display.
     */
    public void onCabModeExited();

    /**
     * Called when the visibility of the conversation list changes.
     */
    public void onConversationListVisibilityChanged(boolean visible);

    /**
     * Called when the current category, account, or conversation list item
     * cursor changes.
     */
    public void onUpdate(final Folder folder, final ConversationCursor cursor);
}
