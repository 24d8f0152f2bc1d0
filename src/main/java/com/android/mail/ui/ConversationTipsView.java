/*
 * Base view for a tip shown in the conversation list that the user can dismiss; subclasses supply
 * the text resource and override the click and dismiss hooks. checkViews inflates the layout once,
 * and initViews sends taps on the content area and the dismiss button to onClick, which calls
 * onTipsClick or dismiss. The folder, adapter and loader manager passed in through the
 * special-item callbacks are stored in protected fields for subclasses. To collapse,
 * startDestroyAnimation animates the "animatedHeight" property through setAnimatedHeight, and
 * onMeasure uses that height for as long as it is not -1.
 */
package com.android.mail.ui;

import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Folder;
import com.huawei.email.R;

/**
 * A dismissable tip shown as a special item in the conversation list.
 */
public class ConversationTipsView extends FrameLayout
        implements ConversationSpecialItemView, View.OnClickListener {
    /** Length in milliseconds of the shrink animation played before dismissing. */
    private static int sShrinkAnimationDuration;

    /** Height of this view. Used to animate the shrinking before dismissing. */
    private int mAnimatedHeight = -1;

    /**
     * Null until the first onUpdate, then replaced on each update.
     */
    protected Folder mFolder = null;
    protected AnimatedAdapter mAdapter;
    protected LoaderManager mLoaderManager;
    protected MailPrefs mMailPrefs;
    protected TextView mText;
    protected View mSwipeableContent;
    protected LinearLayout mLinearLayout;
    protected boolean mIsShown;

    /**
     * Set the duration of the shrink animation.
     *
     * @param duration the duration in milliseconds
     */
    public static void setShrinkAnimationDuration(int duration) {
        sShrinkAnimationDuration = duration;
    }

    public ConversationTipsView(Context context) {
        this(context, null);
    }

    public ConversationTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ConversationTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources res = context.getResources();
        // The duration is static and is read from resources only while it is still zero, so the
        // first view built fills it in for every instance unless setShrinkAnimationDuration
        // already set a nonzero value.
        if (sShrinkAnimationDuration == 0) {
            setShrinkAnimationDuration(
                    res.getInteger(R.integer.shrink_animation_duration));
        }
        mMailPrefs = MailPrefs.get(context);
    }

    @Override
    public boolean acceptsUserTaps() {
        return true;
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        // Returns false, so this base tip never asks to be shown in the list; a subclass must
        // override this to appear.
        return false;
    }

    @Override
    public void bindFragment(LoaderManager loaderManager, Bundle savedState) {
        mLoaderManager = loaderManager;
    }

    @Override
    public void onGetView() {
    }

    @Override
    public void onCabModeEntered() {
    }

    @Override
    public void onCabModeExited() {
    }

    @Override
    public void onConversationListVisibilityChanged(boolean visible) {
    }

    @Override
    public void onConversationSelected() {
    }

    @Override
    public void onUpdate(Folder folder, ConversationCursor cursor) {
        mFolder = folder;
    }

    @Override
    public void setAdapter(AnimatedAdapter adapter) {
        mAdapter = adapter;
    }

    public void dismiss() {
    }

    /**
     * mSwipeableContent is set by initViews and marks the layout as inflated, so repeated calls do
     * not inflate a second copy into this frame.
     */
    protected void checkViews() {
        // Only inflate the view once
        if (mSwipeableContent == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            inflater.inflate(R.layout.conversation_tips_view, this);
            initViews();
        }
    }

    protected void initViews() {
        mSwipeableContent = findViewById(R.id.swipeable_content);
        mSwipeableContent.setOnClickListener(this);
        mText = (TextView) findViewById(R.id.tips);
        mLinearLayout = (LinearLayout) findViewById(R.id.text_area);
        if (mText != null) {
            // The text is set inside a posted Runnable, so getLineCount reads the TextView after
            // layout; a resId of zero or less, such as the default -1, keeps the layout's own
            // text. When the text wraps, for example to 2 lines, the text area's top and bottom
            // padding drop to 0 while its left and right padding stay.
            final int resId = getTipsTextResId();
            mText.post(new Runnable() {
                @Override
                public void run() {
                    if (resId > 0) {
                        mText.setText(resId);
                    }
                    int lineCount = mText.getLineCount();
                    LogUtils.debug("ConversationTipsView", "line count: " + lineCount);
                    if (lineCount > 1) {
                        LinearLayout linearLayout = mLinearLayout;
                        if (linearLayout != null){
                            linearLayout.setPadding(linearLayout.getPaddingLeft(), 0,
                                    linearLayout.getPaddingRight(), 0);
                        }
                    }
                }
            });
        }
        // The inflated layout must contain dismiss_button and swipeable_content, because both are
        // used here without a null check.
        findViewById(R.id.dismiss_button).setOnClickListener(this);
    }

    protected void onTipsClick() {
    }

    protected int getTipsTextResId() {
        return -1;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While the shrink animation is running, use the animated height
        if (mAnimatedHeight == -1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mAnimatedHeight);
        }

    }

    /**
     * ObjectAnimator finds this setter through the "animatedHeight" property name, and
     * requestLayout makes the new height reach onMeasure.
     */
    public void setAnimatedHeight(int height) {
        mAnimatedHeight = height;
        requestLayout();
    }

    /**
     * Start running the 'shrink' animation, which animates the height of this view down to zero.
     */
    protected void startDestroyAnimation() {
        // The inline assignment records the current height before the animator starts, so
        // measuring switches to the animated path at once. For example, a height of 120 falls to 0
        // with a decelerating curve of factor 2, and mAnimatedHeight stays 0 afterwards, which
        // keeps the view collapsed.
        final ObjectAnimator animator =
                ObjectAnimator
                        .ofInt(this, "animatedHeight", mAnimatedHeight = getHeight(), 0);
        animator.setInterpolator(new DecelerateInterpolator(2.0f));
        animator.setDuration(sShrinkAnimationDuration);
        animator.start();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        int id = v.getId();
        if (id == R.id.dismiss_button) {
            dismiss();
        } else if (id == R.id.swipeable_content) {
            onTipsClick();
        }
    }
}
