package com.android.mail.browse;

/** A list item that can be checked in selection mode. */
public interface ToggleableItem {
    /** Toggles the checked state; returns whether the item is now checked. */
    boolean toggleSelectedState();

    boolean toggleSelectedStateOrBeginDrag();
}
