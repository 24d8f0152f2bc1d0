/*
 * Holds one parsed IMAP list and gives access to its elements by index or by key. Only
 * getElementOrNone and getKeyedElementOrNull return null; the typed getters fall back to EMPTY or
 * ImapString.EMPTY when the index is out of range or the element has the other type. Callers can
 * therefore chain calls such as getListOrEmpty(1).contains(...) without null checks.
 */
package com.android.email.mail.store.imap;

import java.util.ArrayList;

/** A parenthesized (or bracketed) list of elements. */
public class ImapList extends ImapElement {
    /**
     * One instance shared by every caller that gets an empty list result.
     */
    public static final ImapList EMPTY = new ImapList();

    private final ArrayList<ImapElement> mList = new ArrayList<ImapElement>();

    /**
     * Package-private, so only code in this package fills a list.
     */
    void add(ImapElement e) {
        mList.add(e);
    }

    @Override
    public final boolean isList() {
        return true;
    }

    @Override
    public final boolean isString() {
        return false;
    }

    public final int size() {
        return mList.size();
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    public final ImapElement getElementOrNone(int index) {
        // A negative or too large index gives null instead of an exception.
        return index >= 0 && index < mList.size() ? mList.get(index) : null;
    }

    public final ImapList getListOrEmpty(int index) {
        ImapElement el = getElementOrNone(index);
        return el != null && el.isList() ? (ImapList) el : EMPTY;
    }

    public final ImapString getStringOrEmpty(int index) {
        ImapElement el = getElementOrNone(index);
        return el != null && el.isString() ? (ImapString) el : ImapString.EMPTY;
    }

    /** The element after the string key, e.g. UID in (UID 12 FLAGS (...)). */
    public final ImapElement getKeyedElementOrNull(String key, boolean prefixMatch) {
        // Walks key/value pairs: for (UID 12 FLAGS (\Seen)) and key "FLAGS", i=1 tests "UID", i=3
        // tests "FLAGS" and returns the list at index 3. A key in the last slot with no value
        // after it is never tested.
        for (int i = 1; i < size(); i += 2) {
            ImapString k = getStringOrEmpty(i - 1);
            if (prefixMatch ? k.startsWith(key) : k.is(key)) {
                return mList.get(i);
            }
        }
        return null;
    }

    public final ImapList getKeyedListOrEmpty(String key) {
        ImapElement e = getKeyedElementOrNull(key, false);
        return e != null && e.isList() ? (ImapList) e : EMPTY;
    }

    public final ImapString getKeyedStringOrEmpty(String key) {
        return getKeyedStringOrEmpty(key, false);
    }

    public final ImapString getKeyedStringOrEmpty(String key, boolean prefixMatch) {
        ImapElement e = getKeyedElementOrNull(key, prefixMatch);
        return e != null && e.isString() ? (ImapString) e : ImapString.EMPTY;
    }

    /** Whether element index is the string key. */
    public final boolean is(int index, String key) {
        ImapElement e = getElementOrNone(index);
        return e != null && e.isString() && ((ImapString) e).is(key);
    }

    /** Whether any element is the string s. */
    public final boolean contains(String s) {
        for (ImapElement e : mList) {
            // Only string elements are compared; nested lists are not searched.
            if (e.isString() && ((ImapString) e).is(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mList.toString();
    }
}
