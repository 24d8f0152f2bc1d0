/*
 * Holds an immutable one-element list with the inner index of KeyAlgorithm.EC_NIST_P.
 */
package com.huawei.wisesecurity.ucs_kms;

import com.huawei.wisesecurity.ucs.kms.request.KeyAlgorithm;

import java.util.Collections;
import java.util.List;

public class KeyAlgorithmIds {
    public static final List<Integer> ecNistPIds = Collections.singletonList(KeyAlgorithm.EC_NIST_P.getInnerIndex());
}
