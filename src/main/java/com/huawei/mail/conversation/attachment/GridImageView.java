/*
 * Shows one attachment image as a grid cell, clipped to a rectangle whose corners are rounded only
 * where a bit flag asks. A tap passes the attachment to the action handler to open it. A long
 * press opens a share popup at the screen point recorded on the last touch-down, and the chosen
 * menu action comes back through performAction to the same handler. setDataObject gives the
 * handler its attachment and account, while setAccount separately gives the account the popup is
 * built with. The clip path is cached and rebuilt in onDraw when the size changes, and a colour
 * filter is applied to the drawable while the view is pressed.
 */
package com.huawei.mail.conversation.attachment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.AttachmentActionHandler;
import com.android.mail.browse.AttachmentViewInterface;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.huawei.email.R;
import com.huawei.mail.ui.AttachmentPopupMenu;
import com.huawei.mail.ui.HwPopupMenu;

/**
 * 使用宫格样式展示附件图片，可按边角设置圆角
 */
public class GridImageView extends ImageView implements AttachmentViewInterface, HwPopupMenu.Callback {
    private static final String TAG = "GridImageView";

    /**
     * 图片上触摸点的坐标，用于进行文件分享图片选择框位置的设置
     */
    private float mTouchX;

    /**
     * Raw screen Y of the last ACTION_DOWN; together with mTouchX it is the point where the
     * long-press menu is shown.
     */
    private float mTouchY;

    /**
     * Created once per view in the constructor; it holds the attachment, account and account URI
     * from setDataObject and carries out the view and menu actions.
     */
    private final AttachmentActionHandler mActionHandler;

    /**
     * Corner radius in pixels, read once from a dimension resource and used alike for every corner
     * the flag selects.
     */
    private int mBitmapRadius;

    /*
     * RoundRectFlag用于标识六宫格图片对应的边角是否需要圆角
     */
    private int mRoundRectFlag;

    /**
     * The popup currently shown, or null; each long press dismisses the previous one first, so at
     * most one is held here.
     */
    private HwPopupMenu mShareMenu;

    /**
     * Size the cached clip path was built for; onDraw compares it with the current size to decide
     * whether to rebuild mPath, and the height is also passed to the popup menu.
     */
    private int mBitmapHeight;

    private int mBitmapWidth;

    /**
     * Rounded-rectangle clip built lazily on first draw, so it is null until then.
     */
    private Path mPath;

    /**
     * Account given to the popup menu; it is set only through setAccount, not by setDataObject.
     */
    private Account mAccount;

    /**
     * Built once in the constructor and applied by setFilter while the view is pressed.
     */
    private ColorMatrixColorFilter mColorMatrixColorFilter;

    public GridImageView(Context context) {
        this(context, null);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mActionHandler = new AttachmentActionHandler(context, this);
        mBitmapRadius = context.getResources()
                .getDimensionPixelOffset(R.dimen.chat_attachment_picture_round_radius);

        // CENTER_CROP scales the image to cover the whole cell, so the clip area is filled
        // whatever the image's aspect ratio.
        setScaleType(ScaleType.CENTER_CROP);
        setOnClickListener(v -> viewAttachment());
        // Returning true consumes the long press, so the click listener does not also fire and
        // open the attachment.
        setOnLongClickListener(v -> {
            showFileShareMenu(v);
            return true;
        });
        mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[]{1, 0, 0, 0,
            0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0,
            0, 0, 0, 0.5f, 0});
    }

    /**
     * set Attachment object and account object
     *
     * @param attachment   Attachment object
     * @param account      Account object
     */
    public void setDataObject(Attachment attachment, Account account) {
        // account.uri is dereferenced here, so a null account throws before the handler is set up.
        mActionHandler.setAccountUri(account.uri);
        mActionHandler.setAttachment(attachment);
        mActionHandler.setAccount(account);
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After ImageView measures itself, its result is replaced with the sizes from the parent's
        // specs whatever their mode, so the cell size never follows the drawable's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int m = MeasureSpec.getSize(widthMeasureSpec);
        int n = MeasureSpec.getSize(heightMeasureSpec);
        /* setMeasuredDimension作用：设置view的大小
         * 使用layout给定的宽高作为view大小，canvas.clipPath(mPath)的裁剪区域即由该宽高决定
         */
        setMeasuredDimension(m, n);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == canvas) {
            LogUtils.warn(TAG, "onDraw, canvas is null!");
            return;
        }
        // Saved before clipping so restoreToCount below removes the clip and the canvas is left as
        // it was for views drawn afterwards.
        int saveCount = canvas.save();
        int width = getWidth();
        int height = getHeight();
        /* 尺寸变化时为网格图片重新创建一个canvas内部的路径（确定截取区域）
         */
        if (mPath == null || mBitmapWidth != width || mBitmapHeight != height) {
            mBitmapWidth = width;
            mBitmapHeight = height;
            // Example: flag 18 (bits 2 and 16) in a 300 by 200 view gives a 300x200 rectangle with
            // only its top-left and bottom-left corners rounded.
            RectF rect = new RectF(0, 0, width, height);
            mPath = new Path();
            mPath.addRoundRect(rect, initRadiiArray(), Path.Direction.CW);
        }
        // 裁剪
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        // 绘制后恢复画布
        canvas.restoreToCount(saveCount);
    }

    /* 初始化需要设置圆角的边，每个角有两个参数（圆角的半径），
     * 顺序对应：左上角，右上角，右下角，左下角
     */
    private float[] initRadiiArray() {
        // Each set flag bit fills the x and y radius pair of one corner. Example: flag 6 (bits 2
        // and 4) with a radius of 12 gives {12,12,12,12,0,0,0,0}, rounding only the top corners;
        // flag 0 gives all zeros, a plain rectangle.
        float[] rs = new float[8];
        if ((mRoundRectFlag & 2) == 2) {
            rs[0] = mBitmapRadius;
            rs[1] = mBitmapRadius;
        }
        if ((mRoundRectFlag & 4) == 4) {
            rs[2] = mBitmapRadius;
            rs[3] = mBitmapRadius;
        }
        if ((mRoundRectFlag & 8) == 8) {
            rs[4] = mBitmapRadius;
            rs[5] = mBitmapRadius;
        }
        if ((mRoundRectFlag & 16) == 16) {
            rs[6] = mBitmapRadius;
            rs[7] = mBitmapRadius;
        }
        return rs;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open share menu is closed on a configuration change and on detach, so it is not left
        // showing for a view that has been rebuilt or removed.
        dismissShareMenuIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissShareMenuIfNeeded();
    }

    @Override
    public void viewAttachment() {
        mActionHandler.viewAttachment();
    }

    @Override
    public void loadAttachment() {
    }

    @Override
    public void onUpdateStatus() {
    }

    @Override
    public void updateProgress() {
    }

    @Override
    public int getPosition() {
        return 0;
    }

    /**
     * @param roundRectFlag 按位标识六宫格图片对应的边角是否需要圆角
     */
    public void setRoundRectFlag(int roundRectFlag) {
        mRoundRectFlag = roundRectFlag;
    }

    public int getRoundRectFlag() {
        return mRoundRectFlag;
    }

    /**
     * 显示文件分享等操作选项菜单
     *
     * @param view 触发事件目标View
     */
    private void showFileShareMenu(View view) {
        // The previous menu is closed first so that only one popup is ever held in mShareMenu.
        dismissShareMenuIfNeeded();
        mShareMenu = new AttachmentPopupMenu(view.getContext(), view, mAccount, this);
        // mTouchX and mTouchY are screen coordinates from the touch-down that began this long
        // press; mBitmapHeight is the height from the last draw.
        mShareMenu.show(mTouchX, mTouchY, mBitmapHeight);
    }

    /**
     * 关闭长按弹出的分享菜单
     */
    private void dismissShareMenuIfNeeded() {
        if (mShareMenu != null) {
            mShareMenu.dismiss();
            // Clearing the reference makes later calls do nothing until a new menu is shown.
            mShareMenu = null;
        }
    }

    @Override
    public void performAction(int action) {
        // The popup menu calls this with the chosen action, since this view is passed to it as its
        // callback, and the handler carries the action out on the attachment.
        mActionHandler.performAction(action);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null == event) {
            LogUtils.warn(TAG, "onTouchEvent, event is null!");
            return false;
        }
        // Only the touch-down point is kept, because that is where a later long press began;
        // returning super's result keeps the normal click and long-click handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    private void setFilter() {
        // The filter goes on the image drawable, or on the background when no image is set; with
        // neither present, nothing happens.
        Drawable d = getDrawable();
        if (d == null) {
            d = getBackground();
        }
        if (d != null) {
            d.setColorFilter(mColorMatrixColorFilter);
        }
    }

    private void clearFilter() {
        // The drawable is chosen the same way as in setFilter, so a press and its release act on
        // the same drawable.
        Drawable d = getDrawable();
        if (d == null) {
            d = getBackground();
        }
        if (d != null) {
            d.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Runs whenever the drawable state changes, press and release included, so the filter
        // follows the pressed state.
        super.drawableStateChanged();

        // pressed状态时添加蒙版,恢复时清除蒙版
        if (isPressed()) {
            setFilter();
        } else {
            clearFilter();
        }
    }
}
