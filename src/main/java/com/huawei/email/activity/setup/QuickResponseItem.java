/*
 * A list row for one quick response. It binds its child views once inflation finishes and then
 * exposes the response text, a checkbox for selection mode, an arrow for normal mode and a
 * divider. It also carries the response's URI and numeric id for the caller. Every method that
 * touches a child view assumes onFinishInflate has already run, because those fields stay null
 * until then.
 */
package com.huawei.email.activity.setup;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

public class QuickResponseItem extends RelativeLayout {
    private TextView mResponseText;
    private CheckBox mCheckbox;
    private ImageView mArrow;
    private View mDivider;
    private Uri mUri;
    private long mId;

    public QuickResponseItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public QuickResponseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickResponseItem(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // The child ids must exist in the inflated layout; a missing one leaves its field null,
        // and any method using that field would then throw a NullPointerException.
        mResponseText = (TextView) findViewById(R.id.quick_response_text);
        mCheckbox = (CheckBox) findViewById(R.id.checkbox);
        mArrow = (ImageView) findViewById(R.id.arrow);
        mDivider = findViewById(R.id.divider_line);
        super.onFinishInflate();
    }

    public void setResponse(String response) {
        // Null or empty text is ignored, so the row keeps whatever text it showed before.
        if (TextUtils.isEmpty(response)) {
            LogUtils.w("QuickResponseItem", "setResponse->response is empty");
        } else {
            mResponseText.setText(response);
        }

    }

    public String getResponse() {
        return mResponseText.getText().toString();
    }

    /**
     * showSelectView and hidSelectView switch between the two modes, and each one shows the
     * checkbox or the arrow but never both.
     */
    public void showSelectView() {
        mCheckbox.setVisibility(View.VISIBLE);
        mArrow.setVisibility(View.GONE);
    }

    public void hidSelectView() {
        mCheckbox.setVisibility(View.GONE);
        mArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Also sets the checkbox's content description to a selected or unselected state string, so
     * accessibility services can announce the new state.
     */
    public void setItemSelected(boolean checked) {
        mCheckbox.setChecked(checked);
        String state;
        if (checked) {
            state = getContext().getString(R.string.radio_selected_state_cvaa);
        } else {
            state = getContext().getString(R.string.radio_unselected_state_cvaa);
        }
        mCheckbox.setContentDescription(state);
    }

    public boolean isItemSelected() {
        return mCheckbox.isChecked();
    }

    /**
     * Plain holders for the caller's URI and id; this view never reads them itself.
     */
    public void setResponseUri(Uri uri) {
        mUri = uri;
    }

    public Uri getResponseUri() {
        return mUri;
    }

    public void setResponseId(long id) {
        mId = id;
    }

    public long getResponseId() {
        return mId;
    }

    public void showDivider(boolean isShow) {
        mDivider.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
