/*
 * Looks up views by id for a View or an Activity: getView casts the result to the caller's type
 * and throws when the id is absent, while setVisibilitySafe just skips a missing view.
 */
package com.android.email.activity;

import android.app.Activity;
import android.view.View;

/**
 * View look-up helpers that fail loudly when a layout lacks a required view.
 */
public final class UiUtilities {
    private UiUtilities() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        // The cast is unchecked: a view of the wrong type fails with ClassCastException where the
        // caller assigns it, not here.
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int viewId) {
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    private static View checkView(View view, int viewId) {
        if (view == null) {
            throw new IllegalArgumentException("View doesn't exist: 0x" + Integer.toHexString(viewId));
        }
        return view;
    }

    public static void setVisibilitySafe(Activity parent, int viewId, int visibility) {
        View view = parent.findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
