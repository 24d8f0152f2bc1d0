/*
 * A formatting toolbar for the mail composer's rich-text editors. Button clicks, a font-size
 * spinner and a font-color control become editing calls on whichever of two EditableWebView
 * editors has focus, and each action is also sent to EmailBigDataReport. In the other direction,
 * updateToolBarState takes a bit mask, a point size and a CSS color string for the text at the
 * cursor, and sets the buttons' selected state, the spinner position and the color bar image to
 * match. Views are looked up in onFinishInflate. Each action checks the focus of both editors, so
 * setTargetEditor and setQuotedTargetEditor supply them before any button is pressed.
 */
package com.huawei.email.richeditor;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.darkmode.TextModeUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.utils.CommonHelper;

import java.util.Locale;

public class EditorTextFormatMenu extends RelativeLayout implements View.OnClickListener {
    /**
     * Point sizes indexed like the spinner positions; getPositionForFontSize and
     * updateFontSizeSpinnerSelection convert between size and position through this table, which
     * relies on font_size_array listing the same sizes in the same order.
     */
    private static final int[] FONT_VALUES_PT = {8, 10, 12, 14, 18, 24, 36};
    private ImageView mBold;
    private Callback mCallback;
    private ImageView mCenterAlign;
    private ImageView mFontColorBar;
    private View mFontColorContainar;
    private Spinner mFontSizeSpinner;
    private ImageView mIndent;
    private ImageView mInsertOrderedList;
    private ImageView mInsertUnorderedList;
    private ImageView mItalic;
    private ImageView mLeftAlign;
    private ImageView mOutdent;
    private EditableWebView mQuotedTargetEditor;
    private ImageView mRightAlign;
    private EditableWebView mTargetEditor;
    private ImageView mToolbarBorder;
    private ImageView mToolbarCancel;
    private ImageView mUnderline;
    /**
     * Position 2 is the 12pt entry, matching the default used when parsing a spinner item and when
     * a size is not in the table.
     */
    private int mCurFontSizePos = 2;
    /**
     * Cleared by updateFontSizeSpinnerSelection just before a programmatic setSelection, so the
     * resulting onItemSelected does not push the size back to the editors; the listener sets it
     * back to true after every selection.
     */
    private boolean mNeedUpdateFontSize = true;
    /**
     * Stays false until the first font-size selection has passed through reportFontSizeSelected;
     * that first selection is never reported.
     */
    private boolean mIsReported = false;

    /**
     * Implemented by the owner: initPalettePopupWindow is called with the color container as
     * anchor when it is tapped, and updateRichEditorMenu after the cancel button hides this
     * toolbar.
     */
    public interface Callback {
        void initPalettePopupWindow(View anchor, int layoutId);

        void updateRichEditorMenu();
    }

    public EditorTextFormatMenu(Context context) {
        super(context);
    }

    public EditorTextFormatMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorTextFormatMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Finds each child view in the inflated layout and wires its listener; the fields stay null
     * until this runs. mToolbarBorder is assigned before updateBorderVisibleState, which reads it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBold = (ImageView) findViewById(R.id.ic_bold);
        mBold.setOnClickListener(this);
        mItalic = (ImageView) findViewById(R.id.ic_italic);
        mItalic.setOnClickListener(this);
        mUnderline = (ImageView) findViewById(R.id.ic_underline);
        mUnderline.setOnClickListener(this);
        mInsertUnorderedList = (ImageView) findViewById(R.id.ic_bullet);
        mInsertUnorderedList.setOnClickListener(this);
        mInsertOrderedList = (ImageView) findViewById(R.id.ic_number);
        mInsertOrderedList.setOnClickListener(this);
        mIndent = (ImageView) findViewById(R.id.ic_right_indent);
        mIndent.setOnClickListener(this);
        mOutdent = (ImageView) findViewById(R.id.ic_left_indent);
        mOutdent.setOnClickListener(this);
        mLeftAlign = (ImageView) findViewById(R.id.ic_align_left);
        mLeftAlign.setOnClickListener(this);
        mCenterAlign = (ImageView) findViewById(R.id.ic_center_aligned);
        mCenterAlign.setOnClickListener(this);
        mRightAlign = (ImageView) findViewById(R.id.ic_align_right);
        mRightAlign.setOnClickListener(this);
        initFontSizeSpinner();
        initFontColorContainer();
        mFontColorBar = (ImageView) findViewById(R.id.font_color_bar);
        mToolbarBorder = (ImageView) findViewById(R.id.text_format_border);
        // Right-to-left locales get mirrored border and list icons; both branches set the list
        // buttons' images, so the layout's own images are replaced either way.
        if (CommonHelper.isDeviceUsingRtlLanguage(getContext())) {
            mToolbarBorder.setImageResource(R.drawable.shield_bg_mirror);
            mInsertUnorderedList.setImageResource(R.drawable.rtl_ic_bullet);
            mInsertOrderedList.setImageResource(R.drawable.rtl_ic_number);
        } else {
            mToolbarBorder.setImageResource(R.drawable.shield_bg);
            mInsertUnorderedList.setImageResource(R.drawable.ic_bullet);
            mInsertOrderedList.setImageResource(R.drawable.ic_number);
        }
        updateBorderVisibleState();
        mToolbarCancel = (ImageView) findViewById(R.id.text_format_cancel);
        // Closing hides the whole toolbar, lets the owner refresh its menu, then records the
        // event.
        mToolbarCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditorTextFormatMenu.this.setVisibility(View.GONE);
                if (EditorTextFormatMenu.this.mCallback != null) {
                    EditorTextFormatMenu.this.mCallback.updateRichEditorMenu();
                }
                EmailBigDataReport.reportWithoutData(1146);
            }
        });
    }

    /**
     * A tap hands the container to the Callback as the anchor for the palette popup, so this
     * relies on setCallback having been called. On e-ink devices the container is hidden and the
     * color control is not offered.
     */
    private void initFontColorContainer() {
        mFontColorContainar = findViewById(R.id.ic_font_color_container);
        mFontColorContainar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditorTextFormatMenu.this.mCallback.initPalettePopupWindow(view, R.layout.color_container);
            }
        });
        if (HwUtils.isEink()) {
            mFontColorContainar.setVisibility(View.GONE);
        }
    }

    /**
     * The border is shown only in portrait on devices that are not e-ink.
     */
    public void updateBorderVisibleState() {
        boolean isLandscape = HwUtils.isOrientationLandscape(getContext().getResources());
        if (isLandscape || HwUtils.isEink()) {
            mToolbarBorder.setVisibility(View.GONE);
        } else {
            mToolbarBorder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The resource id is also stored as the view's tag because an ImageView has no getter for the
     * resource it was set from; findFontColorBarSelectedImage reads the tag back.
     */
    public void updateFontColorBarImage(int iconRes) {
        mFontColorBar.setImageResource(iconRes);
        mFontColorBar.setTag(Integer.valueOf(iconRes));
    }

    private void initFontSizeSpinner() {
        mFontSizeSpinner = (Spinner) findViewById(R.id.font_size);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.font_size_spinner_item, android.R.id.text1, getResources().getStringArray(R.array.font_size_array));
        adapter.setDropDownViewResource(Utils.isBigFontScale() ? R.layout.editor_menu_spinner_dropdown_item : R.layout.simple_spinner_dropdown_item);
        mFontSizeSpinner.setAdapter(adapter);
        mFontSizeSpinner.setSelection(mCurFontSizePos);
        // Reset here so the first selection delivered to the listener after setup is not reported.
        mIsReported = false;
        mFontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                Object item = EditorTextFormatMenu.this.mFontSizeSpinner.getSelectedItem();
                if (item instanceof CharSequence) {
                    // The item text is parsed as a point size, falling back to 12; it is used only
                    // for logging, reporting and the content description, while the editors
                    // receive the position-based level.
                    int size = HwUtils.parseInt((String) item, 12);
                    LogUtils.info("EditorTextFormatMenu", "onItemSelected fontSize: " + size + " pos: " + pos);
                    // False only when updateFontSizeSpinnerSelection moved the spinner to mirror
                    // the editor, so the editor is not told to change to a size it already has.
                    if (EditorTextFormatMenu.this.mNeedUpdateFontSize) {
                        // Editor font size levels start at 1, spinner positions at 0
                        EditorTextFormatMenu.this.onFontSizeChanged(pos + 1);
                        EditorTextFormatMenu.this.reportFontSizeSelected(size);
                        EditorTextFormatMenu.this.mFontSizeSpinner.setContentDescription(EditorTextFormatMenu.this.getResources().getString(R.string.rich_edit_menu_font_size) + " " + size);
                    }
                    // Stored even when the editor update is skipped, so later comparisons in
                    // updateFontSizeSpinnerSelection start from what the spinner shows.
                    EditorTextFormatMenu.this.mCurFontSizePos = pos;
                }
                // Reset unconditionally so that one programmatic selection suppresses only one
                // callback.
                EditorTextFormatMenu.this.mNeedUpdateFontSize = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Only the second and later selections are reported; the first call just sets the flag.
     */
    private void reportFontSizeSelected(int size) {
        if (mIsReported) {
            EmailBigDataReport.reportData(1145, "{textFontsize:%d}", Integer.valueOf(size));
        } else {
            mIsReported = true;
        }
    }

    /**
     * Dispatches by view id to the matching action; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_align_left:
                onAlignLeft();
                return;
            case R.id.ic_align_right:
                onAlignRight();
                return;
            case R.id.ic_bold:
                onBold();
                return;
            case R.id.ic_bullet:
                onInsertUnorderedList();
                return;
            case R.id.ic_center_aligned:
                onAlignCenter();
                return;
            case R.id.ic_italic:
                onItalic();
                return;
            case R.id.ic_left_indent:
                onOutdent();
                return;
            case R.id.ic_number:
                onInsertOrderedList();
                return;
            case R.id.ic_right_indent:
                onIndent();
                return;
            case R.id.ic_underline:
                onUnderline();
                return;
            default:
                return;
        }
    }

    public void setTargetEditor(EditableWebView editor) {
        mTargetEditor = editor;
    }

    public void setQuotedTargetEditor(EditableWebView editor) {
        this.mQuotedTargetEditor = editor;
    }

    /**
     * Applied to each editor that reports focus, checking the two independently; the report is
     * sent even when neither is focused. The other actions below follow the same pattern.
     */
    private void onBold() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.bold();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.bold();
        }
        EmailBigDataReport.reportWithoutData(1138);
    }

    private void onItalic() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.italic();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.italic();
        }
        EmailBigDataReport.reportWithoutData(1139);
    }

    private void onUnderline() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.underline();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.underline();
        }
        EmailBigDataReport.reportWithoutData(1140);
    }

    private void onIndent() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.indent();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.indent();
        }
        // Indent and outdent share one report id and differ only in the value: 1 for indent, 0 for
        // outdent. The list actions use 1 for ordered and 0 for unordered in the same way.
        EmailBigDataReport.reportData(1142, "{textIndent:%d}", 1);
    }

    private void onOutdent() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.outdent();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.outdent();
        }
        EmailBigDataReport.reportData(1142, "{textIndent:%d}", 0);
    }

    private void onInsertOrderedList() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.insertOrderedList();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.insertOrderedList();
        }
        EmailBigDataReport.reportData(1144, "{itemNumbered:%d}", 1);
    }

    private void onInsertUnorderedList() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.insertUnorderedList();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.insertUnorderedList();
        }
        EmailBigDataReport.reportData(1144, "{itemNumbered:%d}", 0);
    }

    /**
     * The alignment actions share one report id, with 0 for left, 1 for center and 2 for right.
     */
    private void onAlignLeft() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.alignLeft();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.alignLeft();
        }
        EmailBigDataReport.reportData(1143, "{textAlign:%d}", 0);
    }

    private void onAlignRight() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.alignRight();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.alignRight();
        }
        EmailBigDataReport.reportData(1143, "{textAlign:%d}", 2);
    }

    private void onAlignCenter() {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.alignCenter();
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.alignCenter();
        }
        EmailBigDataReport.reportData(1143, "{textAlign:%d}", 1);
    }

    /**
     * Receives the 1-based level from the spinner listener (for example, position 4 gives level 5)
     * and forwards it unchanged to each focused editor.
     */
    private void onFontSizeChanged(int size) {
        if (mTargetEditor.isFocused()) {
            mTargetEditor.changeFontSize(size);
        }
        if (mQuotedTargetEditor.isFocused()) {
            mQuotedTargetEditor.changeFontSize(size);
        }
    }

    /**
     * Only the eight bits tested here are read from locs. For example, locs 4097 is 4096 plus 1,
     * so bold and left align are shown selected and every other button is cleared.
     */
    public void updateToolBarState(int locs, int fontSize, String fontColor) {
        LogUtils.info("EditorTextFormatMenu", "updateToolBarState flag: " + locs + " fontSize: " + fontSize + " fontColor: " + fontColor);
        boolean isAlignRightSelected = true;
        // Bits 1, 4, 16, 64, 256, 4096, 16384 and 65536 map in turn to bold, italic, underline,
        // ordered list, unordered list, and left, center and right alignment.
        boolean isBoldSelected = (locs & 1) != 0;
        this.mBold.setSelected(isBoldSelected);
        boolean isItalicSelected = (locs & 4) != 0;
        this.mItalic.setSelected(isItalicSelected);
        boolean isUnderlineSelected = (locs & 16) != 0;
        this.mUnderline.setSelected(isUnderlineSelected);
        boolean isOrderedListSelected = (locs & 64) != 0;
        this.mInsertOrderedList.setSelected(isOrderedListSelected);
        boolean isUnorderedListSelected = (locs & 256) != 0;
        this.mInsertUnorderedList.setSelected(isUnorderedListSelected);
        boolean isAlignLeftSelected = (locs & 4096) != 0;
        this.mLeftAlign.setSelected(isAlignLeftSelected);
        boolean isAlignCenterSelected = (16384 & locs) != 0;
        this.mCenterAlign.setSelected(isAlignCenterSelected);
        if ((65536 & locs) == 0) {
            isAlignRightSelected = false;
        }
        this.mRightAlign.setSelected(isAlignRightSelected);
        LogUtils.info("EditorTextFormatMenu", "updateToolBarState isBoldSelected: " + isBoldSelected + " isUnderlineSelected: " + isUnderlineSelected + " isItalicSelected: " + isItalicSelected + " isOrderedListSelected: " + isOrderedListSelected + " isUnorderedListSelected: " + isUnorderedListSelected + " isAlignLeftSelected: " + isAlignLeftSelected + " isAlignCenterSelected: " + isAlignCenterSelected + " isAlignRightSelected: " + isAlignRightSelected);
        updateFontSizeSpinnerSelection(fontSize);
        setFontColorBarImageResource(fontColor);
    }

    /**
     * A value of -1 keeps the current position; otherwise the spinner moves only when the size
     * differs from the one at mCurFontSizePos. For example, from position 2 (12pt), a fontSize of
     * 18 gives position 4. The spinner still shows 2, so mNeedUpdateFontSize becomes false, and
     * the listener call triggered by setSelection(4) records the position without resending the
     * size. A size missing from the table, such as 16, maps to position 2.
     */
    private void updateFontSizeSpinnerSelection(int fontSize) {
        int size = fontSize == -1 ? FONT_VALUES_PT[this.mCurFontSizePos] : fontSize;
        if (FONT_VALUES_PT[this.mCurFontSizePos] != size) {
            this.mCurFontSizePos = getPositionForFontSize(size);
            // If the spinner already shows the target position, setSelection delivers no selection
            // callback, so the flag stays true; otherwise it is cleared for the one callback that
            // follows.
            this.mNeedUpdateFontSize = this.mFontSizeSpinner.getSelectedItemPosition() == this.mCurFontSizePos;
            this.mFontSizeSpinner.setSelection(this.mCurFontSizePos);
        }
    }

    /**
     * Converts the CSS color to a palette index, shows that entry's background image and stores
     * its resource id in the tag, as updateFontColorBarImage does.
     */
    private void setFontColorBarImageResource(String fontColor) {
        int fontColorIndex = findIndexByColor(parseFontColor(fontColor));
        LogUtils.info("EditorTextFormatMenu", "updateToolBarState fontColor index: " + fontColorIndex);
        this.mFontColorBar.setImageResource(ColorPalette.SELECT_BACKGROUND_VALUES[fontColorIndex]);
        this.mFontColorBar.setTag(Integer.valueOf(ColorPalette.SELECT_BACKGROUND_VALUES[fontColorIndex]));
    }

    /**
     * Starts from palette entry 6 and replaces it only for a string of the form rgb(r, g, b). For
     * example, "RGB(255, 0, 16)" is lower-cased and the text between "rgb(" and ")" splits into
     * 255, 0 and 16. Each part becomes hex through TextModeUtils.appendZeroIfNeeded and is joined
     * after "#", then Color.parseColor gives the color int. A missing ")" or a non-numeric part
     * leaves the default.
     */
    private int parseFontColor(String fontColor) {
        int color = getContext().getColor(ColorPalette.SELECT_COLOR_VALUES[6]);
        if (!TextUtils.isEmpty(fontColor) && fontColor.toLowerCase(Locale.ENGLISH).startsWith("rgb(")) {
            String fontColorLower = fontColor.toLowerCase(Locale.ENGLISH);
            int index = fontColorLower.indexOf("rgb(");
            int end = fontColorLower.indexOf(')', index);
            if (end >= 0) {
                try {
                    String[] numbers = fontColorLower.substring(index + 4, end).split(",");
                    StringBuffer colorHexStr = new StringBuffer(20);
                    colorHexStr.append("#");
                    for (String number : numbers) {
                        colorHexStr.append(TextModeUtils.appendZeroIfNeeded(Integer.toHexString(Integer.parseInt(number.trim()))));
                    }
                    LogUtils.info("EditorTextFormatMenu", "parseFontColor fontColor: " + colorHexStr.toString());
                    color = Color.parseColor(colorHexStr.toString());
                } catch (NumberFormatException e) {
                    LogUtils.warn("EditorTextFormatMenu", "parseFontColor NumberFormatException: " + fontColor);
                }
            }
        }
        return color;
    }

    /**
     * Returns the tag's index in the palette's background table; a missing tag, a non-Integer tag
     * or an unknown id all give 6, the same fallback used for colors.
     */
    public int findFontColorBarSelectedImage() {
        Object tag = this.mFontColorBar.getTag();
        if (tag instanceof Integer) {
            int fontColorBarImageResource = ((Integer) tag).intValue();
            for (int i = 0; i < ColorPalette.SELECT_BACKGROUND_VALUES.length; i++) {
                if (fontColorBarImageResource == ColorPalette.SELECT_BACKGROUND_VALUES[i]) {
                    LogUtils.info("EditorTextFormatMenu", "fontColor selected index: " + i);
                    return i;
                }
            }
            return 6;
        }
        return 6;
    }

    /**
     * Compares against each palette entry's resolved color in order and returns the first match,
     * so a color outside the palette falls back to 6, the entry parseFontColor starts from.
     */
    private int findIndexByColor(int color) {
        for (int i = 0; i < ColorPalette.SELECT_COLOR_VALUES.length; i++) {
            if (color == getResources().getColor(ColorPalette.SELECT_COLOR_VALUES[i])) {
                return i;
            }
        }
        return 6;
    }

    /**
     * Linear search of FONT_VALUES_PT; an unmatched size falls back to position 2, the 12pt entry.
     */
    private int getPositionForFontSize(int fontSize) {
        for (int i = 0; i < FONT_VALUES_PT.length; i++) {
            if (fontSize == FONT_VALUES_PT[i]) {
                return i;
            }
        }
        return 2;
    }
}
