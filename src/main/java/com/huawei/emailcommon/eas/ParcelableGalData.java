package com.huawei.emailcommon.eas;

/**
 * The results of a global address list search, as the Exchange service puts them in the
 * searchGal bundle; its class loader reads that bundle.
 */
public class ParcelableGalData {
}
