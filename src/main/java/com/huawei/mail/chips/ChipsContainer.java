/*
 * Holds one recipient field as a table row that switches between a shrunk state, showing the first
 * recipient's name plus a "more" count, and an expanded state, showing the editable chips text
 * field. Elements are added through addElements, which validates each one, finds duplicates and
 * merges or appends them using overridable hooks, then shows toasts for invalid or duplicate
 * input. Focus changes on the edit field drive expand and shrink when the field is editable, and a
 * layout listener re-runs shrink when the first-chip container changes width. Encryption UI
 * refreshes and GAL callbacks are passed to a shared HwChipsContainerEx instance.
 */
package com.huawei.mail.chips;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.ChipsInterface;
import com.huawei.emailcommon.utility.HwUtils;

import java.util.ArrayList;

public class ChipsContainer<E extends ChipsInterface> extends  TableRow implements AdapterView.OnItemClickListener, ChipsEditText.Callback, View.OnFocusChangeListener {


    public interface GalCallback {
        void updateEncUi();
        void commitOneEntry(String destination);
        void updateOnEntry(String string);
    }

    TextView mChipsFirst;
    TextView mChipsFirstCount;
    ChipsEditText mChipsEditText;
    View mChipsFirstContainer;
    ViewGroup mChipsEditLayout;
    View mChipsAdd;
    /**
     * Recipients counted in the shrunk suffix only when the field is not editable.
     */
    int mOtherRecipientSize;
    boolean mIsEditable;
    ArrayList<E> mList = new ArrayList<E>();
    /**
     * Set by each addElements call when any element could not be added or merged.
     */
    boolean mIsDuplicated;
    private HwChipsContainerEx mHwChipsContaionerEx = HwChipsContainerEx.getInstance();

    ImageView mChipsExpender;
    ImageView mComposeChipsExpender;
    private boolean mIsMeasured;

    /**
     * Layout requests that arrive before the first measure are dropped; onMeasure sets the flag.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(!mIsMeasured) {
            LogUtils.warn("ChipsContainer", "TableRow is not measured, cannot layout this view");
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mIsMeasured = true;
    }

    public void setGalCallBack(GalCallback galCallback)
    {
        this.mHwChipsContaionerEx.setGalCallBack(galCallback);
    }

    public GalCallback getGalCallBack()
    {
        return this.mHwChipsContaionerEx.getGalCallBack();
    }

    public ChipsContainer(Context paramContext)
    {
        super(paramContext);
    }

    public ChipsContainer(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews()
    {
        mChipsFirst = ((TextView)findViewById(R.id.chips_first));
        mChipsFirstCount = ((TextView)findViewById(R.id.chips_first_count));
        mChipsFirstContainer = findViewById(R.id.chips_first_container);
        mChipsEditLayout = ((ViewGroup)findViewById(R.id.chips_edit_layout));
        mChipsEditText = ((ChipsEditText)findViewById(R.id.chips_edit));
        mChipsEditText.setCallback(this);
        mChipsEditText.setOnFocusChangeListener(this);
        mChipsAdd = findViewById(R.id.chips_add);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the row expands only when it has no focus; read-only rows also report a
                // usage event.
                if (!hasFocus()) {
                    AccessibilityUtils.sendTalkBackEvent(HwUtils.getAppContext(), getResources().getString(R.string.expand_completion_status));
                    expand();

                    if (!mIsEditable) {
                        EmailBigDataReport.reportData(1119, "{CONVERSATION_CHIPS_TO:%d}", 1);
                    }
                }
            }
        });
        mChipsExpender = ((ImageView)findViewById(R.id.chips_expender));
        mComposeChipsExpender = ((ImageView)findViewById(R.id.compose_chips_expender));
        mChipsExpender.setImageResource(R.drawable.ic_public_arrow_down);
        // Starting width for the layout listener's change check; it is updated after each
        // re-shrink.
        mChipsFirstContainerWidth = mChipsFirstContainer.getWidth();
        mChipsFirstContainer.addOnLayoutChangeListener(mOnLayoutChangeListener);
        if (Utils.isBigFontScale()) {
            Utils.adaptFontSize(mChipsFirst);
            Utils.adaptFontSize(mChipsFirstCount);
            Utils.adaptFontSize(mChipsEditText);
        }
    }
    
    public ChipsEditText getChipsEditText() {
    	return mChipsEditText;
    }
    
    public View getChipsAdd() {
    	return mChipsAdd;
    }

    /**
     * Out-of-range positions are logged with a stack trace and return null instead of throwing; a
     * removal runs the onElementRemoved hook and refreshes the encryption UI.
     */
    protected E removeElement(int position) {
        E element = null;
        if (!(position >= 0 && position < mList.size())) {
            LogUtils.error("ChipsContainer", new Throwable(), "invalid index, index: %d, size: %d", position, mList.size());
        } else {

            element = mList.remove(position);
            if (element != null) {
                onElementRemoved(element);
                mHwChipsContaionerEx.updateEncUi();
            }
        }
        return element;
    }

    protected E getElement(int position) {
        if (!(position >= 0 && position < mList.size())) {
            LogUtils.error("ChipsContainer", new Throwable(), "index out of bounds, index: %d, size: %d", position, mList.size());
        } else {
            return mList.get(position);
        }
        return null;
    }

    protected boolean addElement(E element) {
        // Wraps the single element in an array so it takes the same validation and duplicate path
        // as a batch.
        return addElements((E[]) new ChipsInterface[]{element});
    }

    /**
     * Returns false only for a null array; invalid and duplicate elements are skipped or merged,
     * and the result is still true. Each bad case shows its toast once per call, not once per
     * element.
     */
    protected boolean addElements(E[] list) {
        if (list == null) {
            return false;
        }
        mIsDuplicated = false;
        boolean isInvalid = false;
        for (int i = 0; i < list.length; i++) {
            if (!isValidate(list[i])) {
                isInvalid = true;
            } else if (addElementsInner(list[i]) == false) {
                mIsDuplicated = true;
            }
        }
        if (isInvalid) {
            showInvalidToast();
        }
        if (mIsDuplicated) {
            showDuplicatedToast();
        }
        return true;
    }

    /**
     * A new element is appended and passed to onElementAdded; a duplicate goes to updateElemnet,
     * and a false result there counts as a duplicate.
     */
    private boolean addElementsInner(E element) {
        int index = getDuplicatedIndex(element);
        boolean result = false;
        if (index < 0) {
            result = mList.add(element);
            if (result) {
                onElementAdded(element);
            }
        } else {
            result = updateElemnet(mList.get(index), element);
        }
        return result;
    }

    private int getDuplicatedIndex(E element) {
        int count = mList.size();
        for (int i = 0; i < count; i++) {
            if (isDuplicated(mList.get(i), element)) {
                return i;
            }
        }
        return -1;
    }
    private void showInvalidToast() {
    	Context ctx = getContext();
		HwUtils.showToastSpecial(ctx, ctx.getString(R.string.message_compose_error_invalid_email_toast), true);
    }

    private void showDuplicatedToast() {
        // Duplicate warnings are shown only for editable fields; the invalid toast has no such
        // check.
        if (!mIsEditable) {
            return;
        }

        Context ctx = getContext();
		HwUtils.showToastSpecial(ctx, ctx.getString(R.string.duplicated_recipient_toast), true);
    }

    /**
     * Hooks for subclasses. With these defaults no entry becomes an element, nothing counts as a
     * duplicate, and only null elements are invalid.
     */
    protected E constructNewObject(RecipientEntry recipientEntry) {
        return null;
    }

    protected void onElementRemoved(E element){
    }

    protected void onElementAdded(E element){

    }

    protected boolean updateElemnet(E oldElement, E element) {
        return false;
    }

    protected boolean isDuplicated(E obj1, E obj2) {
        return false;
    }

    protected boolean isValidate(E element) {
        return element != null;
    }

	public boolean isEmpty() {
		return mList.isEmpty() && mChipsEditText.length() == 0;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

    /**
     * Shrinks only when there is at least one element and the edit field shows no error; otherwise
     * the edit layout stays visible. Editable with 3 elements gives a suffix for 2; read-only with
     * 2 elements and 3 others gives a suffix for 4.
     */
    public void shrink() {
        int listSize = mList.size();
        boolean isShrinkChip = (listSize > 0 && TextUtils.isEmpty(mChipsEditText.getError()));
        mChipsEditLayout.setVisibility(isShrinkChip ? View.GONE : View.VISIBLE);
        mChipsFirstContainer.setVisibility(isShrinkChip ? View.VISIBLE : View.GONE);
        if (isShrinkChip) {
            StringBuilder dispalyText = new StringBuilder().append(mList.get(0).getDisplayPersonal());
            String dispalyCountText = null;
            if (mIsEditable) {
                if (listSize > 1) {
                    dispalyCountText = getShrinkSuffixText(listSize - 1);
                }
            } else {
                if (listSize + mOtherRecipientSize > 1) {
                    dispalyCountText = getShrinkSuffixText(listSize + mOtherRecipientSize - 1);
                }
            }

            setChipsFirstText(dispalyText, dispalyCountText);
        }
    }

    private void setChipsFirstText(final StringBuilder dispalyText, final String dispalyCountText) {
        if (TextUtils.isEmpty(dispalyText)) {
            return;
        }
        // Posted so the container and text widths are read after layout.
        mChipsFirstContainer.post(new Runnable() {//lint !e598
            public void run() {
                int containerWidth = mChipsFirstContainer.getWidth();
                if (!TextUtils.isEmpty(dispalyCountText)) {
                    mChipsFirstCount.setVisibility(View.VISIBLE);
                    mChipsFirstCount.setText(dispalyCountText);
                    int countWidth = (int)mChipsFirstCount.getPaint().measureText(dispalyCountText);

                    int displayTextWidth = (int)mChipsFirst.getPaint().measureText(dispalyText.toString());
                    // With a 300 container, a 60 count and a 200 name, the 240 room fits the name,
                    // so a space is added and the name width is measured again; with a 280 name,
                    // no space is added and its width is capped at 240.
                    int maxDisplayTextWidth = containerWidth - countWidth;
                    if (maxDisplayTextWidth > displayTextWidth) {
                        dispalyText.append(" ");
                        displayTextWidth = (int)mChipsFirst.getPaint().measureText(dispalyText.toString());//lint !e598
                    }

                    if (countWidth + displayTextWidth > containerWidth) {
                        mChipsFirst.setMaxWidth(maxDisplayTextWidth);
                    } else {
                        mChipsFirst.setMaxWidth(displayTextWidth);
                    }
                } else {
                    mChipsFirstCount.setVisibility(View.GONE);
                    mChipsFirst.setMaxWidth(containerWidth);
                }
                mChipsFirst.setText(dispalyText.toString());
            }
        });
    }

    /**
     * Read-only fields hide both the edit layout and the shrunk line; editable ones take focus,
     * move the caret to the end and show the keyboard.
     */
    public void expand() {
        mChipsEditLayout.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);
        mChipsFirstContainer.setVisibility(View.GONE);
        if (mIsEditable) {
            if (!mChipsEditLayout.hasFocus()) {
                mChipsEditLayout.requestFocus();
                mChipsEditText.setSelection(mChipsEditText.length());
            }
            showSoftInput();
        }
    }

    @Override
    public String commitOneEntry(RecipientEntry entry) {
        if (entry == null) {
            return null;
        }
        if (!entry.isValid()) {
            return entry.getDestination();
        }
        E element = constructNewObject(entry);
        if (element != null) {
            addElement(element);
            this.mHwChipsContaionerEx.commitOneEntry(entry.getDestination());
            return "";
        }
        return null;
    }

    @Override
    public int getLabelWidth() {
        return 0;
    }

    @Override
    public void doUpdateUi() {
        mHwChipsContaionerEx.updateEncUi();
    }

    @Override
    public int getExpendWidth() {
        if (mComposeChipsExpender.getVisibility() == View.VISIBLE) {
            return mComposeChipsExpender.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {//lint !e715
        if (mIsEditable) {
            if (hasFocus) {
                expand();
            } else {
                // Pending typed text is turned into a chip before shrinking, so shrink counts it.
                if(mChipsEditText.needCommitChips()) {
                    mChipsEditText.commitDefault();
                }
                shrink();
            }
        }
        // Runs on every focus change, editable or not.
        mHwChipsContaionerEx.updateEncUi();
    }

    @Override
    public int getAddressQuantity() {
        return mList == null? 0: mList.size();
    }
    
    private void showSoftInput() {
        HwUtils.showSoftInput(getContext(), mChipsEditText);
    }

    public void setOtherRecipientSize(int otherRecipientSize){
        mOtherRecipientSize = otherRecipientSize;
    }
    private String getShrinkSuffixText(int superCount) {
        return getContext().getResources().getQuantityString(R.plurals.email_compose_to_address_new, superCount, superCount);
    }

    public void clearAddressSmime()
    {
        mHwChipsContaionerEx.clearAddressSmime(mList, mChipsEditText);
    }
    public void setChipColor(boolean isVerified)
    {
        mHwChipsContaionerEx.setChipColor(this.mChipsFirst, isVerified);
    }
    private int mChipsFirstContainerWidth;

    /**
     * Re-shrinks while the shrunk line is shown if the container width changed since the last
     * re-shrink, or if the name and count no longer fit.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = new OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            if (mChipsFirstContainer.getVisibility() == View.GONE) {
                return;
            }

            if (mChipsFirstContainer.getWidth() != mChipsFirstContainerWidth
                    || (mChipsFirst.getWidth() + mChipsFirstCount.getWidth()) > mChipsFirstContainer.getWidth()) {
                shrink();
                mChipsFirstContainerWidth = mChipsFirstContainer.getWidth();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChipsFirstContainer.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching removes the listener, and attaching adds it back.
        mChipsFirstContainer.removeOnLayoutChangeListener(mOnLayoutChangeListener);
    }
}
