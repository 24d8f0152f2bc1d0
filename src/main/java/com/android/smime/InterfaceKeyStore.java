package com.android.smime;

/** The store of recipients' certificate chains, per account. */
public interface InterfaceKeyStore {
}
