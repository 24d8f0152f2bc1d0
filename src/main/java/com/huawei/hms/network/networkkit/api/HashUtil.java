package com.huawei.hms.network.networkkit.api;

/**
 * Hashes used for preference file names; sha256 is the one in Sha256Util.
 */
public class HashUtil extends Sha256Util {
}
