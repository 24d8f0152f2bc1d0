package com.huawei.mail.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtility;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * Style span class  EmailChipsEditText is available for setting the chips style.
 *
 */
public class ChipsTextSpan extends ReplacementSpan {

    /**
     * Implements the interface. Chips The length and height are calculated.
     */
    public interface ChipsConfiguration {
        /**
         * Available width of the view
         *
         * @return Available view width
         */
        float getAvailableWidth();

        /**
         * chips Padding
         *
         * @return ChipsPadding
         */
        int getChipsPadding();

        /**
         * Icon width height
         *
         * @return Icon width
         */
        int getIconWidth();

        /**
         * Px before the start of the text
         *
         * @return x
         */
        int getXoffset();

        /**
         * Text y-offset
         *
         * @return y
         */
        int getYoffset();

        /**
         * The chips side are spaced apart
         *
         * @return Spacing from the edge
         */
        int getMargin();

        /**
         * Text size
         *
         * @return size
         */
        float getFontSize();

        /**
         * TextPaint
         *
         * @return textPaint
         */
        TextPaint getTextPaint();

        /**
         * Height of chips
         *
         * @return chips Height
         */
        int getChipsHeight();

        /**
         * left padding space
         *
         * @return space
         */
        int getChipsMarginStart();

        /**
         * right padding space
         *
         * @return space
         */
        int getChipsMarginEnd();
    }

    private Context mContext;

    private CharSequence mText;

    private int mWidth;

    private int mChipsWidth;

    private ChipsConfiguration mAdapter;

    private int mStrokeWidth = 0;

    private boolean mIsHasCert = true;

    private String mSource;

    /**
     * Constructor of the style
     *
     * @param context context
     * @param source Email
     * @param displayName Nick name
     * @param availableWidth Available width
     * @param adapter Metrics for drawing  chips
     */
    public ChipsTextSpan(Context context, CharSequence displayName, int availableWidth,
                         ChipsConfiguration adapter, String source) {
        mContext = context;
        mSource = source;
        // The name is truncated once, here. getDisplayName and the drag shadow use the truncated
        // text.
        mText = ellipsizeText(displayName, adapter);
        mAdapter = adapter;
        mStrokeWidth = (int) mContext.getResources().getDimension(R.dimen.card_stroke_eink);
    }

    public ChipsTextSpan(Context mContext, CharSequence displayName, ChipsConfiguration adapter, String source) {
        this(mContext, displayName, 0, adapter, source);
    }

    /* length of text beyond which the text will be ellipsized */
    private static CharSequence ellipsizeText(CharSequence text, ChipsConfiguration adapter) {
        // Room for the text is the available width minus the chip height and margin. For example,
        // 600 - 32 - 16 = 552px before the end is cut to an ellipsis.
        float maxWidth = adapter.getAvailableWidth() - adapter.getChipsHeight() - adapter.getMargin();
        return TextUtils.ellipsize(text, adapter.getTextPaint(), maxWidth, TextUtils.TruncateAt.END);
    }

    /**
     * Width required to measure the content<br>
     * If available for rendering, the entire View is invalidated, which recalculates the length of the View
     */
    public void measuereWidth() {
        // Must run before the span is laid out; until then mWidth is 0 and getSize reserves no
        // width.
        int iconWidth = mAdapter.getIconWidth();
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int chipsPadding = mAdapter.getChipsPadding();
        TextPaint textPaint = mAdapter.getTextPaint();
        // Sets the size on the adapter's shared TextPaint, so other users of that paint see the
        // chip font size afterwards.
        textPaint.setTextSize(mAdapter.getFontSize());
        // Floors the measurement, so 123.7px counts as 123.
        int textLength = (int) Math.floor(textPaint.measureText(mText, 0, mText.length()));
        // The width is: chips padding + icon width + text length + right padding + left padding
        int maxWidth = chipsPadding + iconWidth + textLength + mAdapter.getChipsMarginStart()
            + mAdapter.getChipsMarginEnd();

        // Accommodate heights of at least 10 virtual pixels by icon
        int minWidth = iconWidth + (int) (10 * metrics.density);
        // Example: icon 24, density 3 gives a minimum of 54. With padding 12, text 100 and margins
        // 8 + 8, the result is 152, which wins.
        mWidth = (minWidth > maxWidth) ? minWidth : maxWidth;
        if (HwUtils.isEink()) {
            // Adds the stroke once for each side.
            mWidth = mWidth + mStrokeWidth + mStrokeWidth;
        }
        // mChipsWidth includes both margins; the drag shadow subtracts them again.
        mChipsWidth = mWidth;
    }

    /**
     * Calculates the height<br>
     * If fm is not empty, the text height is set to the text height of the TextView<br>
     * Added padding to chips
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int height = mAdapter.getChipsHeight();
        if (fm != null) {
            // tv_text the text height of the TextView
            Paint.FontMetricsInt rfm = paint.getFontMetricsInt();
            // Example: chip height 32 and a font extent of 20 give centerY = -16 - 5 = -21 and
            // descent = 16 - 5 = 11. With a top-to-ascent gap of 4, ascent becomes -25 and descent
            // becomes 15.
            int heightExtent = Math.abs(rfm.bottom - rfm.top);

            // First find the vertical center of the text
            // first minus 1/4 because the original fm.ascent is also negative
            int centerY = -height / 2;
            centerY -= heightExtent / 4;

            // offset Y
            int offsetY = centerY;

            // Calculate the starting position of the outer height
            // Add a top y
            int ascent = centerY;

            // Starting position of the lowest height
            // Add a bottom y
            int descent = height / 2 - heightExtent / 4;

            // tv_text the reference height of the text of the TextView
            int refSpanHeight = Math.abs(fm.top - fm.ascent);

            // Replace the parameter height
            fm.top = offsetY;
            fm.bottom = descent;
            // Ascent and descent reach past top and bottom by the TextView's own gap between top
            // and ascent.
            fm.ascent = ascent - refSpanHeight;
            fm.descent = descent + refSpanHeight;
        }
        // The same width is returned whether or not fm is given.
        return mWidth;
    }

    /**
     * draw chips
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
        Paint paint) {

        // The height of the control
        int bubbleHeight = mAdapter.getChipsHeight();
        // Only the translation is undone by restore. Colour, size and style changes stay on the
        // passed paint.
        canvas.save();

        // Get the left and right padding of the control
        int paddingLeft = mAdapter.getChipsMarginStart();
        int paddingRight = mAdapter.getChipsMarginEnd();

        // The chip top sits two thirds of its height above the baseline. For height 30 and y 100,
        // it spans 80 to 110.
        canvas.translate(x + paddingLeft, y - bubbleHeight / 1.5f);

        // Drawing content
        if (HwUtils.isEink()) {
            paint.setColor(mContext.getColor(R.color.chips_item_bg));
            // The fill is inset by the stroke. The outline below is stroked over the full bounds.
            RectF chipsRect = new RectF(mStrokeWidth, mStrokeWidth,
                mWidth - paddingLeft - paddingRight - mStrokeWidth,
                bubbleHeight - mStrokeWidth);
            // A radius of half the height makes both ends semicircular.
            canvas.drawRoundRect(chipsRect, bubbleHeight / 2f, bubbleHeight / 2f, paint);
            paint.setStrokeWidth(mStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(mContext.getColor(R.color.card_no_press_bg_color_eink));
            RectF rectYR = new RectF(0f, 0f, mWidth - paddingLeft - paddingRight, bubbleHeight);
            canvas.drawRoundRect(rectYR, bubbleHeight / 2f, bubbleHeight / 2f, paint);
        } else {
            paint.setColor(mContext.getColor(R.color.chips_item_bg));
            RectF rectChips = new RectF(0f, 0f, mWidth - paddingLeft - paddingRight, bubbleHeight);
            canvas.drawRoundRect(rectChips, bubbleHeight / 2f, bubbleHeight / 2f, paint);
        }

        // Resets the STROKE style left by the e-ink outline, so the text is filled.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mAdapter.getFontSize());
        paint.setColor(getChipTextColor());
        int xoffset = mAdapter.getXoffset();
        int yoffset = mAdapter.getYoffset();
        canvas.drawText(mText, 0, mText.length(), xoffset, yoffset, paint);
        canvas.restore();
    }

    /**
     * Get the current Chips destination Email
     *
     * @return Email
     */
    public String getSource() {
        return mSource;
    }

    /**
     * Get the current chips displays the nickname
     *
     * @return Nick name
     */
    public CharSequence getDisplayName() {
        return mText;
    }

    public int getChipsWidth() {
        return mChipsWidth;
    }

    public void setHasCert(boolean isHasCert) {
        mIsHasCert = isHasCert;
    }

    /**
     * Set the font color of the chips
     * @return chipTextColor
     */
    public int getChipTextColor() {
        // Red only when S/MIME is enabled and the chip has no certificate. mIsHasCert starts true,
        // so new chips use the normal colour.
        if (HwUtility.isEnableSmime() && !mIsHasCert) {
            return mContext.getColor(R.color.emui_functional_red);
        }
        return mContext.getColor(R.color.primary_text_color);
    }
}
