/*
 * Lays out a row of seven font colour buttons for the rich text editor and keeps one of them
 * marked as selected. Three parallel arrays link each button id to a colour resource and a bar
 * icon through a shared index. A click finds the button's index and moves the selection to it. It
 * then turns the colour into a hex string, hands it and the icon to the Callback, and reports the
 * colour value. setCallback should run before clicks or initialSelectedState, because without a
 * callback neither one reaches the editor.
 */
package com.huawei.email.richeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.huawei.darkmode.TextModeUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;

import java.util.Locale;

public class ColorPalette extends LinearLayout {
    /**
     * The position of each button here fixes the index used in the two arrays below, so all three
     * arrays must keep the same length and order.
     */
    static final int[] COLOR_BUTTON_IDS = {
            R.id.menu_color_red,
            R.id.menu_color_yellow,
            R.id.menu_color_green,
            R.id.menu_color_soft_blue,
            R.id.menu_color_blue,
            R.id.menu_color_purple,
            R.id.menu_color_black
    };

    /**
     * Colour resource for the button at the same index in COLOR_BUTTON_IDS.
     */
    static final int[] SELECT_COLOR_VALUES = {
            R.color.emui_color_8,
            R.color.emui_color_11,
            R.color.emui_color_4,
            R.color.emui_color_2,
            R.color.emui_color_1,
            R.color.emui_color_6,
            R.color.emui_primary_without_dark
    };

    /**
     * Icon resource that the colour bar shows after the button at the same index is picked.
     */
    static final int[] SELECT_BACKGROUND_VALUES = {
            R.drawable.ic_font_color_red,
            R.drawable.ic_font_color_yellow,
            R.drawable.ic_font_color_green,
            R.drawable.ic_font_color_soft_blue,
            R.drawable.ic_font_color_blue,
            R.drawable.ic_font_color_purple,
            R.drawable.ic_font_color_black
    };

    private Callback mCallback;

    /**
     * Shared listener for every colour button. It tells the buttons apart only by view id, so a
     * listener attached to any other view would get the fallback index from findIndexByViewId.
     */
    private View.OnClickListener mButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final int viewId = view.getId();
            int index = findIndexByViewId(viewId);
            updateSelectedItem(index);
            String colorHex = TextModeUtils.changeColorToHexString(getContext(), SELECT_COLOR_VALUES[index]);
            changeFontColor(colorHex);
            if (mCallback != null) {
                mCallback.updateFontColorBarImage(SELECT_BACKGROUND_VALUES[index]);
            }
            // Reports the chosen colour as its resolved int, formatted as eight uppercase hex
            // digits with alpha first (for example opaque red becomes FFFF0000). The report is
            // sent even when no callback is set.
            EmailBigDataReport.reportData(1141,
                    "{textColor:%s}", String.format(Locale.ENGLISH, "%08X",
                            getContext().getColor(SELECT_COLOR_VALUES[index])));
        }
    };


    public ColorPalette(Context context) {
        super(context);
    }

    public ColorPalette(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPalette(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs once the children exist, because findViewById returns nothing for these ids before
        // inflation finishes.
        for (final int colorButtonId : COLOR_BUTTON_IDS) {
            findViewById(colorButtonId).setOnClickListener(mButtonClickListener);
        }
    }

    public void initialSelectedState() {
        if (mCallback != null) {
            // The callback must return a value from 0 to 6, because it indexes COLOR_BUTTON_IDS
            // without a check. Other buttons are not cleared here, so this suits a freshly
            // inflated palette.
            final int selectedIndex = mCallback.findFontColorBarSelectedImage();
            LogUtils.info("ColorPalette", "initialSelectedState selectedIndex: " + selectedIndex);
            findViewById(COLOR_BUTTON_IDS[selectedIndex]).setSelected(true);
        }
    }

    /**
     * Linear search that returns the position of the view id among the seven buttons.
     */
    private int findIndexByViewId(int viewId) {
        final int count = COLOR_BUTTON_IDS.length;
        for (int i = 0; i < count; i++) {
            if (COLOR_BUTTON_IDS[i] == viewId) {
                return i;
            }
        }

        // Never come here.
        return 6;
    }

    private void changeFontColor(String colorHex) {
        if (mCallback != null) {
            mCallback.changeRichTextColor(colorHex);
        }
    }

    private void updateSelectedItem(int index) {
        // Ignores out-of-range indexes so that no button is changed.
        if (index < 0 || index >= COLOR_BUTTON_IDS.length) {
            return;
        }

        final int count = COLOR_BUTTON_IDS.length;
        // Clearing every button before setting one keeps a single button selected.
        for (int i = 0; i < count; i++) {
            findViewById(COLOR_BUTTON_IDS[i]).setSelected(false);
        }

        findViewById(COLOR_BUTTON_IDS[index]).setSelected(true);
    }

    public interface Callback {
        int findFontColorBarSelectedImage();
        void changeRichTextColor(String colorHex);
        void updateFontColorBarImage(int backgroundResId);
    }
}
