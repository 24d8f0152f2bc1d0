/*
 * Binds one VIP contact row. After inflation it looks up its photo, checkbox, name, address and
 * divider children; setters then fill them and getters read the shown values back. The name and
 * address setters share state through the name view, so setVipName must run before
 * setVipEmailAddress. With no name, the part of the address before "@" is shown as the name and
 * the address moves to a separate address-only view. The checkbox serves as the row's selection
 * state and carries a spoken description built from name and address.
 */
package com.huawei.email.activity.vip;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mail.utils.Utils;
import com.huawei.email.R;

public class VipListItem extends RelativeLayout {
    /**
     * Shown instead of mVipEmailAddress when no name was set; getVipEmailAddress reads whichever
     * of the two is visible.
     */
    private TextView mOnlyVipEmailAddress;
    private TextView mVipEmailAddress;
    private TextView mVipName;
    private ImageView mVipPhoto;
    private CheckBox mRemoveButton;
    private View mDividerLine;

    /**
     * Plain identifiers kept for callers through the getters; nothing in this view displays them.
     */
    private long mVipId;

    private long mAccountId;

    public VipListItem(final Context context) {
        super(context);
    }

    public VipListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VipListItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hands the thumbnail load for photoId to the ListPhotoManager singleton of this context;
     * resetViews later calls removePhoto on that same manager.
     */
    public void loadContactAvatar(ImageView photo, long photoId) {
        ListPhotoManager.getInstance(getContext()).loadThumbnail(photo, photoId, false);
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public void setVipId(long vipId) {
        mVipId = vipId;
    }

    public void setVipName(String vipName) {
        // A null or empty name hides the view. A non-empty name also starts the checkbox
        // description as "name,", which setVipEmailAddress then extends.
        if (TextUtils.isEmpty(vipName)) {
            mVipName.setText("");
            mVipName.setVisibility(View.GONE);
        } else {
            mVipName.setText(vipName);
            mRemoveButton.setContentDescription(getVipName() + ",");
            mVipName.setVisibility(View.VISIBLE);
        }
    }

    public void setVipEmailAddress(String vipEmailAddress) {
        if (TextUtils.isEmpty(mVipName.getText())) {
            mVipEmailAddress.setVisibility(View.GONE);
            mOnlyVipEmailAddress.setText(vipEmailAddress);
            mOnlyVipEmailAddress.setVisibility(View.VISIBLE);
            String[] emailInfo = vipEmailAddress.split("@");
            // An address starting with "@" yields an empty first part, so the name stays empty and
            // hidden; an address with no "@" uses the whole string as the name.
            if (!TextUtils.isEmpty(emailInfo[0])) {
                mVipName.setText(emailInfo[0].trim());
                mRemoveButton.setContentDescription(getVipName() + ",");
                mVipName.setVisibility(View.VISIBLE);
            }
        } else {
            mOnlyVipEmailAddress.setVisibility(View.GONE);
            mVipEmailAddress.setText(vipEmailAddress);
            mVipEmailAddress.setVisibility(View.VISIBLE);
        }

        CharSequence vipCDForRemoveButton = TextUtils.isEmpty(mRemoveButton.getContentDescription()) ? ""
            : mRemoveButton.getContentDescription();
        mRemoveButton.setContentDescription(vipCDForRemoveButton + vipEmailAddress);
    }

    public long getVipId() {
        return mVipId;
    }

    public long getAccountKey() {
        return mAccountId;
    }

    public String getVipName() {
        return mVipName.getText().toString();
    }

    public String getVipEmailAddress() {
        // Returns the address from whichever view setVipEmailAddress made visible.
        if (mVipEmailAddress != null && mVipEmailAddress.getVisibility() == View.VISIBLE) {
            return mVipEmailAddress.getText().toString();
        }
        return mOnlyVipEmailAddress.getText().toString();
    }

    /**
     * Makes the photo non-clickable again and detaches it through the same ListPhotoManager
     * singleton that loadContactAvatar uses.
     */
    public void resetViews() {
        mVipPhoto.setClickable(false);
        ListPhotoManager.getInstance(getContext()).removePhoto(mVipPhoto);
    }

    /**
     * Show the selection view.
     */
    public void showSelectView() {
        mRemoveButton.setVisibility(View.VISIBLE);
    }

    /**
     * hide the selection view.
     */
    public void hidSelectView() {
        // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the rest of the
        // row does not shift when the checkbox is hidden.
        mRemoveButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Set the status of the item.
     * @param status whether the item is checked
     */
    public void setItemSelected(boolean status) {
        mRemoveButton.setChecked(status);
    }

    public boolean isItemSelected() {
        // Selection state lives only in the checkbox, so this reflects whatever setItemSelected or
        // a tap last set.
        return mRemoveButton.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        // Every setter dereferences these child views, so none of them may be called before
        // inflation finishes.
        mVipPhoto = (ImageView) findViewById(R.id.contact_icon);
        // do not handle click event on photo, just use the outside click event where photo located
        mVipPhoto.setClickable(false);
        mRemoveButton = (CheckBox) findViewById(R.id.remove_vip);
        mVipName = (TextView) findViewById(R.id.contact_name);
        mVipEmailAddress = (TextView) findViewById(R.id.email_address);
        mOnlyVipEmailAddress = (TextView) findViewById(R.id.only_email_address);
        mDividerLine = findViewById(R.id.divider_line);
        // Set double font size.
        if (Utils.isBigFontScale()) {
            Utils.adaptDoubleFontSize(mVipName);
            Utils.adaptDoubleFontSize(mOnlyVipEmailAddress);
            Utils.adaptDoubleFontSize(mVipEmailAddress);
        }
        super.onFinishInflate();
    }

    public void setDivider(boolean show) {
        mDividerLine.setVisibility(show ? VISIBLE : GONE);
    }
}
