/*
 * Serves ViewPager pages as framework fragments, filing live ones by position in mFragments.
 * instantiateItem returns a filed fragment, else reuses one from mRecycled through refreshData,
 * else creates one with getItem and queues its add. destroyItem unfiles the page, then either
 * parks its fragment in mRecycled or saves its state by position and queues its removal. Adds and
 * removes share one lazily begun transaction that finishUpdate commits, so the pager's usual
 * instantiate/destroy/finish order must hold. saveState and restoreState carry saved states and
 * attached fragments across recreation.
 */
package com.android.mail.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.android.mail.providers.Conversation;

import java.util.ArrayList;

/**
 * PagerAdapter of (framework) fragments, one per page. Pages that go away are removed, and their
 * saved state kept when enabled so a returning page gets it back. Fragments still attached are
 * kept by position and can be looked up.
 */
public abstract class FragmentStatePagerAdapter2 extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final boolean mEnableSavedStates;
    /**
     * Position to live fragment, one entry per position; destroyItem removes by value, so a
     * fragment that notifyDataSetChanged filed under a new position is still found.
     */
    private final SparseArrayCompat<Fragment> mFragments = new SparseArrayCompat<>();
    /**
     * Indexed by position with null gaps; destroyItem pads it with nulls up to the position it
     * writes.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    /**
     * Begun on first need, then committed and cleared in finishUpdate; null means nothing is
     * pending.
     */
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;
    /** Fragments of pages that went away, kept for reuse while isNeedDestroy() is false. */
    private final ArrayList<Fragment> mRecycled = new ArrayList<>();

    public FragmentStatePagerAdapter2(FragmentManager fm, boolean enableSavedStates) {
        mFragmentManager = fm;
        mEnableSavedStates = enableSavedStates;
    }

    /** The fragment of a page. */
    public abstract Fragment getItem(int position);

    /** Shows another page's content in a kept fragment (see isNeedDestroy). */
    public abstract void refreshData(Fragment fragment, int position);

    /** Whether pages that go away lose their fragment; when not, the fragment is kept for reuse. */
    public abstract boolean isNeedDestroy();

    public abstract int getConversationPosition(Conversation conversation);

    public abstract Conversation getInitialConversation();

    /** Shows or hides a fragment's menu and user visibility. */
    public void setItemVisible(Fragment item, boolean visible) {
        item.setMenuVisibility(visible);
        item.setUserVisibleHint(visible);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page still filed under this position keeps its fragment, and no transaction is needed.
        Fragment existing = mFragments.get(position);
        if (existing != null) {
            return existing;
        }
        // A parked fragment is reused without a transaction because destroyItem returned before
        // removing it from the manager; it gets no saved state, only the new page's data through
        // refreshData.
        if (!mRecycled.isEmpty()) {
            Fragment reused = mRecycled.remove(mRecycled.size() - 1);
            refreshData(reused, position);
            mFragments.put(position, reused);
            return reused;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        // Saved state can only be set before the fragment is added; a position past the list's end
        // or a null slot means the page starts fresh.
        if (mEnableSavedStates && position < mSavedState.size()) {
            Fragment.SavedState state = mSavedState.get(position);
            if (state != null) {
                fragment.setInitialSavedState(state);
            }
        }
        // New pages start hidden (no menu, not user-visible) until setPrimaryItem picks one.
        if (fragment != mCurrentPrimaryItem) {
            setItemVisible(fragment, false);
        }
        mFragments.put(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        int index = mFragments.indexOfValue(fragment);
        if (index >= 0) {
            mFragments.removeAt(index);
        }
        // The fragment stays added to the manager but hidden, parked for instantiateItem to reuse.
        if (!isNeedDestroy()) {
            setItemVisible(fragment, false);
            mRecycled.add(fragment);
            return;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Example: destroying position 3 with an empty list adds four nulls and then fills slot 3.
        // A fragment no longer added gets null, since the manager only saves state of added
        // fragments.
        if (mEnableSavedStates && position >= 0) {
            while (mSavedState.size() <= position) {
                mSavedState.add(null);
            }
            mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                setItemVisible(mCurrentPrimaryItem, false);
            }
            if (fragment != null) {
                setItemVisible(fragment, true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Applies the queued adds and removes at once, so fragment views exist before the
            // pager matches them in isViewFromObject, and does not throw when the activity state
            // is already saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Fragments moved to other positions are filed again under their new position.
        SparseArrayCompat<Fragment> moved = new SparseArrayCompat<>(mFragments.size());
        // Example: fragments at 2 and 5, where getItemPosition returns POSITION_UNCHANGED for the
        // first and 4 for the second, end up at 2 and 4; POSITION_NONE drops a fragment from the
        // map, and if two land on one position the later one wins.
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.valueAt(i);
            int pos = getItemPosition(f);
            pos = pos == POSITION_UNCHANGED ? mFragments.keyAt(i) : pos;
            if (pos != POSITION_NONE) {
                moved.put(pos, f);
            }
        }
        // Building into a second map first keeps a moved fragment from overwriting one that has
        // not yet been read.
        mFragments.clear();
        for (int i = 0; i < moved.size(); i++) {
            mFragments.put(moved.keyAt(i), moved.valueAt(i));
        }
        super.notifyDataSetChanged();
    }

    public Fragment getFragmentAt(int position) {
        return mFragments.get(position);
    }

    public SparseArrayCompat<Fragment> getCachedFragments() {
        return mFragments;
    }

    public Fragment getCurrentPrimaryItem() {
        return mCurrentPrimaryItem;
    }

    public boolean isCurrentPrimaryItem(Fragment fragment) {
        return fragment != null && fragment == mCurrentPrimaryItem;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Keys are "states" for the saved-state array and "f" plus the position for each fragment,
        // which restoreState parses back.
        if (mEnableSavedStates && !mSavedState.isEmpty()) {
            state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[0]));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.valueAt(i);
            // Fragments not added are skipped, since putFragment needs a fragment the manager
            // holds.
            if (f.isAdded()) {
                mFragmentManager.putFragment(state, "f" + mFragments.keyAt(i), f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        // Both are cleared first so entries from before the restore do not mix with the restored
        // ones; mRecycled is left untouched.
        mSavedState.clear();
        mFragments.clear();
        Parcelable[] states = bundle.getParcelableArray("states");
        if (states != null) {
            for (Parcelable p : states) {
                mSavedState.add((Fragment.SavedState) p);
            }
        }
        // Each "f<position>" key gives back the fragment the manager restored, filed hidden until
        // setPrimaryItem runs; a key whose fragment the manager no longer has is skipped.
        for (String key : bundle.keySet()) {
            if (key.startsWith("f")) {
                Fragment f = mFragmentManager.getFragment(bundle, key);
                if (f != null) {
                    setItemVisible(f, false);
                    mFragments.put(Integer.parseInt(key.substring(1)), f);
                }
            }
        }
    }
}
