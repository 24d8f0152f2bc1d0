/*
 * Tracks the set of selected quick-response ids, notifies registered observers about changes, and
 * can be passed through a Parcel as an array of ids. Each method that changes the set copies the
 * observer list under mLock and then sends onSetChanged plus a transition callback where one
 * applies. onSetPopulated means the set went from empty to non-empty, and onSetEmpty means a
 * removal emptied it. The bulk toggles send onSelectAll or onUnselectAll. toggle is the entry
 * point for a single id and switches it between added and removed.
 */
package com.huawei.email.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.baseutils.LogUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class QuickResponseSelectionSet implements Parcelable {
    /**
     * Package-private observer list; it is changed under mLock by addObserver and removeObserver,
     * and dispatch walks a copy, so an observer can register or unregister during a callback
     * without disturbing the loop in progress.
     */
    final ArrayList<QuickResponseSelectionSetObserver> mObservers = new ArrayList<>();
    /**
     * Guards both the id set and the observer list; Java monitors are reentrant, so the dispatch
     * helpers can lock again while the calling method already holds the lock.
     */
    private final Object mLock = new Object();

    /**
     * Duplicate ids collapse, so an id added twice is still counted once.
     */
    private final HashSet<Long> mInternalSet = new HashSet<>();

    public QuickResponseSelectionSet() {
        super();
    }

    /**
     * Each element is cast to Long, so the parcel must hold only Long values, which is what
     * writeToParcel writes. Ids go through add, but no observer can be registered yet, so no
     * callbacks fire; a null array leaves the set empty.
     */
    private QuickResponseSelectionSet(Parcel p, ClassLoader classLoader) {
        LogUtils.d("QuickResponseSelectionSet", "QuickResponseSelectionSet->constructor start");
        // readArray always yields an Object[], so the elements are cast one by one
        Object[] ids = p.readArray(classLoader);
        if (ids == null) {
            LogUtils.w("QuickResponseSelectionSet", "QuickResponseSelectionSet-> ids is null");
        } else {
            for (Object id : ids) {
                add((Long) id);
            }
        }
    }

    public void addObserver(QuickResponseSelectionSetObserver obs) {
        synchronized (mLock) {
            LogUtils.d("QuickResponseSelectionSet", "addObserver->" + obs.getClass());
            mObservers.add(obs);
        }
    }

    public void removeObserver(QuickResponseSelectionSetObserver obs) {
        synchronized (mLock) {
            LogUtils.d("QuickResponseSelectionSet", "removeObserver->" + obs.getClass());
            mObservers.remove(obs);
        }
    }

    /**
     * The loader-taking variant passes its loader on to readArray, while the plain variant passes
     * null.
     */
    public static final ClassLoaderCreator<QuickResponseSelectionSet> CREATOR = new ClassLoaderCreator<QuickResponseSelectionSet>() {

        @Override
        public QuickResponseSelectionSet createFromParcel(Parcel source) {
            return new QuickResponseSelectionSet(source, null);
        }

        @Override
        public QuickResponseSelectionSet createFromParcel(Parcel source, ClassLoader loader) {
            return new QuickResponseSelectionSet(source, loader);
        }

        @Override
        public QuickResponseSelectionSet[] newArray(int size) {
            return new QuickResponseSelectionSet[size];
        }
    };

    /**
     * Emptiness is checked before the insert, so onSetPopulated fires only for the first id. For
     * example, adding 7 to {} sends onSetChanged then onSetPopulated, and adding 7 again sends
     * only onSetChanged.
     */
    private void add(Long id) {
        synchronized (mLock) {
            boolean empty = mInternalSet.isEmpty();
            mInternalSet.add(id);
            final ArrayList<QuickResponseSelectionSetObserver> observers =
                    Lists.newArrayList(mObservers);
            dispatchOnChange(observers);
            // if we were empty, and now we're not, notify
            if (empty) {
                dispatchOnBecomeUnempty(observers);
            }
        }
    }

    /**
     * Each dispatch helper walks the snapshot it is given and calls the same callback on every
     * observer in order.
     */
    private void dispatchOnBecomeUnempty(ArrayList<QuickResponseSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (final QuickResponseSelectionSetObserver observer : observers) {
                observer.onSetPopulated(this);
            }
        }
    }

    private void dispatchOnChange(ArrayList<QuickResponseSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (final QuickResponseSelectionSetObserver observer : observers) {
                observer.onSetChanged(this);
            }
        }
    }

    private void dispatchOnEmpty(ArrayList<QuickResponseSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (final QuickResponseSelectionSetObserver observer : observers) {
                observer.onSetEmpty();
            }
        }
    }

    private void dispatchOnSelectAll(ArrayList<QuickResponseSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (final QuickResponseSelectionSetObserver observer : observers) {
                observer.onSelectAll(this);
            }
        }
    }

    private void dispatchOnUnselectAll(ArrayList<QuickResponseSelectionSetObserver> observers) {
        synchronized (mLock) {
            for (final QuickResponseSelectionSetObserver observer : observers) {
                observer.onUnselectAll();
            }
        }
    }

    /**
     * Sends a single id through removeAll, so both paths follow one notification rule.
     */
    private void remove(Long id) {
        synchronized (mLock) {
            removeAll(Collections.singleton(id));
        }
    }

    /**
     * onSetChanged fires even when none of the ids were present, and onSetEmpty fires only when
     * this call emptied a set that had ids. For example, removing {3} from {3} sends both, and
     * removing {4} from {} sends only onSetChanged.
     */
    private void removeAll(Collection<Long> ids) {
        synchronized (mLock) {
            boolean wasNotEmpty = !mInternalSet.isEmpty();
            for (Long id : ids) {
                mInternalSet.remove(id);
            }
            final ArrayList<QuickResponseSelectionSetObserver> observers =
                    Lists.newArrayList(mObservers);
            dispatchOnChange(observers);
            if (mInternalSet.isEmpty() && wasNotEmpty) {
                dispatchOnEmpty(observers);
            }
        }
    }

    boolean containsId(Long id) {
        synchronized (mLock) {
            return mInternalSet.contains(id);
        }
    }

    /**
     * Unlike removeAll, clearing an already empty set sends no callbacks at all; the isEmpty test
     * after clear is always true, so only wasNotEmpty decides.
     */
    public void clear() {
        synchronized (mLock) {
            boolean wasNotEmpty = !mInternalSet.isEmpty();
            mInternalSet.clear();
            if (mInternalSet.isEmpty() && wasNotEmpty) {
                final ArrayList<QuickResponseSelectionSetObserver> observers =
                        Lists.newArrayList(mObservers);
                dispatchOnChange(observers);
                dispatchOnEmpty(observers);
            }
        }
    }

    /**
     * Callbacks run after this method's own lock is released, and the dispatch helpers take it
     * again for each call. onSetPopulated fires whenever this set was empty beforehand, even if
     * the merged set added nothing; for example, merging {} into {} still sends onSetChanged and
     * onSetPopulated.
     */
    public void putAll(QuickResponseSelectionSet quickResponseSelectionSet) {
        if (quickResponseSelectionSet == null) {
            LogUtils.w("QuickResponseSelectionSet", "putAll->a new set is null");
        } else {
            boolean empty;
            ArrayList<QuickResponseSelectionSetObserver> observers;
            LogUtils.d("QuickResponseSelectionSet", "putAll->");
            synchronized (mLock) {
                empty = mInternalSet.isEmpty();
                mInternalSet.addAll(quickResponseSelectionSet.mInternalSet);
                observers = Lists.newArrayList(mObservers);
            }
            dispatchOnChange(observers);
            if (empty) {
                dispatchOnBecomeUnempty(observers);
            }
        }
    }

    /**
     * Leaves the id set untouched and only signals observers, first with onSelectAll and then with
     * onSetChanged.
     */
    void toggleSelectAll() {
        synchronized (mLock) {
            LogUtils.d("QuickResponseSelectionSet", "toggleSelectAll");
            final ArrayList<QuickResponseSelectionSetObserver> observers =
                    Lists.newArrayList(mObservers);
            dispatchOnSelectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * Leaves the id set untouched and only signals observers, first with onUnselectAll and then
     * with onSetChanged.
     */
    void toggleUnselectAll() {
        synchronized (mLock) {
            LogUtils.d("QuickResponseSelectionSet", "toggleUnselectAll");
            final ArrayList<QuickResponseSelectionSetObserver> observers =
                    Lists.newArrayList(mObservers);
            dispatchOnUnselectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * An absent id is added and a present one removed, with the callbacks described at add and
     * removeAll; for example, toggling 5 twice on an empty set sends onSetPopulated and then
     * onSetEmpty.
     */
    public void toggle(Long id) {
        if (containsId(id)) {
            LogUtils.d("QuickResponseSelectionSet", "toggle->#" + id + ", removed");
            remove(id);
        } else {
            LogUtils.d("QuickResponseSelectionSet", "toggle->#" + id + ", added");
            add(id);
        }
    }

    /**
     * Adds every id in the given set, which must not be null, then sends onSelectAll and
     * onSetChanged; unlike add, it never sends onSetPopulated, even when this set was empty
     * before.
     */
    public void toggleSelectAll(HashSet<Long> set) {
        synchronized (mLock) {
            mInternalSet.addAll(set);
            final ArrayList<QuickResponseSelectionSetObserver> observers =
                    Lists.newArrayList(mObservers);
            dispatchOnSelectAll(observers);
            dispatchOnChange(observers);
        }
    }

    /**
     * Returns a copy, so a caller cannot change the selection without going through the methods
     * that notify observers.
     */
    public HashSet<Long> getInternalSet() {
        synchronized (mLock) {
            return new HashSet<>(mInternalSet);
        }
    }

    public int size() {
        synchronized (mLock) {
            return mInternalSet.size();
        }
    }

    public boolean isEmpty() {
        synchronized (mLock) {
            return mInternalSet.isEmpty();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ids as an Object array of Long values for the private constructor to read back;
     * the order follows HashSet iteration.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (mLock) {
            dest.writeArray(mInternalSet.toArray());
        }
    }

}
