/*
 * Empty extension subclass that adds nothing to its base class.
 */
package com.android.mail.ui;

public class HwMailActionBarViewExImpl extends HwMailActionBarViewEx {
}
