package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * What the PIM sync parsers share: pending provider operations and their batched execution.
 */
public abstract class AbstractSyncAdapter {
    /** One pending provider operation, held as its builder until the batch runs. */
    public static class Operation {
        final ContentProviderOperation.Builder mBuilder;

        public Operation(ContentProviderOperation.Builder builder) {
            mBuilder = builder;
        }
    }

    /**
     * Applies the operations to the authority's provider in one batch. A batch the provider
     * rejects becomes an IllegalArgumentException.
     */
    public static void safeExecute(ContentResolver resolver, String authority, List<Operation> ops)
            throws RemoteException {
        if (ops.isEmpty()) {
            return;
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>(ops.size());
        for (Operation op : ops) {
            batch.add(op.mBuilder.build());
        }
        try {
            resolver.applyBatch(authority, batch);
        } catch (OperationApplicationException e) {
            throw new IllegalArgumentException("Batch for " + authority + " failed", e);
        }
    }
}
