package com.android.mail.browse;

/** A list item that can be checked in selection mode. */
public interface ToggleableItem {
}
