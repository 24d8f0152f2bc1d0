package com.android.mail.group.ui;

import android.app.DialogFragment;

/** Lets the user pick members of a group. */
public class GroupMemberSelectDialog extends DialogFragment {
}
