package com.huawei.mail.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.huawei.email.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete field whose suggestions are address suffixes. Choosing one keeps the text before
 * '@' and appends the suffix.
 */
public class EmailAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private EmailAutoCompleteAdapter mEmailAutoCompleteAdapter;

    /**
     * Shared with the adapter. refreshData changes it in place so the adapter sees the new
     * entries.
     */
    private List<String> mEmailSuffixesList = new ArrayList<>();

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private class EmailAutoCompleteAdapter extends ArrayAdapter<String> {
        EmailAutoCompleteAdapter(Context context, int i,
                                 List<String> list) {
            super(context, android.R.layout.simple_dropdown_item_1line, i, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows are inflated from this layout. Each row shows the typed local part
            // joined to the suffix.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.auto_complete_item, null);
            }
            TextView textView = convertView.findViewById(R.id.auto_text_view_item);
            textView.setText(generateEmailAddress(getItem(position)));
            return convertView;
        }
    }

    /**
     * refresh the suffix list from a comma-separated string
     *
     * @param supportSuffixes comma-separated email suffixes
     */
    public void refreshData(String supportSuffixes) {
        /* whether supportSuffixes is not null */
        if (supportSuffixes != null) {
            /* clear cached data */
            mEmailSuffixesList.clear();
            // Entries are trimmed and duplicates dropped; "@a.com, @b.com,@a.com" gives ["@a.com",
            // "@b.com"]. Entries must start with '@' to match the suffix taken in
            // performFiltering. A null argument leaves the list as it was.
            String[] tempSuffixes = supportSuffixes.split(",");

            /* if contains the same item, ignore. otherwise add to the list */
            for (String tmpStr : tempSuffixes) {
                if (!mEmailSuffixesList.contains(tmpStr.trim())) {
                    mEmailSuffixesList.add(tmpStr.trim());
                }
            }

            LogUtils.info("EmailAutoCompleteTextView", "supportSuffixes is: " + supportSuffixes);
            /* notify data set changed */
            mEmailAutoCompleteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @see android.view.View#onFocusChanged(boolean, int, Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            String fixedEmailText = getText().toString();
            /* display auto complete drop down list after the first focus */
            if (!TextUtils.isEmpty(fixedEmailText)) {
                // Opens the list again when focus returns to a field that already has text.
                performFiltering(fixedEmailText, 0);
            }
        }
    }

    /**
     * generate an email address after select
     *
     * @param selected the selected suffix
     */
    @Override
    protected void replaceText(CharSequence selected) {
        // The chosen item is only a suffix, so the whole text becomes local part + suffix, e.g.
        // "john" + "@a.com".
        super.replaceText(generateEmailAddress(selected.toString()));
    }

    /**
     * override to prevent auto list from disappearing while inputting after selecting one item
     *
     * @param text The text on which to base the filtering. Cannot be null.
     * @param keyCode A valid key code or 0
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String filterText = text.toString();
        int index = filterText.indexOf("@");
        /* input without '@' */
        if (index == -1) {
            /* check if the input is valid */
            if (filterText.matches("\\A[^@,;<>(\"]+\\z")) {
                /*
                 * display auto list without filtering (the threshold of open auto list is 1 in this
                 * method, once the lengh of the input > 1, the list will be auto hidden, so add a @
                 * in filter string thus leaving the auto list open)
                 */
                super.performFiltering("@", keyCode);
            } else {
                /* miss input, hide the auto list */
                dismissDropDown();
            }
        } else {
            /* get the following string after '@' */
            String mailSuffix = filterText.substring(index);
            /* filterText is valid and mailSuffix is in the auto complete list */
            if (Address.isValidAddress(filterText) && mEmailSuffixesList.contains(mailSuffix)) {
                dismissDropDown();
            } else {
                /* otherwise keep filtering by the suffix */
                super.performFiltering(filterText.substring(index), keyCode);
            }
        }

    }

    /**
     * set up the auto complete adapter
     *
     * @param context context
     */
    private void init(Context context) {
        /* initiate the adapter */
        mEmailAutoCompleteAdapter = new EmailAutoCompleteAdapter(context,
                R.layout.auto_complete_item, mEmailSuffixesList);
        /* set the adapter */
        setAdapter(mEmailAutoCompleteAdapter);
        /* set threshold */
        setThreshold(1);
    }

    /**
     * format the complete email address
     *
     * @param suffix suffix
     * @return return the complete email out
     */
    private String generateEmailAddress(String suffix) {
        String unformatted = getText().toString();
        // Only the part before the first '@' is kept, so picking a suffix replaces any typed
        // domain.
        int index = unformatted.indexOf("@");
        if (index != -1) {
            unformatted = unformatted.substring(0, index);
        }
        return unformatted + suffix;
    }
}
