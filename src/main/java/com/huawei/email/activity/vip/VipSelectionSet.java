/*
 * Holds the ids of the selected VIPs and tells registered observers when the selection changes.
 * Inside this class, every read and write of the id set and the observer list happens under mLock.
 * Each notifying path copies the observer list before dispatching, so an observer added or removed
 * during a callback does not change the current round. onSetPopulated fires when the set goes from
 * empty to non-empty and onSetEmpty on the reverse, each right after onSetChanged. The ids also
 * travel through a Parcel as an array of Longs.
 */
package com.huawei.email.activity.vip;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class VipSelectionSet implements Parcelable {
    private static final String TAG = "VipSelectionSet";

    /**
     * Package-visible; inside this class it is only touched under mLock.
     */
    final ArrayList<VipSelectionSetObserver> mObservers =
        new ArrayList<VipSelectionSetObserver>();

    private final HashSet<Long> mInternalSet = new HashSet<Long>();
    /**
     * Guards mInternalSet and mObservers. Java monitors are reentrant, so the dispatch helpers can
     * lock again while their caller already holds the lock.
     */
    private final Object mLock = new Object();

    VipSelectionSet() {
    }

    public void addObserver(VipSelectionSetObserver observer) {
        synchronized (mLock) {
            LogUtils.debug(TAG, "addObserver->" + observer.getClass());
            mObservers.add(observer);
        }
    }

    public void removeObserver(VipSelectionSetObserver observer) {
        synchronized (mLock) {
            LogUtils.debug(TAG,"removeObserver->" + observer.getClass());
            mObservers.remove(observer);
        }
    }

    /**
     * An id that is present is removed, otherwise it is added. Toggling 5 twice on an empty set
     * fires onSetPopulated and then onSetEmpty, each after onSetChanged.
     */
    public void toggle(Long id) {
        if (containsId(id)) {
            LogUtils.debug(TAG,"toggle->#" + id + ", removed");
            remove(id);
        } else {
            LogUtils.debug(TAG,"toggle->#" + id + ", added");
            add(id);
        }
    }

    /**
     * Leaves the ids unchanged; observers only get onSelectAll and then onSetChanged. doSelectAll
     * is the variant that also fills the set.
     */
    public void toggleSelectAll() {
        synchronized (mLock) {
            LogUtils.debug(TAG,"toggleSelectAll");
            final ArrayList<VipSelectionSetObserver> observers = Lists
                .newArrayList(mObservers);
            dispatchOnSelectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * Also leaves the ids untouched; observers get onUnselectAll, then onSetChanged.
     */
    public void toggleUnselectAll() {
        synchronized (mLock) {
            LogUtils.debug(TAG,"toggleUnselectAll");
            final ArrayList<VipSelectionSetObserver> observers = Lists
                .newArrayList(mObservers);
            dispatchOnUnselectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * A null argument only logs a warning. Unlike add, the observers are called after mLock is
     * released, though each dispatch helper takes the lock again.
     */
    public void putAll(VipSelectionSet newSet) {
        if (newSet == null) {
            LogUtils.warn(TAG,"putAll->a new set is null");
            return;
        }
        LogUtils.debug(TAG,"putAll->");
        boolean wasEmpty;
        ArrayList<VipSelectionSetObserver> observers;
        synchronized (mLock) {
            // Captured under the lock, so onSetPopulated fires only when this set was empty before
            // the merge.
            wasEmpty = mInternalSet.isEmpty();
            mInternalSet.addAll(newSet.mInternalSet);
            observers = Lists.newArrayList(mObservers);
        }
        dispatchOnChange(observers);
        if (wasEmpty) {
            dispatchOnBecomeUnempty(observers);
        }
    }

    /**
     * Adding an id that is already present still fires onSetChanged; onSetPopulated fires only for
     * the first id added.
     */
    private void add(Long id) {
        synchronized (mLock) {
            final boolean wasEmpty = mInternalSet.isEmpty();
            mInternalSet.add(id);
            final ArrayList<VipSelectionSetObserver> observers = Lists
                .newArrayList(mObservers);
            dispatchOnChange(observers);
            if (wasEmpty) {
                dispatchOnBecomeUnempty(observers);
            }
        }
    }

    /**
     * Merges the given ids, then fires onSelectAll and onSetChanged; onSetPopulated is never fired
     * here, even when the set was empty.
     */
    public void doSelectAll(HashSet<Long> set) {
        synchronized (mLock) {
            mInternalSet.addAll(set);
            final ArrayList<VipSelectionSetObserver> observers = Lists
                .newArrayList(mObservers);
            dispatchOnSelectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * Each dispatch helper walks the snapshot its caller passed in, not the live observer list.
     */
    private void dispatchOnBecomeUnempty(
        ArrayList<VipSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (VipSelectionSetObserver obs : observers) {
                obs.onSetPopulated(this);
            }
        }
    }

    private void dispatchOnChange(ArrayList<VipSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (VipSelectionSetObserver obs : observers) {
                obs.onSetChanged(this);
            }
        }
    }

    private void dispatchOnEmpty(ArrayList<VipSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (VipSelectionSetObserver obs : observers) {
                obs.onSetEmpty();
            }
        }
    }

    private void dispatchOnSelectAll(
        ArrayList<VipSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (VipSelectionSetObserver obs : observers) {
                obs.onSelectAll(this);
            }
        }
    }

    private void dispatchOnUnselectAll(
        ArrayList<VipSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (VipSelectionSetObserver obs : observers) {
                obs.onUnselectAll();
            }
        }
    }

    /**
     * Goes through removeAll so that single and bulk removals share the same empty-transition
     * logic.
     */
    private void remove(Long id) {
        synchronized (mLock) {
            removeAll(Collections.singleton(id));
        }
    }

    private void removeAll(Collection<Long> col) {
        synchronized (mLock) {
            // True when the set had entries beforehand, so onSetEmpty fires only on a move from
            // non-empty to empty. Removing an id from an already empty set fires only
            // onSetChanged.
            final boolean wasEmpty = !mInternalSet.isEmpty();
            for (Long id : col) {
                mInternalSet.remove(id);
            }
            final ArrayList<VipSelectionSetObserver> observers = Lists
                .newArrayList(mObservers);
            dispatchOnChange(observers);
            if (mInternalSet.isEmpty() && wasEmpty) {
                dispatchOnEmpty(observers);
            }
        }
    }

    public void clear() {
        synchronized (mLock) {
            // Clearing an already empty set notifies nobody; otherwise observers get onSetChanged
            // and then onSetEmpty.
            final boolean wasEmpty = !mInternalSet.isEmpty();
            mInternalSet.clear();
            if (mInternalSet.isEmpty() && wasEmpty) {
                final ArrayList<VipSelectionSetObserver> observers = Lists
                    .newArrayList(mObservers);
                dispatchOnChange(observers);
                dispatchOnEmpty(observers);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate over it or change it without holding mLock or
     * altering the selection.
     */
    public HashSet<Long> getInternalSet() {
        synchronized (mLock) {
            return new HashSet<Long>(mInternalSet);
        }
    }

    public boolean containsId(Long id) {
        synchronized (mLock) {
            return mInternalSet.contains(id);
        }
    }

    public boolean isEmpty() {
        synchronized (mLock) {
            return mInternalSet.isEmpty();
        }
    }

    public int size() {
        synchronized (mLock) {
            return mInternalSet.size();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (mLock) {
            // Writes the ids as an Object array of Longs in HashSet iteration order; the private
            // Parcel constructor reads them back.
            dest.writeArray(mInternalSet.toArray());
        }
    }

    /**
     * The ClassLoader variant passes the loader on to readArray, and the plain variant passes
     * null.
     */
    public static final ClassLoaderCreator<VipSelectionSet> CREATOR =
        new ClassLoaderCreator<VipSelectionSet>() {
            @Override
            public VipSelectionSet createFromParcel(Parcel source) {
                return new VipSelectionSet(source, null);
            }

            @Override
            public VipSelectionSet createFromParcel(Parcel source,
                ClassLoader classLoader) {
                return new VipSelectionSet(source, classLoader);
            }

            @Override
            public VipSelectionSet[] newArray(int size) {
                return new VipSelectionSet[size];
            }
        };

    /**
     * Field initializers run before this body, so mObservers is still empty and the add calls
     * below notify nobody.
     */
    private VipSelectionSet(Parcel in, ClassLoader loader) {
        // Parcel.readArray always returns an Object[], so cast each element
        Object[] set = in.readArray(loader);
        for (Object l : set) {
            this.add((Long) l);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
