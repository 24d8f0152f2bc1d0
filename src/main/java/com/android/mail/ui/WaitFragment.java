package com.android.mail.ui;

import android.app.Fragment;

/** Shown while accounts load. */
public class WaitFragment extends Fragment {
}
