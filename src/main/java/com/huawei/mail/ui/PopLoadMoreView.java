package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * view that could presents loading, loading error, and loading more
 */
public abstract class PopLoadMoreView extends RelativeLayout implements View.OnClickListener {
    /**
     * interface for communicate with controller
     */
    public interface LoadMoreCallback {
        /**
         * startLoadMoreAction
         */
        void startLoadMoreAction();
    }

    private ImageView mLoadMoreIcon;

    private ProgressBar mLoadMoreProgress;

    private TextView mLoadMoreTitle;

    private LoadMoreCallback mLoadMoreCallback;

    /**
     * PopLoadMoreView's constructor
     *
     * @param context context
     */
    public PopLoadMoreView(Context context) {
        super(context);
    }

    /**
     * PopLoadMoreView's constructor
     *
     * @param context context
     * @param attrs attrs
     */
    public PopLoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * PopLoadMoreView's constructor
     *
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr int
     */
    public PopLoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * register call back
     *
     * @param callback callback
     */
    public void registerLoadMoreCallback(LoadMoreCallback callback) {
        // The click listener and the callback are set together, so unregistering removes both.
        setOnClickListener(this);
        mLoadMoreCallback = callback;
    }

    /**
     * unregister callback
     */
    public void unregisterLoadMoreCallback() {
        setOnClickListener(null);
        mLoadMoreCallback = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each child is optional; every setter below checks for null before use.
        mLoadMoreIcon = findViewById(R.id.load_more_icon);
        mLoadMoreProgress = findViewById(R.id.load_more_progress);
        mLoadMoreTitle = findViewById(R.id.load_more_title);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on this view itself trigger loading.
        if (v.getId() == getId() && mLoadMoreCallback != null) {
            mLoadMoreCallback.startLoadMoreAction();
        } else {
            LogUtils.debug("PopLoadMoreView", "onClick->mLoadMoreCallback may be null");
        }
    }

    /**
     * set Title Text
     *
     * @param id string id
     */
    public void setTitleText(int id) {
        if (mLoadMoreTitle != null) {
            mLoadMoreTitle.setText(id);
        }
    }

    /**
     * set Title Color
     *
     * @param color int color
     */
    public void setTitleColor(int color) {
        if (mLoadMoreTitle != null) {
            mLoadMoreTitle.setTextColor(color);
        }
    }

    /**
     * set Progress Visibility
     *
     * @param visibility int visibility
     */
    public void setProgressVisibility(int visibility) {
        if (mLoadMoreProgress != null) {
            mLoadMoreProgress.setVisibility(visibility);
        }
    }

    /**
     * set icon visibility
     *
     * @param visibility int visibility
     */
    public void setIconVisibility(int visibility) {
        if (mLoadMoreIcon != null) {
            mLoadMoreIcon.setVisibility(visibility);
        }
    }

    /**
     * set view Visibility
     *
     * @param state load more state
     */
    public void setViewVisibility(int state) {
        LogUtils.debug("PopLoadMoreView","setViewVisibility->state is = " + state);
        // Only state 1 counts as loading. It shows progress and disables clicks so a second
        // download cannot start. Every other state hides progress and allows clicks.
        final boolean isLoading = state == 1 ? true : false;
        setClickable(!isLoading);
        setProgressVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * set Text
     *
     * @param state load more state
     */
    public void setTextStyle(int state) {
        int colorId;
        int textId;
        // Only 1 (loading) and 3 (failed) get their own style. Any other value, including -1, gets
        // the not-loaded style.
        if (state == 1) {
            // loading in progress
            colorId = R.color.secondary_text_color;
            textId = R.string.message_view_attachment_loading_more;
        } else if (state == 3) {
            // loading failed
            colorId = getLoadingFailedTextColorId();
            textId = R.string.download_failed_ex;
        } else {
            // not loaded yet
            colorId = HwUtils.getAttrResId(getContext(), android.R.attr.colorAccent,
                    R.color.attachments_prompt_color);
            textId = R.string.message_view_load_more_dummy;
        }

        setTitleText(textId);
        // colorId is a resource id, resolved to a colour value here.
        setTitleColor(getContext().getColor(colorId));
    }

    /**
     * get LoadingFailedText ColorId
     *
     * @return int color id
     */
    public int getLoadingFailedTextColorId() {
        // Public and overridable, so subclasses can choose their own failure colour.
        return R.color.emui_functional_red;
    }
}
