package com.android.mail.group.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.email.R;

/** One row of the group list: the group's name and a radio button. */
public class GroupListItemView extends LinearLayout {
    public GroupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getDisplaynameView() {
        return findViewById(R.id.display_name);
    }

    public RadioButton getRadioButton() {
        return findViewById(R.id.radio_button);
    }
}
