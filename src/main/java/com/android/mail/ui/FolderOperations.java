/*
 * Holds a private map from string keys to instances of an empty inner Operation type.
 */
package com.android.mail.ui;

import com.google.common.collect.Maps;

import java.util.Map;

public class FolderOperations {

    private final Map<String, Operation> mOperations = Maps.newHashMap();

    private class Operation {
    }

}
