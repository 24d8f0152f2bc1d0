package com.android.mail.ui;

import android.app.Fragment;

/** Base of the fragments that show one conversation. */
public abstract class AbstractConversationViewFragment extends Fragment {
}
