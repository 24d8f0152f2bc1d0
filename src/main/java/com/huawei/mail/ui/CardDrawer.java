package com.huawei.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.mail.utils.CurvedSideAdaptUtils;
import com.android.mail.utils.HwMultiWindowHelper;
import com.huawei.android.view.ExtDisplaySizeUtilEx;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import huawei.android.widget.HwToolbar;

import ohos.abilityshell.HarmonyApplication;

/**
 * Main card layout drawer.
 */
public class CardDrawer {
    /**
     * Read once at class load, so later changes to the e-ink state are not seen.
     */
    private static boolean isInk = HwUtils.isEink();

    private CardDrawer() {
    }

    /**
     * Main method to set card to the view background.
     *
     * @param view         view to set card.
     * @param cornerLevel  1: no corner; 3: top corner; 5: bottom corner; 7: full corner.
     * @param isClickable  whether it is clickable.
     */
    public static void setViewCardBackground(View view, int cornerLevel, boolean isClickable) {
        if (view == null) {
            LogUtils.error("CardDrawer", "setViewCardBackground view null.");
            return;
        }
        setCardAreaBackground(view, cornerLevel, isClickable);
    }

    /**
     * set background to the cardArea
     *
     * @param cornerLevel 1: no corner; 3: top corner; 5: bottom corner; 7: full corner.
     * @param isClickable true :the card area is clickable,false:not clickable
     */
    public static void setCardAreaBackground(View cardArea, int cornerLevel, boolean isClickable) {
        if (cardArea == null) {
            LogUtils.warn("CardDrawer", "miss cardArea.");
            return;
        }
        // The old background is read before it is replaced, so resetPaddingIfNeed can undo padding
        // that it contributed.
        Drawable oldDrawable = cardArea.getBackground();
        int backgroundRes = getCardBackgroundResId(cornerLevel, isClickable);
        // A cornerLevel outside 1, 3, 5 and 7 gives 0, and setting resource 0 removes the
        // background.
        cardArea.setBackgroundResource(backgroundRes);
        resetPaddingIfNeed(cardArea, oldDrawable, cardArea.getBackground());
    }

    /**
     * A background with padding applies that padding to the view. When the new background has
     * none, a top or bottom padding still equal to the old drawable's is treated as coming from it
     * and set to 0. Example: old top 12, view top 12, so top becomes 0; a view top of 16 stays 16.
     * Left and right are kept.
     */
    private static void resetPaddingIfNeed(View cardArea, Drawable oldDrawable, Drawable currentBg) {
        if (oldDrawable == null) {
            return;
        }
        Rect oldPadding = new Rect();
        if (!oldDrawable.getPadding(oldPadding)) {
            return;
        }

        Rect currentPadding = new Rect();
        // A new background with its own padding has already set the view padding, so nothing is
        // reset.
        if (currentBg != null && currentBg.getPadding(currentPadding)) {
            return;
        }

        boolean isResetPaddingTop = false;
        if (oldPadding.top != 0 && cardArea.getPaddingTop() == oldPadding.top) {
            isResetPaddingTop = true;
            LogUtils.info("CardDrawer", "reset top padding.");
        }

        boolean isResetPaddingBottom = false;
        if (oldPadding.bottom != 0 && cardArea.getPaddingBottom() == oldPadding.bottom) {
            isResetPaddingBottom = true;
            LogUtils.info("CardDrawer", "reset bottom padding.");
        }

        if (isResetPaddingTop || isResetPaddingBottom) {
            cardArea.setPaddingRelative(cardArea.getPaddingStart(),
                    isResetPaddingTop ? 0 : cardArea.getPaddingTop(),
                    cardArea.getPaddingEnd(),
                    isResetPaddingBottom ? 0 : cardArea.getPaddingBottom());
        }
    }

    /**
     * get current card area's background res id
     *
     * @param cornerLevel 1: no corner; 3: top corner; 5: bottom corner; 7: full corner.
     * @param isClickable true :the card area is clickable,false:not clickable
     */
    public static int getCardBackgroundResId(int cornerLevel, boolean isClickable) {
        // On e-ink, isClickable is ignored and non-pressed drawables are always used. Any
        // cornerLevel other than 1, 3, 5 or 7 returns 0.
        int backgroundRes = 0;
        if (isInk) {
            switch (cornerLevel) {
                case 1:
                    backgroundRes = R.drawable.card_no_coner_no_press_bg_eink;
                    break;
                case 3:
                    backgroundRes = R.drawable.card_top_coner_no_press_bg_eink;
                    break;
                case 5:
                    backgroundRes = R.drawable.card_bottom_coner_no_press_bg_eink;
                    break;
                case 7:
                    backgroundRes = R.drawable.card_full_coner_no_press_bg_eink;
                    break;
            }
        } else {
            switch (cornerLevel) {
                case 1:
                    backgroundRes = isClickable ? R.drawable.card_no_coner_bg : R.drawable.card_no_coner_no_press_bg;
                    break;
                case 3:
                    backgroundRes = isClickable ? R.drawable.card_top_coner_bg : R.drawable.card_top_coner_no_press_bg;
                    break;
                case 5:
                    backgroundRes = isClickable ? R.drawable.card_bottom_coner_bg
                            : R.drawable.card_bottom_coner_no_press_bg;
                    break;
                case 7:
                    backgroundRes = isClickable ? R.drawable.card_full_coner_bg : R.drawable.card_full_coner_no_press_bg;
                    break;
            }
        }
        return backgroundRes;
    }

    /**
     * set selected card background for email listView.
     */
    public static void setSelectedCardBackground(View backgroundView) {
        if (backgroundView == null) {
            return;
        }

        // This only has an effect when the current background is already a LayerDrawable.
        Context context = backgroundView.getContext();
        Drawable drawable = context.getDrawable(R.drawable.card_full_coner_select_bg);
        updateCardLayerDrawable(backgroundView, drawable);
    }

    /**
     * set selected card background for email listView.
     *
     * @param cardArea    the card layout area
     * @param cornerLevel 1: no corner; 3: top corner; 5: bottom corner; 7: full corner.
     */
    public static void setSelectedCardBackgroundForEink(View cardArea, int cornerLevel) {
        if (cardArea == null) {
            LogUtils.warn("CardDrawer", "miss cardArea.");
            return;
        }
        Drawable oldDrawable = cardArea.getBackground();
        cardArea.setBackgroundResource(getCardBackgroundSelectedResId(cornerLevel));
        resetPaddingIfNeed(cardArea, oldDrawable, cardArea.getBackground());
    }

    private static void updateCardLayerDrawable(View backgroundView, Drawable drawable) {
        if (backgroundView == null) {
            return;
        }

        Drawable currentBg = backgroundView.getBackground();
        // Only a LayerDrawable background whose first layer is non-null is changed; otherwise the
        // call does nothing.
        if (!(currentBg instanceof LayerDrawable)) {
            return;
        }

        LayerDrawable layerDrawable = (LayerDrawable) currentBg;
        if (layerDrawable.getNumberOfLayers() < 1) {
            return;
        }

        Drawable bottomLayerDrawable = layerDrawable.getDrawable(0);
        if (bottomLayerDrawable == null) {
            return;
        }

        // Copy it to a new LayerDrawable because we're going to modify this.
        Drawable layers[] = new Drawable[]{bottomLayerDrawable, drawable};
        // The new two-layer drawable keeps the original bottom layer and puts the selection
        // drawable above it.
        LayerDrawable cardLayerDrawable = new LayerDrawable(layers);

        boolean isSetTopDivider = drawable != null;
        // The top layer is inset by the card start and end margins, so the selection covers the
        // card width rather than the whole view.
        if (isSetTopDivider) {
            Resources res = backgroundView.getResources();
            int startDimension = res.getDimensionPixelSize(R.dimen.card_margin_start);
            int endDimension = res.getDimensionPixelSize(R.dimen.card_margin_end);
            cardLayerDrawable.setLayerInset(1, startDimension, 0, endDimension, 0);
        }

        // Set the modified drawable as the background
        backgroundView.setBackground(cardLayerDrawable);
    }

    /**
     * Whether in card mode.
     * The whole window and the {@link HwToolbar} background will be different.
     *
     * @param activity activity which will show this view.
     * @param toolbar  the view to set background.
     * @param pane     the view to set background.
     */
    public static void setWindowBackgroundInCardMode(Activity activity, HwToolbar toolbar, View pane,
                                                     boolean isSupport) {
        if (activity == null) {
            LogUtils.warn("CardDrawer", "setBackgroundInCardMode activity is null ");
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            LogUtils.warn("CardDrawer", "window is null ");
            return;
        }

        // Window, status bar, navigation bar and pane share one color. In card mode the toolbar
        // gets the app bar color; otherwise its background is removed.
        if (isSupport) {
            window.setBackgroundDrawableResource(R.color.card_windows_background);
            window.setStatusBarColor(activity.getColor(R.color.card_windows_background));
            window.setNavigationBarColor(activity.getColor(R.color.card_windows_background));
            if (pane != null) {
                pane.setBackgroundColor(activity.getColor(R.color.card_windows_background));
            }
            if (toolbar != null) {
                toolbar.setBackgroundColor(activity.getResources()
                        .getColor(R.color.card_appbar_background, activity.getTheme()));
            }
        } else {
            window.setBackgroundDrawableResource(R.color.no_card_windows_background);
            window.setStatusBarColor(activity.getColor(R.color.no_card_windows_background));
            window.setNavigationBarColor(activity.getColor(R.color.no_card_windows_background));
            if (pane != null) {
                pane.setBackgroundColor(activity.getColor(R.color.no_card_windows_background));
            }
            if (toolbar != null) {
                toolbar.setBackground(null);
            }
        }
    }

    /**
     * Set view corner radius.
     *
     * @param view           view
     * @param radius         radius size
     * @param start          start point x
     * @param contentFlatTop if true, the outline bottom is not extended
     * @param sheetFlatBtm   if true, the outline top is not extended
     */
    public static void setClipViewCornerRadius(View view, int radius, int start, boolean contentFlatTop,
                                               boolean sheetFlatBtm) {
        setClipViewCornerRadius(view, radius, start, contentFlatTop, sheetFlatBtm, false);
    }

    /**
     * Set view corner radius.
     *
     * @param view           view
     * @param radius         radius size
     * @param start          start point x
     * @param contentFlatTop if true, the outline bottom is not extended
     * @param sheetFlatBtm   if true, the outline top is not extended
     * @param isNeedCurvedSide if this window is curved side
     */
    public static void setClipViewCornerRadius(View view, int radius, int start, boolean contentFlatTop,
                                               boolean sheetFlatBtm, boolean isNeedCurvedSide) {
        if (view == null || radius <= 0) {
            LogUtils.error("CardDrawer", "setClipViewCornerRadius -> input errors");
            return;
        }
        // Extending the rectangle by radius past an edge pushes those corners outside the view,
        // which leaves that edge flat. Example: with radius 24, height 200 and both flags false,
        // the rectangle spans -24 to 224, and only the horizontal inset by start remains visible.
        int overLap = sheetFlatBtm ? 0 : -radius;
        int overBtm = contentFlatTop ? 0 : radius;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (view == null || outline == null) {
                    LogUtils.error("CardDrawer", "getOutline -> input errors");
                    return;
                }
                int rightOffset = 0;
                boolean isFreeForm = view.getContext() instanceof Activity
                        && HwMultiWindowHelper.isInFreeFormMode((Activity) view.getContext());
                // The curved side inset is applied only outside freeform windows and only when
                // requested. It is added on both sides.
                if (!isFreeForm && isNeedCurvedSide) {
                    rightOffset = getCurvedSideWith();
                }
                // The outline is skipped when the insets on both sides would use up the width. For
                // example, start 16 plus offset 8 needs a width greater than 48.
                if (view.getWidth() <= (start  + rightOffset) * 2) {
                    LogUtils.error("CardDrawer", "getOutline -> width errors");
                    return;
                }
                outline.setRoundRect(start + rightOffset, overLap, view.getWidth() - start - rightOffset,
                        view.getHeight() + overBtm, radius);
            }
        });
        // The provider alone does not clip; setClipToOutline is also needed.
        view.setClipToOutline(true);
    }

    /**
     * Returns the left safe inset only in portrait on a curved side screen. Landscape, other
     * screens and missing insets give 0.
     */
    private static int getCurvedSideWith() {
        if (!CurvedSideAdaptUtils.isCurvedSideScreen()) {
            return 0;
        }

        Context context = ((HarmonyApplication) EmailApplication.getActiveInstance()).getApplicationContext();
        Resources res = context.getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }

        Rect rect = ExtDisplaySizeUtilEx.getDisplaySafeInsets();
        return rect != null ? rect.left : 0;
    }

    /**
     * Selected drawables here are e-ink only. A cornerLevel other than 1, 3, 5 or 7 returns 0.
     */
    public static int getCardBackgroundSelectedResId(int cornerLevel) {
        int backgroundRes = 0;
        switch (cornerLevel) {
            case 1:
                backgroundRes = R.drawable.card_no_coner_select_bg_eink;
                break;
            case 3:
                backgroundRes = R.drawable.card_top_coner_select_bg_eink;
                break;
            case 5:
                backgroundRes = R.drawable.card_bottom_coner_select_bg_eink;
                break;
            case 7:
                backgroundRes = R.drawable.card_full_coner_select_bg_eink;
                break;
        }
        return backgroundRes;
    }
}
