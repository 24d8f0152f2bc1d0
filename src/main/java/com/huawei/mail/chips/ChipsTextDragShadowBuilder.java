/*
 * Builds the drag shadow for one chip: a pill-shaped card in the drag colour with a drop shadow,
 * with the chip's text redrawn on top. The drag framework calls onProvideShadowMetrics first, and
 * it sets mRadius and mDragBitmap. onDrawShadow then uses both and returns without drawing if
 * mDragBitmap is still null. Sizes come from the ChipsConfiguration and the clicked ChipsTextSpan,
 * so the shadow has the same pill geometry as the span's own draw method.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * 定义拖拽阴影。
 */
public class ChipsTextDragShadowBuilder extends View.DragShadowBuilder {
    private Context mContext;

    /**
     * Half the chip height, set in onProvideShadowMetrics, so that the rounded ends form
     * semicircles.
     */
    private int mRadius = 0;

    private ChipsTextSpan mClickChip;

    private Bitmap mDragBitmap;

    private ChipsTextSpan.ChipsConfiguration mUiCallback;

    /**
     * Constructs a shadow journal with shadow metrics when dragging
     *
     * @param view The view object where the shadow was clicked
     * @param callback Callback for metrics
     * @param chip The Chips  clicked by the shadow
     */
    public ChipsTextDragShadowBuilder(View view, ChipsTextSpan.ChipsConfiguration callback, ChipsTextSpan chip) {
        super(view);
        mUiCallback = callback;
        mClickChip = chip;
        mContext = getView().getContext();
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouch) {
        // For example, a chip width of 200 with margins 8 and 8 and a height of 40 gives
        // chipsWidth 184. That makes mRadius 20, a shadow of 198 x 56, and a touch point at (99,
        // 40).
        int chipsWidth = mClickChip.getChipsWidth() - mUiCallback.getChipsMarginStart() -
            mUiCallback.getChipsMarginEnd();
        int chipsHeight = mUiCallback.getChipsHeight();

        mRadius = chipsHeight / 2;
        // The extra 14 px on the left matches the x offset used in onDrawShadow. The extra 16 px
        // of height leaves room below for the shadow layer.
        shadowSize.set(chipsWidth + 14, chipsHeight + 16);
        shadowTouch.set((chipsWidth + 14) / 2, (chipsHeight + 40) / 2);
        mDragBitmap = Bitmap.createBitmap(chipsWidth, chipsHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mDragBitmap);
        getView().draw(canvas);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (mDragBitmap == null) {
            return;
        }
        Paint chipsPaint = new Paint();
        chipsPaint.setAntiAlias(true);
        chipsPaint.setAlpha(242);
        chipsPaint.setColor(0);
        chipsPaint.setColor(getView().getContext().getColor(R.color.drag_attach_color));
        // The shadow has a blur radius of 10 and is offset 10 px downward.
        chipsPaint.setShadowLayer(10, 0, 10, mContext.getColor(R.color.drag_tips_shadow_color));
        // The background is shifted right by 14 px, the same offset at which the chip bitmap is
        // drawn below.
        RectF chipsRect = new RectF(14, 0, 14 + mDragBitmap.getWidth(), mDragBitmap.getHeight());
        canvas.drawRoundRect(chipsRect, mRadius, mRadius, chipsPaint);

        Bitmap roundCornerBitmap = getRoundedCornerBitmap(mDragBitmap);
        if (roundCornerBitmap != null) {
            canvas.drawBitmap(roundCornerBitmap, 14, 0, new Paint());
        }
    }

    /**
     * Only the size of the given bitmap is used: a new bitmap of that size is painted with the
     * chip background and text.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // On e-ink, the fill is inset by the stroke width and an outline is stroked over the full
        // bounds, as ChipsTextSpan.draw does.
        if (HwUtils.isEink()) {
            int strokeWidth = (int) mContext.getResources().getDimension(R.dimen.card_stroke_eink);
            paint.setColor(mContext.getColor(R.color.chips_item_bg));
            RectF rect = new RectF(strokeWidth, strokeWidth, bitmap.getWidth() - strokeWidth,
                bitmap.getHeight() - strokeWidth);
            canvas.drawRoundRect(rect, mRadius, mRadius, paint);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mContext.getColor(R.color.card_no_press_bg_color_eink));
            RectF rectYR = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRoundRect(rectYR, mRadius, mRadius, paint);
        } else {
            paint.setColor(mContext.getColor(R.color.chips_item_bg));
            RectF rectChips = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRoundRect(rectChips, mRadius, mRadius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mUiCallback.getFontSize());
        paint.setColor(mClickChip.getChipTextColor());
        int xoffset = mUiCallback.getXoffset();
        int yoffset = mUiCallback.getYoffset();
        // This draws the chip's already ellipsized display name, at the same configured offsets
        // the span uses.
        canvas.drawText(mClickChip.getDisplayName(), 0, mClickChip.getDisplayName().length(), xoffset, yoffset, paint);
        return output;
    }
}
