package com.android.mail.adapter;

/** One row of the folder drawer. */
public class DrawerItem {
}
