package com.android.mail.adapter;

/** One row of a folder list; adapters tell the row types apart by it. */
public class DrawerItem {
}
