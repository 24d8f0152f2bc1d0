package com.android.email.activity.setup;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.email.R;

/**
 * Row of the server settings that shows the client certificate chosen for the server. Tapping it
 * asks the host to pick a certificate, or removes the one chosen.
 */
public class CertificateSelector extends LinearLayout implements View.OnClickListener {
    /** Told when the user asks for a certificate. */
    public interface HostCallback {
        void onCertificateRequested();
    }

    private final TextView mAliasView;
    private HostCallback mHost;
    private String mValue;

    public CertificateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAliasView = new TextView(context);
        addView(mAliasView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
        updateView();
    }

    public void setHostCallback(HostCallback host) {
        mHost = host;
    }

    /** Shows alias as the chosen certificate; null or empty means none. */
    public void setCertificate(String alias) {
        mValue = alias;
        updateView();
    }

    /** The chosen certificate's alias, or null. */
    public String getCertificate() {
        return mValue;
    }

    private void updateView() {
        if (TextUtils.isEmpty(mValue)) {
            mAliasView.setText(R.string.touch_to_set_certificate);
        } else {
            mAliasView.setText(mValue);
        }
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(mValue)) {
            setCertificate(null);
        } else if (mHost != null) {
            mHost.onCertificateRequested();
        }
    }
}
