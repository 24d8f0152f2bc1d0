/*
 * Shows a download as a HwProgressButton whose progress bar and percentage text follow one integer
 * state. State 0, set at creation and by idle(), shows idle text. State 1, entered on the first
 * setProgress, shows the progress drawable and a percentage. State 3, set by finish(), fills the
 * bar and shows finish text. The DownloadCallback methods getState, setProgress, updateState and
 * getMaxProgress drive the state. SavedState keeps progress and state across recreation so the
 * view can be redrawn.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.uikit.phone.hwprogressbutton.widget.HwProgressButton;

import java.text.NumberFormat;

/**
 * Define the download progress bar control
 */
public class DownLoadWidget extends FrameLayout implements DownloadState.DownloadCallback {

    private HwProgressButton mDownLoadButton = null;

    private ProgressBar mDownLoadProgress = null;

    private TextView mPercentage = null;

    /**
     * Holds 0, 1 or 3 in the paths shown here, though updateState records any value it is given.
     */
    private int mState = 0;

    /**
     * Constructor
     *
     * @param context context
     */
    public DownLoadWidget(Context context) {
        this(context, null);
    }

    public DownLoadWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public DownLoadWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * View initialization
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.download_progress, this, true);
        mDownLoadButton = (HwProgressButton) findViewById(R.id.downloadButton);
        mDownLoadProgress = mDownLoadButton.getProgressBar();
        mDownLoadProgress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mPercentage = mDownLoadButton.getPercentage();
        if (mPercentage != null) {
            AccessibilityUtils.changeViewTypeAnnounce(mPercentage, Button.class.getName());
        }
        setProgressDrawable();
        setIdleText();
    }

    /**
     * Set idleText
     */
    public void setIdleText() {
        setIdleText(R.string.download);
    }

    /**
     * Set idleText
     *
     * @param text string id
     */
    public void setIdleText(int text) {
        // Ignored outside state 0, so setting text during a download does not overwrite the
        // percentage. The text color is the resource id HwUtils.getAttrResId resolves from the
        // context, the attribute number and functional_blue_text.
        if (mState == 0 && mPercentage != null) {
            int colorId = HwUtils.getAttrResId(getContext(),
                    33620227, R.color.functional_blue_text);
            mPercentage.setTextColor(getContext().getColor(colorId));
            mPercentage.setText(text);
        }
    }

    /**
     * Set loadFinishText
     */
    public void setLoadFinishText() {
        setLoadFinishText(R.string.more_info_attachment);
    }

    /**
     * Set loadFinishText
     *
     * @param text string id
     */
    public void setLoadFinishText(int text) {
        // Ignored outside state 3, and uses the same color lookup as setIdleText.
        if (mState == 3 && mPercentage != null) {
            int colorId = HwUtils.getAttrResId(getContext(),
                    33620227, R.color.functional_blue_text);
            mPercentage.setTextColor(getContext().getColor(colorId));
            mPercentage.setText(text);
        }
    }

    /**
     * Get button state
     *
     * @return button state
     */
    @Override
    public int getState() {
        return mState;
    }

    /**
     * Set progress bar progress
     *
     * @param progress progress
     */
    @Override
    public void setProgress(int progress) {
        if (mDownLoadProgress == null) {
            LogUtils.warn("DownLoadWidget", "incrementProgressBy, mDownLoadProgress is null");
            return;
        }
        // The drawable switches to the progress layer before the first progress value is set, and
        // only once each time state 1 is entered.
        if (mState != 1) {
            mState = 1;
            setProgressDrawable();
        }

        mDownLoadProgress.setProgress(progress);
        setPercentage(progress);
    }

    /**
     * Set progress drawable
     */
    public void setProgressDrawable() {
        // Picks the progress layer in state 1 and the small button drawable in every other state,
        // both looked up by name; the bar is made visible either way.
        mDownLoadProgress.setVisibility(View.VISIBLE);
        int drawableId;
        if (isShowProgress()) {
            drawableId = getAndroidhwextId("download_widget_progress_layer", "drawable");
        } else {
            drawableId = getAndroidhwextId("btn_small_emui", "drawable");
        }
        if (drawableId != 0) { // getIdentifier gives 0 for a name the device lacks
            mDownLoadProgress.setProgressDrawable(getContext().getDrawable(drawableId));
        }
    }

    private void setPercentage(int progress) {
        if (mPercentage == null) {
            LogUtils.warn("DownLoadWidget", "setPercentage, mPercentage is null");
            return;
        }
        mPercentage.setTextColor(getContext().getColor(R.color.emui_primary));
        // The value is divided by 100, so a progress of 42 becomes 0.42 and shows as 42% in an
        // English locale; digits and sign follow the default locale.
        NumberFormat percentageFormat = NumberFormat.getPercentInstance();
        mPercentage.setText(percentageFormat.format(progress / 100.0));
    }

    public void finish() {
        updateState(3);
    }

    public void idle() {
        updateState(0);
    }

    public boolean isIdle() {
        return (mState == 0);
    }

    public boolean isShowProgress() {
        return (mState == 1);
    }

    /**
     * Update View through different state
     *
     * @param newState newState
     */
    @Override
    public void updateState(int newState) {
        // Repeating the current state does nothing, so calling idle() or finish() twice does not
        // rewrite the text. Only 0 and 3 redraw: 0 empties the bar and shows idle text, and 3
        // fills the bar to getMax() and shows finish text. mState is assigned first because both
        // text setters check it.
        if (mState == newState) {
            return;
        }

        mState = newState;
        switch (mState) {
            case 0:
                mDownLoadProgress.setProgress(0);
                setIdleText();
                break;

            case 3:
                mDownLoadProgress.setProgress(mDownLoadProgress.getMax());
                setLoadFinishText();
                break;

            default:
                break;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        SavedState saveState = new SavedState(superParcelable);
        saveState.mProgress = mDownLoadProgress.getProgress();
        saveState.mSaveState = mState;
        return saveState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state object of any other type is logged and dropped, and the superclass restore is
        // not called.
        if (!(state instanceof SavedState)) {
            LogUtils.warn("DownLoadWidget","onRestoreInstanceState, state = "+ state);
            return;
        }
        SavedState saveState = (SavedState) state;
        super.onRestoreInstanceState(saveState.getSuperState());

        // Any saved state is kept, and the view is redrawn for states 1 and 3. The idle text is
        // not reapplied here.
        mState = saveState.mSaveState;
        if (mState == 1 && mDownLoadProgress != null) {
            setProgressDrawable();
            mDownLoadProgress.setProgress(saveState.mProgress);
            setPercentage(saveState.mProgress);
        } else if (mState == 3 && mDownLoadProgress != null) {
            mDownLoadProgress.setProgress(mDownLoadProgress.getMax());
            setLoadFinishText();
        }
    }

    private int getAndroidhwextId(String name, String defType) {
        // Resolves the name in the androidhwext package, so the result depends on which resources
        // the device provides.
        return getResources().getIdentifier(name, defType, "androidhwext");
    }

    @Override
    public int getMaxProgress() {
        return mDownLoadProgress.getMax();
    }

    static class SavedState extends BaseSavedState {
        int mProgress;
        int mSaveState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads progress first and then state, the same order writeToParcel writes them; changing
         * one order without the other would swap the two values.
         */
        private SavedState(Parcel source) {
            super(source);
            mProgress = source.readInt();
            mSaveState = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // A null parcel is logged and nothing is written, not even the superclass state.
            if (out == null) {
                LogUtils.warn("DownLoadWidget", "writeToParcel, parcel is null");
                return;
            }
            super.writeToParcel(out, flags);
            out.writeInt(mProgress);
            out.writeInt(mSaveState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
}
