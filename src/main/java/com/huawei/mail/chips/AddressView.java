/*
 * Shows a label followed by a semicolon-separated list of recipient display names, and opens a
 * contact dialog when one name is tapped. A list given to setAddressList is flattened into
 * mAddressText; expand (on first use) or a width change seen in onDraw turns that text into
 * mSpannableStringBuilder, with one styled span per name and a leading margin so the first line
 * starts after the label. On touch, the character offset is mapped back to a span index, which is
 * passed as the list position to the chips container. clear drops the list and built text so the
 * next expand rebuilds them.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.LeadingMarginSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.MessageScrollView;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.ChipsInterface;

import java.util.List;

public class AddressView<E extends ChipsInterface> extends FrameLayout implements MessageScrollView.Touchable {
    private TextView mAddressLabel;
    private TextView mAddressView;
    private String mLableText;
    private String mAddressText = "";
    /**
     * Starts as the address_text_max_width dimension and is then replaced by the view's real width
     * in onDraw, so a width change triggers a rebuild.
     */
    private int mMaxWidth;
    /**
     * Cached pixel width of the label text; 0 means not measured yet.
     */
    private int mOffset = 0;
    private int mLabelTextSize;
    /**
     * Null until text is first built; expand and setAddressList use null or empty to decide
     * whether to build or refresh the shown text.
     */
    private SpannableStringBuilder mSpannableStringBuilder;
    private boolean mIsTouched;
    private Context mContext;
    private EmailChipsContainer mChipsContainer;

    private List<E> mList;
    public AddressView(Context paramContext)
    {
        super(paramContext);

        this.mContext = paramContext;
        setWillNotDraw(false);
    }

    public AddressView(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
        this.mContext = paramContext;
        setWillNotDraw(false);
    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.mAddressLabel = ((TextView)findViewById(R.id.address_label));//lint !e165
        this.mAddressView = ((TextView)findViewById(R.id.address_view));
        if (Utils.isBigFontScale()) {
            Utils.adaptFontSize(mAddressLabel);
        }
    }

    /**
     * Must run after onFinishInflate, since it reads the label's text size; the trailing space
     * keeps the label apart from the first address.
     */
    void init(String lableWord, CharSequence classNameDescription, EmailChipsContainer chipsContainer)
    {
        Resources localResources = this.mContext.getResources();
        this.mLabelTextSize = ((int)this.mAddressLabel.getTextSize());
        this.mAddressView.getTextSize();
        this.mMaxWidth = localResources.getDimensionPixelSize(R.dimen.address_text_max_width);
        this.mChipsContainer = chipsContainer;

        mLableText = lableWord +" ";

        setContentDescription(classNameDescription);
    }
    
    void setAddressList(List<E> list) {
    	this.mList = list;
    	this.mAddressText = initAddressText();
    	// Only refreshes when text was built before but came out empty; otherwise expand or onDraw
    	// builds it later.
    	if(mSpannableStringBuilder != null && TextUtils.isEmpty(mSpannableStringBuilder.toString()))
    		this.mAddressView.setText(getAddressesText());
    }
    
    void expand() {
		if(mSpannableStringBuilder == null) {
			mAddressLabel.setText(mLableText);
			mAddressView.setText(getAddressesText());
		}
        setVisibility(View.VISIBLE);
		
    }
    

    void shrink() {
    	setVisibility(View.GONE);
    }

    private SpannableStringBuilder getAddressesText()
    {
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the margin indents only the first line by
        // the label width, so wrapped lines start at the left edge.
        this.mSpannableStringBuilder = new SpannableStringBuilder(this.mAddressText);
        LeadingMarginSpan.Standard localStandard = new LeadingMarginSpan.Standard(getFirstLineOffset() , 0);
        this.mSpannableStringBuilder.setSpan(localStandard, 0, this.mAddressText.length(), 33);

        TextAppearanceSpan localTextAppearanceSpan = new TextAppearanceSpan(getContext(), Utils.isBigFontScale() ? R.style.conversationAddressSpanLargeFont : R.style.conversationAddressSpan);
        int i = 0;

        // One wrapped style span per name, covering the name and its semicolon. For names Ann and
        // Bob the text is "Ann; Bob;": j=3 gives span 0..4, i becomes 5, j=8 gives span 5..9, i
        // becomes 10 and the loop ends. The wrap gives each span its own object, so getSpan can
        // tell them apart.
        while (i < this.mAddressText.length())
        {
            int j = this.mAddressText.indexOf(";", i);
            if (j <= 0) {
                break;
            }

            this.mSpannableStringBuilder.setSpan(CharacterStyle.wrap(localTextAppearanceSpan), i, j + 1, 33);
            // skip the separator and the following space
            i = 2 + j;
        }

        return this.mSpannableStringBuilder;
    }

    /**
     * Each name is followed by "; " except the last of two or more, which gets ";" alone; a single
     * name gives "Ann; ".
     */
    private String initAddressText() {
        if(mList == null) {
        	return "";
        }

        int size = mList.size();
        StringBuilder stringBuilder = new StringBuilder(16);
        for(int index =0; index < size; index ++) {
        	CharSequence text = mList.get(index).getDisplayPersonal();
        	stringBuilder.append(text);
        	if(index == size -1 && index !=0) {
        		stringBuilder.append(";");
        	} else {
        		stringBuilder.append("; ");
        	}
        }
        return stringBuilder.toString();
    }

    /**
     * Rebuilds the spans whenever the measured width differs from the last one seen, so the layout
     * follows size changes.
     */
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        int i = getWidth();

        if ((i != 0) && (this.mMaxWidth != i)) {
            this.mMaxWidth = i;
            this.mAddressView.setText(getAddressesText());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN keeps later events for this gesture coming here and marks the view
        // as touched for the scroll view.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            return true;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();
        int offset = mAddressView.getOffsetForPosition(x,y);
        int clickPos = getSpan(offset);

        if (clickPos == -1) {
            return super.onTouchEvent(event);
        }

        // Only a release over a name opens the dialog; the span index doubles as the list
        // position.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            LogUtils.debug("AddressView", "onTouchEvent : ACTION_UP gonna to create contact dialog");
            mChipsContainer.createContactDialog(clickPos);
            return true;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Returns the zero-based order of the first CharacterStyle span whose range holds pos, ends
     * included, or -1 when there is no text or no match; the leading margin span is not a
     * CharacterStyle, so it is not counted.
     */
    private int getSpan(int pos) {
    	if(mSpannableStringBuilder == null) {
        	return -1;
        }
        int length = mSpannableStringBuilder.length();
        CharacterStyle[] sounds = mSpannableStringBuilder.getSpans(0, length, CharacterStyle.class);
        int count = -1;
        for(CharacterStyle sound : sounds)
        {
        	if(sound == null)
        		break;
        	count++;
        	int start = mSpannableStringBuilder.getSpanStart(sound);
            int end = mSpannableStringBuilder.getSpanEnd(sound);
            if((pos >= start) && (pos <= end))
            {
                return count;
            }
        }
        return -1;
    }

    private TextPaint getTextPaint()
    {
        return this.mAddressView.getPaint();
    }

    /**
     * Sets the given size on the address view's own paint before measuring, and rounds the width
     * down.
     */
    private int measuereWidth(int paramInt, CharSequence paramCharSequence) {
        TextPaint localTextPaint = getTextPaint();
        localTextPaint.setTextSize(paramInt);
        return (int)Math.floor(localTextPaint.measureText(paramCharSequence, 0, paramCharSequence.length()));
    }

    @Override
    public boolean wasTouched() {
        return mIsTouched;
    }

    @Override
    public void clearTouched() {
        mIsTouched = false;
    }

    /**
     * Measured once with the label's text size and cached; clear does not reset it.
     */
    private int getFirstLineOffset() {
        if(mOffset == 0) {
            mOffset = measuereWidth(mLabelTextSize, mLableText);
        }
        return mOffset;
    }

    public void clear() {
        mList = null;
        mSpannableStringBuilder = null;
        mAddressText = "";

    }
}
