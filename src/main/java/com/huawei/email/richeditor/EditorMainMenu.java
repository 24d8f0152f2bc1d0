/*
 * Holds the rich editor's main toolbar, with undo, redo, text format and inline image buttons, and
 * forwards their clicks to a Callback. Undo, redo and image clicks are also reported. Views are
 * looked up in onFinishInflate, so the other methods assume inflation has finished. Undo and redo
 * start disabled and change only through updateMenuState, which reads a hint bit mask. The owner
 * sets and reads the text format button's selected state; a click does not toggle it.
 */
package com.huawei.email.richeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;

public class EditorMainMenu extends LinearLayout implements View.OnClickListener {
    private Callback mCallback;
    private ImageView mUndoMenu;
    private ImageView mRedoMenu;
    private ImageView mTextFormatMenu;
    private ImageView mGalleryMenu;

    public EditorMainMenu(Context context) {
        super(context);
    }

    public EditorMainMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorMainMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUndoMenu = findViewById(R.id.ic_undo);
        mUndoMenu.setOnClickListener(this);
        // Stays disabled until updateMenuState reports that undo is possible.
        mUndoMenu.setEnabled(false);

        mRedoMenu = findViewById(R.id.ic_redo);
        mRedoMenu.setEnabled(false);
        mRedoMenu.setOnClickListener(this);

        mTextFormatMenu = findViewById(R.id.ic_text);
        mTextFormatMenu.setOnClickListener(this);

        mGalleryMenu = findViewById(R.id.ic_photo);
        mGalleryMenu.setOnClickListener(this);

        // On e-ink devices the image button is hidden, so no image-insert clicks arrive.
        if (HwUtils.isEink()) {
            mGalleryMenu.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a callback, clicks are dropped along with their reports.
        if (mCallback == null) {
            return;
        }
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.ic_undo:
                mCallback.onUndoMenuSelected();
                EmailBigDataReport.reportWithoutData(1136);
                break;
            case R.id.ic_redo:
                mCallback.onRedoMenuSelected();
                EmailBigDataReport.reportWithoutData(1137);
                break;
            case R.id.ic_text:
                mCallback.onTextFormatMenuSelected();
                break;
            case R.id.ic_photo:
                mCallback.onInlineImageMenuSelected();
                EmailBigDataReport.reportWithoutData(1147);
                break;
        }
    }

    /**
     * The field is null before inflation, so call this only after onFinishInflate.
     */
    public void setTextStyleMenuSelected(boolean selected) {
        mTextFormatMenu.setSelected(selected);
    }

    public boolean isTextStyleMenuSelected() {
        return mTextFormatMenu.isSelected();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onUndoMenuSelected();
        void onRedoMenuSelected();
        void onTextFormatMenuSelected();
        void onInlineImageMenuSelected();
    }

    /**
     * For example, a flag of 0xC00 enables both buttons and 0x400 enables only undo. Other bits
     * have no effect.
     */
    public void updateMenuState(int mHintFlag) {
        // Bit 0x400 marks undo as available, bit 0x800 redo.
        final boolean canUndo = (mHintFlag & 0x400) != 0;
        LogUtils.info("EditorMainMenu", "updateMenuState canUndo: " + canUndo);
        mUndoMenu.setEnabled(canUndo);

        final boolean canRedo = (mHintFlag & 0x800) != 0;
        LogUtils.info("EditorMainMenu", "updateMenuState canRedo: " + canRedo);
        mRedoMenu.setEnabled(canRedo);
    }
}
