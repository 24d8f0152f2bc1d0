/*
 * Preference row that shows one description text from a custom layout in place of the default
 * preference view. onCreateView inflates the layout, keeps its TextView and formats the
 * description string. onBindView later writes that string into the kept view, so it relies on
 * onCreateView having run first.
 */
package com.huawei.aitranslation;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.email.R;

@SuppressWarnings("deprecation")
public class TranslateDescriptionPreference extends Preference {
    private TextView mDescription;
    private String mDescriptionStr;
    private LayoutInflater mInflater;

    public TranslateDescriptionPreference(Context context) {
        this(context, null);
    }

    public TranslateDescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        int priority;
        // Inflated with a null parent, so the layout_ attributes on the layout file's root are not
        // applied.
        View view = mInflater.inflate(R.layout.translate_description, null);
        mDescription = (TextView) view.findViewById(R.id.translate_description);
        priority = 50000;
        mDescriptionStr = getContext().getString(R.string.translate_experimental_description, priority);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mDescription.setText(mDescriptionStr);
    }
}
