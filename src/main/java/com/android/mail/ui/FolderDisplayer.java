/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.android.mail.ui;

public class FolderDisplayer {
}
