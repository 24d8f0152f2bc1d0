package com.android.mail.utils;

import androidx.viewpager.widget.PagerAdapter;

/** PagerAdapter of fragments that saves the state of pages that go away. */
public abstract class FragmentStatePagerAdapter2 extends PagerAdapter {
}
