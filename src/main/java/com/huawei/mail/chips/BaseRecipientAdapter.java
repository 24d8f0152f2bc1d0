package com.huawei.mail.chips;

import android.widget.BaseAdapter;
import android.widget.Filterable;

/** Base of the recipient suggestion adapters. */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    public static class TemporaryEntry {
    }

    public static class DefaultFilterResult {
    }

    public static class DirectorySearchParams {
    }
}
