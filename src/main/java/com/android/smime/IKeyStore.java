/*
 * Declares an empty interface with no methods or constants.
 */
package com.android.smime;

public interface IKeyStore {
}
